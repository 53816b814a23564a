/*
 * Renames one selected file, folder or archived item through a small dialog activity. askRename
 * checks the selection, the archive format and whether elevation is needed, then starts this
 * activity with the archive name, the selected path and a folder flag. When the user confirms,
 * acceptable either queues a rename command for BackgroundCommand inside an archive, or renames on
 * the file system directly, asking before it replaces an existing target. allowReplace carries the
 * user's replace answer from onActivityResult into a second run of btnok_clicked.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

//--------------------------------------------------------------------------------------------------
// Rename single file on file system or single archived item.
//--------------------------------------------------------------------------------------------------
public class CmdRename extends AppCompatActivity {
    /**
     * Becomes true once the replace question with request code 44 is answered with OK. Until then
     * an existing target stops the rename and raises that question.
     */
    boolean allowReplace;

    //----------------------------------------------------------------------------------------------
    // Check for different deny conditions and display actual rename dialog or return to parent.
    //----------------------------------------------------------------------------------------------
    public static void askRename(AppCompatActivity activity, FileListViewer fileListViewer)
    {
        // Exactly one selected item is required, and any other count returns without a message.
        String[] selNames = fileListViewer.getSelected(false);
        if (selNames.length != 1)
            return;

        if (fileListViewer.arcMode && fileListViewer.arcInfo.arcFormat != 0 && fileListViewer.arcInfo.arcFormat != 1) // Renaming inside archives is supported only for RAR and ZIP.
        {
            MessageBox.show(activity, MessageBox.MB_OK, StrF.st(R.string.warning), StrF.st(R.string.error_rar_zip_only), 43);
            return;
        }
        // If ExFile.requireElevation returns a value for the archive or the selected path, that
        // value goes to ExFile.elevate with request code 32, and the rename dialog is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            String req=ExFile.requireElevation(fileListViewer.arcMode ? fileListViewer.getArcName():selNames[0]);
            if (req!=null)
            {
                ExFile.elevate(req, activity, 32);
                return;
            }
        }

        Intent intent = new Intent(activity, CmdRename.class);
        intent.putExtra("arcname", fileListViewer.getArcName());
        intent.putExtra(MSGDATA_FNAME, selNames[0]);
        ListItem item=fileListViewer.getSingleSelected();
        // When there is no single selected item, the entry is treated as a file, so the extension
        // logic in onCreate applies.
        intent.putExtra(MSGDATA_DIR,item!=null && item.dir);
        activity.startActivityForResult(intent, 22);
    }

    /**
     * The same key carries the incoming selected path and the returned new name.
     */
    public static final String MSGDATA_FNAME ="fname";
    private static final String MSGDATA_DIR ="dir";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this, 3);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_string);

        setTitle(R.string.rename_title);

        // Only the last path part is shown and edited, while the intent keeps the full old path
        // for acceptable.
        String fileName=PathF.pointToName(getIntent().getStringExtra(MSGDATA_FNAME));
        String info=String.format(StrF.st(R.string.rename_info),fileName);
        ((TextView)findViewById(R.id.getstring_info)).setText(info);
        EditText et=(EditText)findViewById(R.id.getstring_string);

        et.append(fileName);
        if (!getIntent().getBooleanExtra(MSGDATA_DIR,false))
        {
            // If we do not deal with single folder, we deselect an extension to let a user
            // to rename file easier without worring about its extension.
            int dot=et.getText().toString().lastIndexOf('.');
            // The cursor goes before the last dot, as after "photo" in "photo.jpg". A name whose
            // only dot is its first character, such as ".nomedia", keeps the cursor at the end.
            if (dot>0)
                et.setSelection(dot);
        }

        MixF.disableOkIfEmpty(this,R.id.getstring_string,R.id.btnok);

        et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only Done or IME_NULL, which arrives for the Enter key, triggers OK. Nothing
                // happens once the activity is finishing, so a repeated key does not run the
                // rename after it has already succeeded.
                if (actionId!=EditorInfo.IME_ACTION_DONE && actionId!=EditorInfo.IME_NULL || isFinishing())
                    return false;

                btnok_clicked(findViewById(R.id.btnok));
                return true;
            }
        });
    }


    public void btnok_clicked(View v)
    {
        EditText et=(EditText)findViewById(R.id.getstring_string);
        String oldName=getIntent().getStringExtra(MSGDATA_FNAME);
        String newName=et.getText().toString();
        // The result carries the name as typed, which may be relative. When acceptable refuses,
        // the dialog stays open for another try.
        if (acceptable(oldName, newName))
        {
            Intent intent = new Intent();
            intent.putExtra(MSGDATA_FNAME, newName);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    public void btncancel_clicked(View v)
    {
        finish();
        setResult(RESULT_CANCELED);
    }


    //----------------------------------------------------------------------------------------------
    // Check if we are ready to rename the file and perform it.
    //----------------------------------------------------------------------------------------------
    private boolean acceptable(String oldName, String newName)
    {
        // A relative new name is placed in the old item's folder, so renaming a/b.txt to c.txt
        // gives a/c.txt. A full path is used unchanged.
        String newFullName = newName;
        if (!PathF.isFullPath(newName))
            newFullName = PathF.addEndSlash(PathF.removeNameFromPath(oldName)) + newName;

        String arcName = getIntent().getStringExtra("arcname");
        // Inside an archive, a name containing a backslash, slash, asterisk, question mark or
        // double quote is refused. The full name is then checked against the loaded archive list,
        // and a rename of the old name to the new one is queued with request code 23. True is
        // returned at once, before the background command finishes.
        if (arcName != null && !arcName.isEmpty())
        {
            App ctx = App.ctx();
            for (int i = 0; i < newName.length(); i++)
                if ("\\/*?\"".indexOf(newName.charAt(i)) != -1)
                {
                    Toast.makeText(this, String.format(StrF.st(R.string.error_invalid_name), newName), Toast.LENGTH_SHORT).show();
                    return false;
                }

            if (ctx.arcList != null)
                for (ListItem item : ctx.arcList)
                {
                    if (item.name.equals(newFullName))
                    {
                        Toast.makeText(this, String.format(StrF.st(R.string.error_item_exists), newFullName), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            String[] files = {oldName, newFullName};
            RarJni.LibCmdData cmd = new RarJni.LibCmdData();
            cmd.fileNames = files;
            cmd.arcName = arcName;
            Intent intent = new Intent(this, BackgroundCommand.class);
            intent.putExtra("cmdoptype", 9);
            intent.putExtra("cmddata", cmd);
            startActivityForResult(intent, 23);
            return true;
        }
        if (oldName.equals(newFullName)) // New path is equal to existing path, nothing to rename.
            return true;

        File newFile=new ExFile(newFullName);
        if (newFile.exists())
        {
            // Only the letter case differs, so the existing target is taken to be the source
            // itself and is not deleted.
            if (oldName.equalsIgnoreCase(newFullName))
            {
                // Rename to related name with different case on case insensitive FS.
            }
            else
            {
                // The first attempt asks. OK on that question comes back through onActivityResult,
                // which sets allowReplace and calls btnok_clicked again, and this time the target
                // is deleted before the rename.
                if (!allowReplace)
                {
                    String msgDel=String.format(StrF.st(R.string.rename_replace_existing),newFullName);
                    MessageBox.show(this, 1, StrF.st(R.string.ask_replace_title), msgDel, 44);
                    return false;
                }
                newFile.delete();
            }
        }

        File oldFile=new ExFile(oldName);
        // If the old file no longer exists, nothing is renamed, yet true is returned and the
        // dialog closes.
        if (oldFile.exists())
        {
            boolean renamed=oldFile.renameTo(newFile);
            if (!renamed)
            {
                String msgErr=String.format(StrF.st(R.string.error_file_rename),oldName,newFullName);
                MessageBox.show(this, MessageBox.MB_OK, StrF.st(R.string.error_title), msgErr, 43);
                return false;
            }

            // After a successful rename, both the old and the new path are handed to ScanMedia.
            String []remNames={oldName,newFullName};
            ScanMedia.scanMedia(remNames);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancelled replace question, leaves the dialog open and
        // unchanged.
        if (requestCode==44 && resultCode==RESULT_OK)
        {
            allowReplace=true;
            btnok_clicked(findViewById(R.id.btnok));
        }
    }
}
