/*
 * Prepares extraction and test commands and sends them to BackgroundCommand. getExtrOpt checks the
 * selection, asks proposeDestPath for a destination and opens GetExtrOptActivity. doOptExtract
 * copies that dialog's result Intent into a RarJni.LibCmdData, while doContextExtract fills the
 * same structure from saved settings without asking. When no archive is open, prepareArcList and
 * getDirFiles expand the selected paths into a flat list of archives, and isNonFirstVolume drops
 * the later volumes. The default extraction folder, its mode and the append-name choice are read
 * from shared preferences.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

//--------------------------------------------------------------------------------------------------
// Perform either launch GetExtrOptActivity to ask the user about extract command options
// in interactive manualy initiated commands or return saved standard options
// in context menu issued commands.
//--------------------------------------------------------------------------------------------------
public class CmdExtract {
    //----------------------------------------------------------------------------------------------
    // Destination extraction path and current directory to use in save dialogs.
    //----------------------------------------------------------------------------------------------
    public static class DestPathInfo {
        /**
         * The proposed destination, or an empty string when no free candidate was found.
         */
        String path;
        /**
         * The folder holding the archive or selection, taken before any preference or writability
         * override.
         */
        String curDir;
        /**
         * The last name part of the chosen candidate, with the archive extension and the .part
         * suffix removed, offered as the subfolder name.
         */
        String appendName;
        /**
         * Set only when the preferred default extraction folder was applied, otherwise left null.
         */
        String defPath;
    }


    //----------------------------------------------------------------------------------------------
    // Launch extraction options dialog.
    //----------------------------------------------------------------------------------------------
    public static void getExtrOpt(Activity activity, String arcName, String[] files)
    {
        if (files.length==0)
        {
            Toast.makeText(activity, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        // With one path and no open archive, only a folder or a name that PathF or ContextMenu
        // recognises as an archive may go on. Anything else is rejected with a bad archive
        // message.
        if (files.length==1 && arcName.isEmpty())
        {
            String name=files[0];
            File f=new File(name);
            if (!f.isDirectory() && !PathF.isArcName(name) && !ContextMenu.isArchive(name))
            {
                Toast.makeText(activity,String.format(StrF.st(R.string.error_bad_archive), name),Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent intent=new Intent(activity,GetExtrOptActivity.class);
        intent.putExtra("arcname",arcName);
        SharedPreferences prefs=SystemF.getSharedPref();
        // moveToSd is true here, so a destination that cannot be written is redirected to home
        // storage. Whether the archive name is appended depends on a preference that defaults to
        // true.
        DestPathInfo dpi=proposeDestPath(activity,arcName,files,true,prefs.getBoolean("prefs_extr_folder_append_name",true));
        intent.putExtra("destpath", dpi.path);
        intent.putExtra("curdir",dpi.curDir);
        intent.putExtra("appendname", dpi.appendName);
        // singlearc is true for an open archive or for a single path that is not a folder. A
        // folder or several files count as several archives.
        boolean singleArc=!arcName.isEmpty() || (files.length==1 && !(new File(files[0])).isDirectory());
        intent.putExtra("singlearc",singleArc);
        activity.startActivityForResult(intent,2);
    }


    //----------------------------------------------------------------------------------------------
    // Propose a destination extraction path to use in GetExtrOptActivity or save dialogs.
    // For example, if a user extracts /sdcard/my.rar, we store /sdcard as curDir to start
    // a dialog in this folder and my as default appendName for a "Create as folder" option.
    //----------------------------------------------------------------------------------------------
    public static DestPathInfo proposeDestPath(Activity activity, String arcName, String[] files, boolean moveToSd, boolean doAppend)
    {
        DestPathInfo dpi=new DestPathInfo();
        // The base path is the open archive, else the single selected path. For several files it
        // is a name built from the parent of the first one: /sdcard/a/x.rar gives parent /sdcard/a
        // and path /sdcard/a/a.
        String path=arcName;
        boolean trimExt=true;
        if (path.isEmpty())
            if (files.length==1)
            {
                path=files[0];
                // A single folder keeps its whole name, since trimming an "extension" would cut a
                // folder name that contains a dot.
                trimExt=!(new File(files[0]).isDirectory());
            }
            else if (files.length>1)
            {
                String name=PathF.removeNameFromPath(files[0]);
                path=PathF.addEndSlash(name)+PathF.pointToName(name);
            }

        dpi.curDir=PathF.removeNameFromPath(path);
        SharedPreferences prefs=SystemF.getSharedPref();
        String customDest=prefs.getString("prefs_def_extr_folder", SettingsActivity.getInitExtrFolder());
        // A non-empty default extraction folder replaces the parent path when the mode is Always.
        // It also does so when the mode is Temp and the source lies under the app's external files
        // folder. In both cases the source name stays as the last path part.
        if (!customDest.isEmpty())
        {
            String cdMode=prefs.getString("prefs_def_extr_mode","");
            File externalFile=App.ctx().getExternalFilesDir(null);
            if (cdMode.equals("Always") || (externalFile!=null && cdMode.equals("Temp") && path.startsWith(externalFile.getAbsolutePath())))
            {
                path=PathF.addEndSlash(customDest)+PathF.pointToName(path);
                dpi.defPath=customDest;
            }
        }
        // When moveToSd is set, a path that cannot be written is moved under ExternalCard's home
        // path, and homeUsedInfo tells the user about it.
        if (moveToSd && !ExternalCard.isPathWritable(path))
        {
            path=PathF.addEndSlash(ExternalCard.getPath(true))+PathF.pointToName(path);
            ExternalCard.homeUsedInfo(activity);
        }

        // Up to 100 candidates are tried. With trimExt, /sdcard/my.part1.rar loses its extension
        // to become /sdcard/my.part1, and the .part regex then gives /sdcard/my. A remaining .tar
        // is also stripped, so x.tar.gz becomes x. Attempts after the first add ~1, ~2 and so on.
        for (int i=0;i<100;i++)
        {
            String candPath=trimExt ? PathF.setExt(path,null):path;
            candPath=candPath.replaceFirst("\\.part\\d*$","");
            if (candPath.endsWith(".tar"))
                candPath=PathF.setExt(candPath,null);
            dpi.appendName=PathF.pointToName(candPath);
            // Without appending, the candidate is the parent folder itself, yet appendName still
            // holds the subfolder name that would have been used.
            if (!doAppend)
                candPath=PathF.removeNameFromPath(candPath);
            if (i>0)
                candPath+="~"+i;
            File f=new File(candPath);
            // A candidate is accepted when nothing exists there or when it is an existing folder.
            // Only a regular file with that name forces the next suffix.
            if (!f.exists() || f.isDirectory())
            {
                dpi.path=candPath;
                return dpi;
            }
        }
        // All 100 names are taken by regular files, so an empty path is returned.
        dpi.path="";
        return dpi;
    }


    //----------------------------------------------------------------------------------------------
    // Perform actual extraction command based on user input or test command if no input is given.
    //----------------------------------------------------------------------------------------------
    public static void doOptExtract(Activity activity, String arcName, String arcPath, String[] fileNames, Intent extractData)
    {
        // A null extractData means there is no options dialog result and selects test mode. An
        // empty selection is refused only in test mode with no open archive.
        boolean testMode=extractData==null;
        if (fileNames.length==0 && testMode && arcName.isEmpty())
        {
            Toast.makeText(activity, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        RarJni.LibCmdData cmd=new RarJni.LibCmdData();
        cmd.arcName =arcName;
        cmd.arcPath=arcPath;
        cmd.fileNames=fileNames;

        // Outside an open archive the selection is expanded into a list of archives, and selected
        // folders are searched recursively.
        if (arcName.isEmpty())
            cmd.fileNames=prepareArcList(testMode, fileNames);

        if (!testMode)
        {
            cmd.destPath = extractData.getStringExtra("destpath");
            // Any value missing from the dialog result falls back to the default given here.
            cmd.overwriteMode = extractData.getIntExtra("ovrmode", 63);
            cmd.keepBroken = extractData.getBooleanExtra("keepbrk",false);
            cmd.noPath = extractData.getBooleanExtra("nopath",false);
            cmd.arcToSubfolders = extractData.getBooleanExtra("arctosubf",false);
            cmd.displayExtracted=extractData.getBooleanExtra("dispextr", false);
        }
        Intent intent = new Intent(activity, BackgroundCommand.class);
        // Test and extract use different operation types and request codes, 3 and 6 against 2 and
        // 5, so the caller can tell their results apart.
        intent.putExtra("cmdoptype", testMode ? 3 : 2);
        intent.putExtra("cmddata", cmd);
        activity.startActivityForResult(intent, testMode ? 6 : 5);
    }


    //----------------------------------------------------------------------------------------------
    // Extract files using saved extraction settings.
    // Called directly from context menu processor without GetExtrOptActivity activity.
    //----------------------------------------------------------------------------------------------
    public static void doContextExtract(Activity activity, String arcName, String arcPath, String[] fileNames, String destPath)
    {
        RarJni.LibCmdData cmd=new RarJni.LibCmdData();

        // Saved dialog settings are loaded first, and the names, destination and overwrite mode
        // are assigned afterwards, so these fields replace whatever was loaded.
        GetExtrOptActivity.readSavedSettings(cmd);

        cmd.arcName =arcName;
        cmd.arcPath=arcPath;
        cmd.fileNames=fileNames;
        cmd.destPath=destPath;
        cmd.overwriteMode=63;

        Intent intent = new Intent(activity, BackgroundCommand.class);
        intent.putExtra("cmdoptype", 2);
        intent.putExtra("cmddata", cmd);
        activity.startActivityForResult(intent, 5);
    }


    //----------------------------------------------------------------------------------------------
    // Check if a file name is a non-first volume of a multivolume RAR, REV or 7z set.
    // Such volumes are skipped when collecting archives from several selected files.
    //----------------------------------------------------------------------------------------------
    private static boolean isNonFirstVolume(String fileName)
    {
        // a.part2.rar and a.part10.rar count as later volumes, while a.part1.rar and a.part001.rar
        // do not. The same rule applies to .rev. Any name ending in r or R plus two digits, such
        // as .r00, counts as a later volume. a.7z.002 counts, but a.7z.001 does not. The .rar and
        // .rev tests match lowercase only.
        if (fileName.matches(".*\\.part\\d*\\.rar$") && !fileName.matches(".*\\.part0*1\\.rar$"))
            return true;
        if (fileName.matches(".*\\.part\\d*\\.rev$") && !fileName.matches(".*\\.part0*1\\.rev$"))
            return true;
        if (fileName.matches(".*\\.[rR]\\d\\d$"))
            return true;
        if (fileName.matches(".*\\.7z\\.\\d*$") && !fileName.matches(".*\\.7z\\.0*1$"))
            return true;
        return false;
    }


    //----------------------------------------------------------------------------------------------
    // Build a full list of files we want to extract when multiple archives are selected.
    // Called when we do not have arcName, that is not in opened archive operations.
    // Returns new fileNames array.
    //----------------------------------------------------------------------------------------------
    private static String[] prepareArcList(boolean testMode, String[] fileNames)
    {
        ArrayList<String> files=new ArrayList<>();
        for (String fileName : fileNames)
        {
            File f=new File(fileName);
            if (f.isDirectory())
                getDirFiles(testMode, f, files);
            else
                if (fileNames.length==1 || !isNonFirstVolume(fileName))
                    files.add(fileName);
        }
        // If filtering left nothing and the first entry is a file, that file is put back so the
        // command gets at least one name. A selection of folders with no archives in them yields
        // an empty array.
        if (files.isEmpty() && fileNames.length>0 && !(new File(fileNames[0])).isDirectory())
            files.add(fileNames[0]);

        return files.toArray(new String[files.size()]);
    }


    //----------------------------------------------------------------------------------------------
    // Recursively traverse file system to collect all archives found in folder.
    //----------------------------------------------------------------------------------------------
    private static void getDirFiles(boolean testMode, File dir, ArrayList<String> files)
    {
        File[] fileList=dir.listFiles();
        if (fileList!=null)
            for (File f:fileList)
            {
                // Symlinked folders are not entered. They fall to the file branch and are tested
                // by name like any file.
                if (f.isDirectory() && !SystemF.isSymlink(f))
                    getDirFiles(testMode, f, files);
                else
                {
                    String name=f.getAbsolutePath();
                    // Only names recognised as archives are collected. Later volumes are always
                    // left out here, whatever the size of the selection.
                    if (PathF.isArcName(name) || (testMode && PathF.cmpExt(name,"rev"))) // Add .rev in test mode.
                        if (!isNonFirstVolume(name))
                            files.add(name);
                }
            }
    }
}
