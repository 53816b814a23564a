/*
 * Keeps MediaStore in step with files that were created or removed. scanMedia sends existing files
 * to MediaScannerConnection, registers empty folders through a temporary file, and queues vanished
 * paths through deleteMedia. Queued paths sit in namesToDelete under its own lock, and the
 * threadBusy flag keeps a single DeleteThread draining them as batches of MediaStore deletes.
 */
package com.ralnevex.rar;

import android.content.ContentProviderOperation;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public enum ScanMedia
{
  INSTANCE;
  private final ArrayList<String> namesToDelete=new ArrayList<String>();
  private DeleteThread deleteThread;
  private AtomicBoolean threadBusy=new AtomicBoolean();


  public static ScanMedia getInstance() 
  {
    return( INSTANCE );
  }


  static void deleteMedia(ArrayList<String> list) 
  {
    ScanMedia scanMedia=getInstance();
    synchronized (scanMedia.namesToDelete)
    {
      scanMedia.namesToDelete.addAll(list);
    }
    if (scanMedia.threadBusy.compareAndSet(false, true)) // No worker takes the names: start one.
    {
      scanMedia.deleteThread=new DeleteThread();
      new Thread(scanMedia.deleteThread).start();
    }
  }

  static private class DeleteThread implements Runnable
  {
    public void run()
    {
      ScanMedia scanMedia=getInstance();
      // Normally already true, because deleteMedia sets it before starting the thread, so this
      // call changes nothing.
      scanMedia.threadBusy.compareAndSet(false, true);

      while (true)
      {
        ArrayList<String> toDelete=new ArrayList<String>();
        synchronized (scanMedia.namesToDelete)
        {
          if (scanMedia.namesToDelete.isEmpty())
          {
            scanMedia.threadBusy.compareAndSet(true, false); // Under the lock, so names added later start a new worker.
            break;
          }
          // The whole queue is taken and cleared under the lock, so names added meanwhile wait for
          // the next pass of the loop.
          toDelete.addAll(scanMedia.namesToDelete);
          scanMedia.namesToDelete.clear();
        }
        Uri extUri=MediaStore.Files.getContentUri("external");
        ArrayList<ContentProviderOperation> deleteList=new ArrayList<ContentProviderOperation>();
        for (String delFile : toDelete)
        {
          // Each delete matches the MediaStore DATA column against the exact path. A failure of
          // the batch is ignored and the loop continues.
          deleteList.add(ContentProviderOperation.newDelete(extUri).withSelection(MediaStore.Images.Media.DATA+"=?",new String[]{delFile}).build());
        }
        try
        {
          App.ctx().getContentResolver().applyBatch("media",deleteList);
        }
        catch (Exception e){}
      }
    }
  }

  public static void scanMedia(String[] fileNames)
  {
    if (fileNames.length==0)
      return;

    final ArrayList<String> notExistingFiles=new ArrayList<String>();
    ArrayList<String> existingFiles=new ArrayList<String>();
    final ArrayList<String> tempFiles=new ArrayList<String>();

    for (String filename : fileNames)
    {
      File file=new File(filename);
      if (file.exists()) 
      {
        // Only empty folders are handled here; a folder with entries, or one whose listing returns
        // null, is skipped entirely.
        if (file.isDirectory())
        {
          String[] list=file.list();
          if (list!=null && list.length==0)
          {
            // Empty folder: scan a temporary file created inside it.
            File tempFile=new File(file,".rartemp"+System.currentTimeMillis());
            try
            {
              // The temporary path is still scanned and later removed even if creating the file
              // fails.
              tempFile.createNewFile();
            }
            catch (IOException e){}
            existingFiles.add(tempFile.getAbsolutePath());
            tempFiles.add(tempFile.getAbsolutePath());
          }
        }
        else
          existingFiles.add(file.getAbsolutePath());
      }
      else
        notExistingFiles.add(file.getAbsolutePath());
    }

    App app=App.ctx();
    // Counts outstanding scan callbacks; with three paths, for example, the third completion
    // brings it to zero.
    final AtomicInteger toScan=new AtomicInteger(existingFiles.size());
    if (existingFiles.size()!=0)
    {
      MediaScannerConnection.scanFile(app,existingFiles.toArray(new String[existingFiles.size()]),null,new MediaScannerConnection.OnScanCompletedListener()
      {
        public void onScanCompleted(String path,Uri uri)
        {
          // Remove the temporary files and their MediaStore entries once every path is scanned.
          if (toScan.decrementAndGet()==0 && !tempFiles.isEmpty())
          {
            for (String filename : tempFiles)
              new File(filename).delete();
            deleteMedia(tempFiles);
          }
        }
      });
    }
    if (notExistingFiles.size()!=0)
      deleteMedia(notExistingFiles);
  }
}
