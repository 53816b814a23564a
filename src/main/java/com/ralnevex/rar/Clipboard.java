/*
 * Process-wide holder, as an enum singleton, for names copied or cut, with an optional source
 * archive and folder. paste() picks the operation from where the names came from and where they
 * go. From folder to folder it copies, from folder into an archive it compresses, and from an
 * archive to a folder it extracts. Pasting from an archive into an archive is refused with a
 * toast. Each start method fills a LibCmdData and launches BackgroundCommand with its own
 * operation type and request code.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

// Not reentrant
public enum Clipboard
{
  /**
   * The single enum constant gives one shared instance without synchronization code.
   */
  INSTANCE;

  private String[] names;
  private String srcArcName, srcArcDir;
  boolean cut;
  boolean showToolbar;

  public static Clipboard getInstance()
  {
    return INSTANCE;
  }

  public void addNames(String srcArcName, String srcArcDir, String[] names, boolean cut)
  {
    this.srcArcName = srcArcName;
    this.srcArcDir = srcArcDir;
    // An empty array is stored as null, so isEmpty() reports true and paste() does nothing.
    this.names = names.length==0 ? null:names;
    this.cut = cut;
  }

  boolean isEmpty() { return names==null; }
  boolean isArcSource() { return srcArcName!=null; }

  public boolean paste(Activity host, String arcName, String arcPath)
  {
    if (isEmpty())
      return false;
    // No archive on either side is a copy; no source archive but a destination archive is a
    // compress; a source archive is an extract into arcPath.
    if (srcArcName==null && arcName==null)
      startCopy(host, arcPath);
    else
      if (srcArcName==null)
        startCompress(host, arcName, arcPath);
      else // Copy/cut from arc.
      {
        if (arcName!=null)
        {
          Toast.makeText(App.ctx(), R.string.cannot_paste_arc_to_arc, Toast.LENGTH_LONG).show();
          return false;
        }
        startExtract(host, arcPath); // arcPath here is a destination directory for extracted files.
      }
    return true;
  }

  public String getPasteTitle()
  {
    String msg = (cut ? (StrF.st(R.string.menu_mainctx_cut)+" & ") : "") + StrF.st(R.string.menu_mainctx_paste);
    if (!isEmpty())
    {
      msg += "\n";
      // Names from an archive are indented under a line with the archive's name.
      String indent = srcArcName!=null ? "  ":"";
      if (srcArcName!=null)
        msg += "\n"+PathF.pointToName(srcArcName);
      // Example: with 6 names the title shows the first three, "... (2)", and the last one, so 4
      // are shown and 6-4=2 are counted.
      if (names.length<=4) // On small amount of files do not make a list. Better them all.
        for (String name : names)
          msg += "\n"+indent+PathF.pointToName(name);
      else
      {
        for (int i=0;i<3;i++)
          msg += "\n"+indent+PathF.pointToName(names[i]);
        msg += "\n"+indent+String.format("... (%d)", names.length-4);
        msg += "\n"+indent+PathF.pointToName(names[names.length-1]);
      }
    }
    return msg;
  }

  private void startCopy(Activity host, String arcPath)
  {
    RarJni.LibCmdData opt = new RarJni.LibCmdData();
    opt.fileNames = names;
    opt.destPath = arcPath;
    opt.deleteFiles = cut;
    // For a cut, the names are cleared once they are in the command, so a second paste finds the
    // clipboard empty; a copy keeps them for repeated pastes.
    if (cut)
      names = null;
    Intent intent = new Intent(host, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 8);
    intent.putExtra("cmddata", opt);
    host.startActivityForResult(intent, 20);
  }

  private void startCompress(Activity host, String arcName, String selPath)
  {
    GetArcNameActivity.ArchivingOptions opt = new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(opt);

    RarJni.LibCmdData cmddata = new RarJni.LibCmdData();
    cmddata.fileNames = names;
    cmddata.arcName = arcName;
    cmddata.arcFormat = 0;
    cmddata.arcPath = selPath;
    cmddata.deleteFiles = cut;
    if (cut)
      names = null;
    cmddata.compMethod = opt.compMethod;
    cmddata.dictSize = opt.dictSize;
    // A dictionary size of 0 means automatic: the range's default in MB for the chosen format is
    // converted to bytes, for example 32 gives 32*1024*1024 = 33554432.
    if (cmddata.dictSize==0) // "Auto" method.
    {
      GetArcAdvancedFragment.DictRange range = new GetArcAdvancedFragment.DictRange();
      GetArcAdvancedFragment.getDictRange(range, opt.rar4);
      cmddata.dictSize = range.defaultDictSizeMB*1024*1024;
    }
    cmddata.recoverySize = opt.recoverySize;
    cmddata.testArchived = opt.testArchived;
    cmddata.blake2 = opt.blake2;

    Intent intent = new Intent(host, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 1);
    intent.putExtra("cmddata", cmddata);
    host.startActivityForResult(intent, 4);
  }

  private void startExtract(Activity host, String extrPath)
  {
    RarJni.LibCmdData cmddata = new RarJni.LibCmdData();
    // Saved extraction settings are loaded first; the source and destination fields below then
    // override them.
    GetExtrOptActivity.readSavedSettings(cmddata);
    cmddata.arcName = srcArcName;
    cmddata.arcPath = srcArcDir;
    cmddata.fileNames = names;
    cmddata.destPath = extrPath; // Copy operation.
    cmddata.overwriteMode = 63;

    Intent intent = new Intent(host, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 2);
    intent.putExtra("cmddata", cmddata);
    host.startActivityForResult(intent, 5);
  }
}
