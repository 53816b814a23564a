/*
 * Confirms and starts archive repair. askRepair gathers the open archive or the selected files and
 * opens this activity with request code 16. The activity shows a question and returns OK or
 * cancel. doRepair builds its command from the FileListViewer's selection and not from this
 * activity's result, and sends it to BackgroundCommand as operation type 6. getRepairedName looks
 * for repaired output beside an archive under a "fixed." or "rebuilt." prefix.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * The activity only reports a yes or no answer and performs no repair itself.
 */
public class CmdRepair extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this, 3);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmd_repair);

        // The caller must supply selnames. A single .rev or .REV name is shown with a rar
        // extension, so data.rev appears as data.rar in the question.
        String []names=getIntent().getStringArrayExtra("selnames");
        String title;
        if (names.length==1)
        {
            String name=names[0];
            if (name.endsWith(".rev") || name.endsWith(".REV"))
                name=PathF.setExt(name, "rar");
            String fmt= StrF.st(R.string.ask_repair_single);
            title=String.format(fmt, name);
        }
        else
        {
            String fmt= StrF.st(R.string.ask_repair_multiple);
            title=String.format(fmt, names.length);
        }
        TextView tv=(TextView)findViewById(R.id.cmdrepair_title);
        tv.setText(title);
    }

    public void btnok_clicked(View v)
    {
        setResult(RESULT_OK);
        finish();
    }

    public void btncancel_clicked(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }


    public void btnhelp_clicked(View v)
    {
        Intent intent = new Intent(this, Help.class);
        intent.putExtra("helptopic","repair.html");
        startActivity(intent);
    }


    //----------------------------------------------------------------------------------------------
    // Collect selected archives based either on selected files or on selected archive name
    // if we open archive file, then launch a dialog to confirm the action.
    //----------------------------------------------------------------------------------------------
    public static void askRepair(Activity activity, FileListViewer fileListViewer)
    {
        // In an open archive the archive itself is the only target, whatever items are selected.
        String []selNames= fileListViewer.arcMode ? new String[]{fileListViewer.getArcName()}: fileListViewer.getSelected(false);
        if (selNames.length==0)
        {
            Toast.makeText(activity,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(activity, CmdRepair.class);
        intent.putExtra("selnames",selNames);
        activity.startActivityForResult(intent, 16);
    }


    //----------------------------------------------------------------------------------------------
    // Enqueue Repair operation in background thread and show it in progress screen.
    //----------------------------------------------------------------------------------------------
    public static void doRepair(Activity activity, FileListViewer fileListViewer)
    {
        RarJni.LibCmdData cmd=new RarJni.LibCmdData();
        if (fileListViewer.arcMode)
        {
            cmd.fileNames=new String[1];
            cmd.fileNames[0]=fileListViewer.getArcName();
        }
        else
            cmd.fileNames=fileListViewer.getSelected(false);
        if (cmd.fileNames.length==0)
            return;
        // The destination comes from the folder of the first name only, and every name in the
        // command shares it.
        cmd.destPath=PathF.removeNameFromPath(cmd.fileNames[0]);
        // For .rev files keep the destination in the .rev file folder. Otherwise use
        // the home folder if the archive folder is not writable.
        boolean revRepair=cmd.fileNames[0].endsWith(".rev") || cmd.fileNames[0].endsWith(".REV");
        if (!revRepair && !ExternalCard.isPathWritable(cmd.destPath))
        {
            cmd.destPath=ExternalCard.getPath(true);
            ExternalCard.homeUsedInfo(activity);
        }

        Intent intent = new Intent(activity, BackgroundCommand.class);
        intent.putExtra("cmdoptype", 6);
        intent.putExtra("cmddata", cmd);
        activity.startActivityForResult(intent, 17);
    }

    // Archive name is "arc.ext". Return existing "fixed.arc.ext" or "rebuilt.arc.ext", otherwise null.
    public static String getRepairedName(String arcName)
    {
        // For /sdcard/a.rar the names checked are /sdcard/fixed.a.rar and then
        // /sdcard/rebuilt.a.rar. The fixed name wins when both exist.
        String folder=PathF.addEndSlash(PathF.removeNameFromPath(arcName));
        String temp;
        String file=PathF.pointToName(arcName);
        temp=folder+"fixed."+file;
        if (new File(temp).exists())
            return temp;
        temp=folder+"rebuilt."+file;
        if (new File(temp).exists())
            return temp;
        return null;
    }
}
