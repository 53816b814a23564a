/*
 * Handles deletion in two steps. askDelete builds a confirmation message from the current
 * selection and shows it through MessageBox. doDelete packs the archive name and the selected
 * names into a RarJni.LibCmdData and hands it to BackgroundCommand as operation type 4. deleteItem
 * is a separate recursive helper that removes a file or directory tree from disk, checks an
 * AsyncTask for cancellation and reports progress and failures through a BackgroundAPI when one is
 * given.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;

//--------------------------------------------------------------------------------------------------
// Perform file delete or arc delete request.
//--------------------------------------------------------------------------------------------------
public class CmdDelete {

    //----------------------------------------------------------------------------------------------
    // Show a delete confirmation dialog for selected files or archived items.
    // A stronger warning is displayed when deleting all contents of a storage root folder.
    //----------------------------------------------------------------------------------------------
    public static void askDelete(AppCompatActivity activity, FileListViewer fileListViewer)
    {
        // The selection is read in archive or file mode according to arcMode, so selNames holds
        // either archived item names or file system paths.
        String[] selNames=fileListViewer.getSelected(fileListViewer.arcMode);

        if (selNames.length==0)
        {
            Toast.makeText(activity,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
            return;
        }

        String deleteInfo;
        if (selNames.length==1)
            if (selNames[0].equals("*"))
                deleteInfo = StrF.st(R.string.ask_del_entire_arc);
            else if (selNames[0].endsWith("/*"))
            {
                String fmt= StrF.st(R.string.ask_del_entire_folder);
                deleteInfo=String.format(fmt, selNames[0].substring(0,selNames[0].length()-2));
            }
            else
            {
                String fmt= StrF.st(R.string.ask_del_single);
                deleteInfo=String.format(fmt,selNames[0]);
            }
        else
        {
            String fmt = StrF.st(R.string.ask_del_multiple);
            deleteInfo=String.format(fmt, selNames.length);
        }

        // Starts as flag value 1 and gains MB_ATTENTION only in the storage root case below.
        int msgFlags=1;

        // Checked only on the file system with everything selected. If the current folder is the
        // internal storage root or the root of an external card or USB drive, the message is
        // replaced by a storage-specific warning.
        if (!fileListViewer.arcMode && fileListViewer.isAllSelected())
        {
            boolean isInt = fileListViewer.curDir.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
            ExternalCard.ExDirItem item=ExternalCard.getDirItem(fileListViewer.curDir);
            // Either item or its rootDir can be null, so isExt is false unless the current folder
            // exactly equals a known root.
            boolean isExt = item!=null && item.rootDir!=null && fileListViewer.curDir.equals(item.rootDir);

            if (isInt) deleteInfo= StrF.st(R.string.ask_del_int_card);
            if (isExt) deleteInfo= StrF.st(item.usb ? R.string.ask_del_drive : R.string.ask_del_ext_card);

            if (isInt || isExt)
                msgFlags|=MessageBox.MB_ATTENTION;
        }

        MessageBox.show(activity, msgFlags, StrF.st(R.string.maincmd_delete), deleteInfo, 41);
    }


    //----------------------------------------------------------------------------------------------
    // Delete a file or recursively delete a directory.
    //----------------------------------------------------------------------------------------------
    public static void deleteItem(File f, AsyncTask<?, ?, ?> ct, BackgroundAPI api)
    {
        // Symlinked directories are not followed, so only the link itself is deleted and not the
        // target's contents. Children are removed first because File.delete fails on a non-empty
        // directory.
        if (f.isDirectory() && !SystemF.isSymlink(f))
        {
            File[] files=f.listFiles();
            if (files!=null)
            {
                for (File file : files)
                    if (file.getAbsolutePath().length()<2048)
                        deleteItem(file,ct,api);
            }
        }
        // The cancellation check runs after the recursion. A cancelled task still walks the tree
        // but deletes nothing more. A null task means there is no cancellation.
        if (ct==null || !ct.isCancelled())
        {
            boolean success=f.delete();
            if (api!=null)
            {
                // Progress is reported for each item after the delete attempt, and a failure adds
                // an error naming the file. Without an api, failures pass silently.
                api.startFileProcess(f.getName(),R.string.deleting);
                if (!success)
                    api.addMessage(-1, String.format(StrF.st(R.string.error_file_delete),f.getName()),true);
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Perform delete operation for both archives and folders on file systems when pressing
    // "Yes" in delete confirmation dialog.
    //----------------------------------------------------------------------------------------------
    public static void doDelete(MainActivity activity, String arcName, String[] selNames)
    {
        // BackgroundCommand receives the archive name and the selected names together under
        // "cmddata", and the result comes back to the activity with request code 7.
        RarJni.LibCmdData cmd=new RarJni.LibCmdData();
        cmd.fileNames=selNames;
        cmd.arcName=arcName;

        Intent intent = new Intent(activity, BackgroundCommand.class);
        intent.putExtra("cmdoptype", 4);
        intent.putExtra("cmddata", cmd);
        activity.startActivityForResult(intent, 7);
    }

}
