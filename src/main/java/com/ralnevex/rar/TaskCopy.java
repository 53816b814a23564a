package com.ralnevex.rar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TaskCopy {

  TaskCopy(BackgroundFragment bckfragment, RarJni.LibCmdData cmd_data, BackgroundAPI api)
  {
    bckFragment = bckfragment;
    bckTask = bckFragment.bckTask;
    cmdData = cmd_data;
    this.api = api;
  }

  public void process()
  {
    // Totals restart on every call, so progress covers only this batch of items.
    totalSize = processedSize = 0;
    // Sizes are needed for progressbar data
    for (String item_name : cmdData.fileNames)
    {
      if (bckTask.isCancelled()) break;
      calcItemSize(new ExFile(item_name));
    }
    for (String item_name : cmdData.fileNames)
    {
      if (bckTask.isCancelled()) break;
      ExFile srcfile=new ExFile(item_name);
      if (!srcfile.exists())
      {
        String msg=String.format(StrF.st(R.string.error_file_open), srcfile.getAbsolutePath());
        api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(), msg, true);
        continue;
      }
      String dest_name = PathF.addEndSlash(cmdData.destPath) + PathF.pointToName(item_name);
      ExFile destfile=new ExFile(dest_name);
      // Non-null only when one item is copied onto its own path; the item is then pasted under a
      // new numbered name instead of being refused.
      File pastefile=pasteNumericName(srcfile, destfile);
      boolean pasting=pastefile!=null;
      if(!pasting)
      {
        // Both paths end with a slash, so "/a/b" is not taken as inside "/a/bc". With several
        // items, or a move, a source equal to its destination is also refused here.
        if(copyIntoItself(srcfile, destfile))
          continue;
        pastefile=destfile;
      }
      if (srcfile.isDirectory() && !SystemF.isSymlink(srcfile))
        copyDirectory(srcfile, pastefile);
      else
        copyFile(srcfile, pastefile);

      // This records the actual destination path, which may be the renamed copy.
      bckFragment.scanList.add(pastefile.getAbsolutePath());
    }
  }

  // return new file name for case like paste numeric files: "a1", "a2", .. "a9", "a10", ...
  private File pasteNumericName(File srcfile, File destfile)
  {
    // This applies only to a plain copy of a single item whose destination equals its source.
    if(cmdData.deleteFiles || cmdData.fileNames.length!=1 || !srcfile.getAbsolutePath().equals(destfile.getAbsolutePath()))
      return null;

    String ext=PathF.getExt(srcfile.getAbsolutePath());
    String filename=PathF.setExt(srcfile.getAbsolutePath(),null);

    int prefixlen=filename.length();
    // Trailing digits are split off to be incremented. For example "a12" gives prefix "a" and
    // number 12, and the first try is "a13".
    while(prefixlen>0 && Character.isDigit(filename.charAt(prefixlen-1)))
      prefixlen--;
    String digits=filename.substring(prefixlen);
    String prefix=filename.substring(0,Math.min(filename.length(), prefixlen));

    int number=0;
    try
    {
      // With no digits, or more digits than an int holds, the number stays 0, so "a" becomes "a1".
      number=Integer.valueOf(digits);
    }
    catch(NumberFormatException ignored)
    {
    }

    // The method gives up after 999 taken names; the caller then reports the copy into itself.
    for(int trycount=1;trycount<1000;trycount++)
    {
      String newname=prefix + (number+trycount);
      if(!ext.isEmpty())
        newname+="."+ext;

      File newfile=new ExFile(newname);
      if(!newfile.exists())
        return newfile;
    }

    return null;
  }

  private boolean copyIntoItself(File srcfile, File destfile)
  {
    String abs_src=PathF.addEndSlash(srcfile.getAbsolutePath());
    String abs_dst=PathF.addEndSlash(destfile.getAbsolutePath());
    // Operation 'copy into itself' is invalid case.
    if (abs_dst.startsWith(abs_src))
    {
      api.addMessage(-1, String.format(StrF.st(R.string.copy_into_itself), srcfile.getName()), false);
      return true;
    }
    return false;
  }

  // Calculate total files size for progress bar
  private void calcItemSize(File item)
  {
    if (bckTask.isCancelled()) return;
    // Symlinked folders are counted by their own length and are not followed, the same way the
    // copy loops treat them.
    if (item.isDirectory() && !SystemF.isSymlink(item))
    {
      File[] files = item.listFiles();
      if (files != null)
        for (File addfile : files)
          calcItemSize(addfile);
    }
    else
      totalSize += item.length();
  }

  // Copy a single file, showing file processing dialog
  private void copyFile(File srcfile, File destfile)
  {
    // 'Y' overwrites without asking, 'N' skips existing files, and any other mode asks the user.
    if (cmdData.overwriteMode != 'Y' && destfile.exists())
    {
      if (cmdData.overwriteMode == 'N')
        return;
      String answer = api.askReplace(destfile.getAbsolutePath(), srcfile.length(), srcfile.lastModified() / 1000, true);
      if (answer.equals(AskReplace.SKIP) || answer.equals(AskReplace.SKIP_ALL))
        return;
      if (answer.equals(AskReplace.CANCEL))
      {
        // Cancelling the task makes the isCancelled checks in every loop stop the whole batch.
        bckTask.cancel(false);
        return;
      }
    }
    InputStream in = null;
    OutputStream out = null;
    api.startFileProcess(srcfile.getName(), R.string.copying_title);

    // A move tries a rename first. It returns before any stream is opened, so the finally block
    // has nothing to close.
    if (cmdData.deleteFiles && renameFile(srcfile, destfile)) return;
    long time = srcfile.lastModified();
    boolean cancelled = false;
    try
    {
      in = new FileInputStream(srcfile);
      out = ExFile.getOutputStream(destfile);
      byte[] buffer = new byte[32768];
      int read;
      for (int i=0;(read = in.read(buffer)) > 0;i++)
      {
        // Periodical background task cancel and progress update
        if ((i & 31) == 0)
        {
          api.totalProgress(RarJni.JNI_PROGRESS_PROCESS, processedSize, totalSize);
          cancelled = bckTask.isCancelled();
          if (cancelled) break;
        }
        out.write(buffer, 0, read);
        processedSize += read;
      }
    }
    catch (IOException e)
    {
      String msg = String.format(StrF.st(R.string.error_file_copy), srcfile.getAbsolutePath(),destfile.getAbsolutePath());
      api.addMessage(Messages.UIERROR_FILECOPY.ordinal(), msg, true);
      String errmsg = e.getLocalizedMessage();
      if (errmsg != null)
        api.addMessage(-1, Messages.SYS_ERR_PREFIX+errmsg, false);
      // After a failure the partial destination is deleted and the source is kept, even for a
      // move.
      cancelled = true;
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
        if (out != null)
          out.close();
        // Streams are closed before the destination is deleted or its timestamp is set.
        if (cancelled)
          destfile.delete(); // Remove incomplete file.
        else
        {
          if (cmdData.deleteFiles) srcfile.delete();
          // Writing changed the modification time, so the source's time is restored here.
          destfile.setLastModified(time);
        }
      }
      catch (IOException ignored)
      {
      }
    }
  }

  // Copy folder contents recursively
  private void copyDirectory(File srcdir, File destdir)
  {
    if (!srcdir.exists())
    {
      String msg=String.format(StrF.st(R.string.error_file_open), srcdir.getAbsolutePath());
      api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(), msg, true);
      return;
    }
    // A folder is moved by rename only if the destination does not exist. Otherwise its contents
    // are merged file by file.
    if (cmdData.deleteFiles && !destdir.exists() && renameFile(srcdir, destdir))
    {
      api.startFileProcess(srcdir.getName(), R.string.copying_title);
      return;
    }
    if (!destdir.exists() && !destdir.mkdir()) // do not replace existing dir, just add content to it
    {
      String msg=String.format(StrF.st(R.string.error_folder_create), srcdir.getAbsolutePath());
      api.addMessage(Messages.UIERROR_DIRCREATE.ordinal(), msg, true);
      return;
    }
    File[] files = srcdir.listFiles();
    if (files == null)
    {
      String msg=String.format(StrF.st(R.string.error_file_find), srcdir.getAbsolutePath() + "/*");
      api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(), msg, true);
    }
    else
    {
      for (File srcfile : files)
      {
        if (bckTask.isCancelled()) return;
        File destfile = new ExFile(destdir, srcfile.getName());
        if (srcfile.isDirectory() && !SystemF.isSymlink(srcfile))
          copyDirectory(srcfile, destfile);
        else
          copyFile(srcfile, destfile);
      }
    }
    // File.delete fails on a non-empty folder, so a source that still holds skipped files remains.
    if (cmdData.deleteFiles)
      srcdir.delete();
  }

  private boolean renameFile(File srcfile, File destfile)
  {
    try
    {
      // Any existing destination is removed so that the rename can replace it.
      if (destfile.exists())
        destfile.delete();
      return srcfile.renameTo(destfile);
    }
    catch (SecurityException e)
    {
      return false;
    }
  }

  private long totalSize, processedSize; // For progress bar
  private BackgroundFragment bckFragment;
  private BackgroundFragment.BackgroundAsyncTask bckTask;
  private RarJni.LibCmdData cmdData;
  private BackgroundAPI api;
}
