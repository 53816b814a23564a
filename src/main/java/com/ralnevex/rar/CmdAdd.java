/*
 * Builds archive-creation commands and starts them in BackgroundCommand. getArcName() opens
 * GetArcNameActivity with the selected names and the destination folder, using request code 1.
 * doOptAdd() turns that dialog's result extras into a LibCmdData. doContextAdd() fills one from
 * the default profile without asking the user. Both launch operation type 1 with request code 4,
 * the same values Clipboard.startCompress() uses.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class CmdAdd
{
  public static void getArcName(Activity host, String names[], String selPath)
  {
    // An empty selection only shows a toast, and no dialog is opened.
    if (names.length==0)
    {
      Toast.makeText(host, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
      return;
    }
    Intent intent=new Intent(host, GetArcNameActivity.class);
    intent.putExtra("selnames", names);
    intent.putExtra("destpath", selPath);
    host.startActivityForResult(intent, 1);
  }

  public static void doOptAdd(Activity host, FileListViewer listViewer, Intent data)
  {
    RarJni.LibCmdData cmddata = new RarJni.LibCmdData();

    cmddata.separateArc = data.getBooleanExtra("separc", false);
    cmddata.fileNames = listViewer.getSelected(!cmddata.separateArc);
    cmddata.arcName = data.getStringExtra("arcname");
    cmddata.arcFormat = data.getIntExtra("arcfmt", 0);
    cmddata.rar4 = data.getBooleanExtra("rar4", false);

    // With no extension, format 0 gets ".rar" and any other format gets ".zip": "backup" becomes
    // "backup.rar"; a name that already has an extension keeps it.
    if (PathF.getExt(cmddata.arcName).isEmpty()) // Add the default extension if none is set.
      cmddata.arcName += cmddata.arcFormat==0 ? ".rar" : ".zip";

    // A relative name is placed in the list's current folder, for example "a.rar" in "/sdcard"
    // becomes "/sdcard/a.rar".
    if (!PathF.isFullPath(cmddata.arcName))
      cmddata.arcName = PathF.addEndSlash(listViewer.getDir()) + cmddata.arcName;

    cmddata.password = data.getCharArrayExtra("respsw");
    String options = data.getStringExtra("resstr");
    // Headers are encrypted only when a password is given and the option string contains "H".
    if (cmddata.password!=null && options!=null)
      cmddata.encryptHeaders = options.contains("H");
    cmddata.deleteFiles = data.getBooleanExtra("delfiles", false);
    cmddata.solid = data.getBooleanExtra("solid", false);
    // Defaults are used for absent extras: method 3, a 1 MB dictionary, no recovery record, no
    // volume splitting and no recovery volumes.
    cmddata.compMethod = data.getIntExtra("compmethod", 3);
    cmddata.dictSize = data.getIntExtra("dictsize", 1024*1024);
    cmddata.recoverySize = data.getIntExtra("rrsize", 0);
    cmddata.volSize = data.getLongExtra("volsize", 0);
    cmddata.volPause = data.getBooleanExtra("volpause", false);
    cmddata.recVolNumber = data.getIntExtra("recvolnum", 0);
    cmddata.testArchived = data.getBooleanExtra("testarchived", false);
    cmddata.blake2 = data.getBooleanExtra("useblake2", false);
    cmddata.showTime = data.getBooleanExtra("showtime", false);
    cmddata.genArcName = data.getBooleanExtra("genaname", false);
    // A name mask is passed only when name generation is on; otherwise it is an empty string.
    cmddata.generateMask = cmddata.genArcName ? data.getStringExtra("anamemask") : "";

    Intent intent=new Intent(host, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 1);
    intent.putExtra("cmddata", cmddata);
    host.startActivityForResult(intent, 4);
  }

  public static void doContextAdd(Activity host, String archiveName, String names[])
  {
    RarJni.LibCmdData cmddata = new RarJni.LibCmdData();
    cmddata.fileNames = names;
    cmddata.arcName = archiveName;

    // Use the settings of the default profile.
    GetArcNameActivity.ArchivingOptions opt = new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(opt);

    cmddata.arcFormat = opt.arcFormat;
    cmddata.rar4 = opt.rar4;
    cmddata.deleteFiles = opt.delFiles;
    cmddata.solid = opt.solid;
    cmddata.compMethod = opt.compMethod;
    cmddata.dictSize = opt.dictSize;
    if (cmddata.dictSize==0) // "Auto" entry.
    {
      GetArcAdvancedFragment.DictRange range = new GetArcAdvancedFragment.DictRange();
      GetArcAdvancedFragment.getDictRange(range, opt.rar4);
      // The automatic dictionary size is converted from MB to bytes, as in
      // Clipboard.startCompress().
      cmddata.dictSize = range.defaultDictSizeMB * 1024*1024;
    }
    cmddata.recoverySize = opt.recoverySize;
    cmddata.volSize = opt.volSize;
    cmddata.volPause = opt.volPause;
    cmddata.recVolNumber = opt.recVolNum;
    cmddata.testArchived = opt.testArchived;
    cmddata.blake2 = opt.blake2;
    cmddata.showTime = opt.showTime;
    cmddata.genArcName = opt.genArcName;
    cmddata.generateMask = cmddata.genArcName ? opt.arcNameMask : "";

    Intent intent=new Intent(host, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 1);
    intent.putExtra("cmddata", cmddata);
    // Request code 4 is the same one doOptAdd() uses, so both kinds of result return to the host
    // through one onActivityResult case.
    host.startActivityForResult(intent, 4);
  }
}
