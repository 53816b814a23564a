package com.ralnevex.rar;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

// Removable cards and drives. Since Android 4.4 an app can write on them only in its own
// "home" folder (Android/data/<package>/files). Paths elsewhere are internal storage.
public class ExternalCard
{
  /**
   * One removable volume as reported by getExternalFilesDirs.
   */
  public static class ExDirItem
  {
    String rootDir; // Card root, null if unknown.
    String fileDir; // Home folder of the app on the card.
    boolean usb;    // USB drive rather than SD card.
  }

  // Removable volumes: the app files folders after the primary one.
  public static ArrayList<ExDirItem> getDirList()
  {
    ArrayList<ExDirItem> list=new ArrayList<>();
    File[] dirs=App.ctx().getExternalFilesDirs(null);
    // Index 0 is the primary, internal storage, so cards start at 1. Null entries are volumes that
    // are not available now, and they are skipped.
    for (int i=1;i<dirs.length;i++)
      if (dirs[i]!=null)
      {
        ExDirItem item=new ExDirItem();
        item.fileDir=dirs[i].getAbsolutePath();
        // With pos>0 the marker must follow a real root. rootDir stays null when the marker is
        // missing or starts the path.
        int pos=item.fileDir.indexOf("/Android/data/");
        if (pos>0)
          item.rootDir=item.fileDir.substring(0,pos);
        // USB drives are told apart only by "usb" appearing anywhere in the path, in any case.
        item.usb=item.fileDir.toLowerCase().contains("usb");
        list.add(item);
      }
    return list;
  }

  private static boolean isInside(String dir,String path)
  {
    // The added slash keeps "/mnt/sd10" from counting as inside "/mnt/sd1". The folder itself also
    // counts.
    return dir!=null && (path.equals(dir) || path.startsWith(PathF.addEndSlash(dir)));
  }

  // Card holding the path, null for internal storage.
  public static ExDirItem getDirItem(String path)
  {
    for (ExDirItem item:getDirList())
      if (isInside(item.rootDir,path) || isInside(item.fileDir,path))
        return item;
    return null;
  }

  // Home folder of the app on the card holding the path, null if not on a card.
  public static String getFileDirByPath(String path)
  {
    ExDirItem item=getDirItem(path);
    return item==null ? null:item.fileDir;
  }

  public static boolean isEntireCardWritable()
  {
    return Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT;
  }

  public static boolean isPathWritable(String path)
  {
    ExDirItem item=getDirItem(path);
    // Internal storage, USB drives and pre-KitKat cards are writable everywhere. Other card paths
    // are writable only inside the home folder.
    return item==null || item.usb || isEntireCardWritable() || isInside(item.fileDir,path);
  }

  // Tell the user if the path is on the read-only part of a card.
  public static boolean isPathWritableInfo(AppCompatActivity activity,String path)
  {
    if (isPathWritable(path))
      return true;
    // The message points the user to the home folder of the first SD card.
    String msg=String.format(StrF.st(R.string.extcard_ro_info1),getPath(true))+" "+StrF.st(R.string.extcard_ro_info2);
    MessageBox.show(activity,MessageBox.MB_OK,StrF.st(R.string.extcard_title),msg,43);
    return false;
  }

  public static boolean isExtCardHomeFolder(String path)
  {
    ExDirItem item=getDirItem(path);
    // USB drives never count, since their home folder is not treated as a restriction.
    return item!=null && !item.usb && isInside(item.fileDir,path);
  }

  // Home folder (home=true) or root of the first card, internal storage if there is no card.
  public static String getPath(boolean home)
  {
    for (ExDirItem item:getDirList())
      if (!item.usb)
        return home || item.rootDir==null ? item.fileDir:item.rootDir;
    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }

  // Tell the user that the card home folder is used instead of the read-only card folder.
  public static void homeUsedInfo(Activity activity)
  {
    OneTimeNotify.show(activity,OneTimeNotify.MsgType.EXTERNAL_CARD);
  }
}
