package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

// File which can be written also where write access must be granted by the user first.
// Files are written through java.io.File here, so no folder needs such access.
public class ExFile extends File
{
  private static int elevateRequest;

  public ExFile(String name)
  {
    super(name);
  }

  public ExFile(File dir,String name)
  {
    super(dir,name);
  }

  // Create or truncate the file for the native library, return its descriptor or -1.
  public static int createExFile(String name)
  {
    return openFd(name,ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_TRUNCATE|ParcelFileDescriptor.MODE_READ_WRITE);
  }

  // Open the file for reading by the native library, return its descriptor or -1.
  public static int openExFile(String name)
  {
    return openFd(name,ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private static int openFd(String name,int mode)
  {
    try
    {
      return ParcelFileDescriptor.open(new File(name),mode).detachFd();
    }
    catch (FileNotFoundException e)
    {
      return -1;
    }
  }

  // Folder to which the user must grant write access before path can be changed, or null.
  public static String requireElevation(String path)
  {
    return null;
  }

  // Ask the user to grant write access to the folder.
  public static void elevate(String path,Activity activity,int requestCode)
  {
    App.ctx().elevatedPath=path;
    elevateRequest=requestCode;
    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),requestCode);
  }

  // Handle the result of elevate(). Returns true if it was the elevation request.
  public static boolean onActivityResult(Activity activity,int requestCode,int resultCode,Intent data)
  {
    if (App.ctx().elevatedPath==null || requestCode!=elevateRequest)
      return false;
    App.ctx().elevatedPath=null;
    return true;
  }

  public static OutputStream getOutputStream(File file) throws FileNotFoundException
  {
    return new FileOutputStream(file);
  }
}
