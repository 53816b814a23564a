package com.ralnevex.rar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

// Opens files in other applications, extracting archived ones to a temporary folder first,
// sends files to other applications and takes files handed in by them.
public class OpenExternalFile
{
  // Temporary folder name is this prefix followed by its creation time in ms (see CleanTemp).
  public static final String TEMP_PREFIX="temp_";
  // Authority of the manifest's FileProvider, which hands files to other applications as content: Uris.
  static final String FILE_PROVIDER="com.ralnevex.rar.fileprovider";

  /**
   * Set only after startActivity succeeds.
   */
  long externalStartedTime; // When an external application was started, 0 if none.

  private MainActivity activity;
  private String openName;    // Extracted file to open when extraction is done.
  private String[] sendNames; // Extracted files to send when extraction is done.

  OpenExternalFile(MainActivity activity)
  {
    this.activity=activity;
  }

  // Hand files passed by another application to MainActivity or read the start folder.
  void getSourceData(MainActivity activity)
  {
    Intent intent=activity.getIntent();
    String action=intent.getAction();
    ArrayList<String> names=new ArrayList<>();
    // Any of the three actions may add a null name when getPath cannot resolve the Uri.
    if (Intent.ACTION_VIEW.equals(action))
      names.add(getPath(intent.getData()));
    else if (Intent.ACTION_SEND.equals(action))
      names.add(getPath((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM)));
    else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
    {
      ArrayList<Uri> uris=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (uris!=null)
        for (Uri uri : uris)
          names.add(getPath(uri));
    }
    else
    {
      // A plain start carries no files, so the start folder is listed instead.
      activity.listViewer.readFiles();
      return;
    }
    Intent data=new Intent();
    data.putExtra("openextnames",names.toArray(new String[0]));
    // true for both send actions and false for ACTION_VIEW.
    data.putExtra("openextsend",!Intent.ACTION_VIEW.equals(action));
    // The names reach MainActivity through its result handler, as request 46, as if another screen
    // had returned them.
    activity.onCommandResult(46,Activity.RESULT_OK,data);
  }

  // File path of file: or content: Uri, null if not known.
  private String getPath(Uri uri)
  {
    if (uri==null)
      return null;
    // file: and other non-content Uris give their path part directly.
    if (!"content".equals(uri.getScheme()))
      return uri.getPath();
    String path=null;
    // Only providers that fill the DATA column yield a path. An empty cursor or any exception
    // leaves null.
    try (Cursor c=activity.getContentResolver().query(uri,new String[]{MediaStore.MediaColumns.DATA},null,null,null))
    {
      if (c!=null && c.moveToFirst())
        path=c.getString(0);
    }
    catch (Exception ignored)
    {
    }
    return path;
  }

  void saveState(Bundle bundle)
  {
    // The pending names survive recreation while BackgroundCommand extracts, so doOpen and doSend
    // still find them when the result comes.
    bundle.putString("openExtName",openName);
    bundle.putStringArray("openExtSend",sendNames);
  }

  void setState(Bundle bundle)
  {
    openName=bundle.getString("openExtName");
    sendNames=bundle.getStringArray("openExtSend");
  }

  // Create a new temporary folder and return its path with trailing slash.
  private String makeTempDir()
  {
    // Each call makes a new folder named after the current time in ms, under the app's external
    // files folder.
    File dir=new File(activity.getExternalFilesDir(null),TEMP_PREFIX+System.currentTimeMillis());
    dir.mkdirs();
    CleanTemp.setReceiver();
    return PathF.addEndSlash(dir.getAbsolutePath());
  }

  // Extract archived names to destPath, result comes to MainActivity with requestCode.
  private void extract(String arcName,String arcDir,String[] names,String destPath,int requestCode)
  {
    RarJni.LibCmdData cmd=new RarJni.LibCmdData();
    cmd.arcName=arcName;
    cmd.arcPath=arcDir;
    cmd.fileNames=names;
    cmd.destPath=destPath;
    // noPath is set because openName and sendNames expect each file directly in destPath, without
    // archive folders.
    cmd.overwriteMode='Y';
    cmd.noPath=true;
    Intent intent=new Intent(activity,BackgroundCommand.class);
    intent.putExtra("cmdoptype",2);
    intent.putExtra("cmddata",cmd);
    activity.startActivityForResult(intent,requestCode);
  }

  void openArchived(String arcName,String name)
  {
    String dest=makeTempDir();
    // Must be set before extract starts so it is in place when the result arrives.
    openName=dest+PathF.pointToName(name);
    extract(arcName,"",new String[]{name},dest,15);
  }

  // Open the extracted file: an archive in the file list, anything else in another application.
  void doOpen()
  {
    // The file is missing when extraction failed or was cancelled, and then nothing opens.
    if (openName!=null && new File(openName).exists() && !openAsFile(openName))
      activity.listViewer.openArchive(openName,"");
    // Cleared in every case, so a later result cannot reopen the same file.
    openName=null;
  }

  // Returns false for archives, which the caller opens itself.
  boolean openAsFile(String path)
  {
    if (PathF.isArcName(path))
      return false;
    openUnarchived(path);
    return true;
  }

  void openUnarchived(String name)
  {
    String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(PathF.getExt(name).toLowerCase());
    Intent intent=new Intent(Intent.ACTION_VIEW);
    // A content: Uri with a read grant lets the receiving app read a file in the app's own
    // folders.
    intent.setDataAndType(FileProvider.getUriForFile(activity,FILE_PROVIDER,new File(name)),type==null ? "*/*":type);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startExternal(intent,name);
  }

  void sendFiles(String arcName,String arcDir,String[] names)
  {
    if (names.length==0)
    {
      Toast.makeText(activity,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
      return;
    }
    // An empty arcName means the names are ordinary files that need no extraction.
    if (arcName.isEmpty())
    {
      doSend(names);
      return;
    }
    String dest=makeTempDir();
    // Parallel to names: sendNames[i] is where names[i] will be after extraction.
    sendNames=new String[names.length];
    for (int i=0;i<names.length;i++)
      sendNames[i]=dest+PathF.pointToName(names[i]);
    extract(arcName,arcDir,names,dest,24);
  }

  // Send names or, if null, the files extracted by sendFiles.
  void doSend(String[] names)
  {
    // A null argument means "finish the send started by sendFiles". sendNames is cleared first, so
    // each pending send runs at most once.
    if (names==null)
      names=sendNames;
    sendNames=null;
    if (names==null)
      return;
    ArrayList<Uri> uris=new ArrayList<>();
    for (String name : names)
      if (new File(name).exists())
        uris.add(FileProvider.getUriForFile(activity,FILE_PROVIDER,new File(name)));
    if (uris.isEmpty())
      return;
    // ACTION_SEND carries one Uri and ACTION_SEND_MULTIPLE an ArrayList. The EXTRA_STREAM type
    // must match the action.
    Intent intent=new Intent(uris.size()==1 ? Intent.ACTION_SEND:Intent.ACTION_SEND_MULTIPLE);
    intent.setType("*/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (uris.size()==1)
      intent.putExtra(Intent.EXTRA_STREAM,uris.get(0));
    else
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
    // names[0] only names the file in the "no application" message.
    startExternal(intent,names[0]);
  }

  private void startExternal(Intent intent,String name)
  {
    try
    {
      activity.startActivity(intent);
      externalStartedTime=System.currentTimeMillis();
    }
    catch (ActivityNotFoundException e)
    {
      // Thrown when no installed application handles the intent. The user sees the file name, not
      // the full path.
      Toast.makeText(activity,String.format(StrF.st(R.string.openext_no_app),PathF.pointToName(name)),Toast.LENGTH_SHORT).show();
    }
  }
}
