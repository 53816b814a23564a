/*
 * Runs one archive operation, chosen by an integer op type, on a background AsyncTask inside a
 * retained fragment, so the work continues while the host activity is recreated. onCreate reads
 * the op type and command data from the arguments, sets titles for extract, test and delete, and
 * starts the task. doInBackground dispatches to a task method that prepares cmdData and calls
 * RarJni, while BackgroundAPI tracks messages, group progress counters and the wake lock. When the
 * task finishes or is cancelled, a result Intent is built from cmdData, scanList, arcInfo,
 * commentText and retCode and handed to the host activity, which is tracked between onAttach and
 * onDetach.
 */
package com.ralnevex.rar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Retained headless fragment running an add, extract, test, delete, list,
 * repair, benchmark, copy, rename or comment task in a background AsyncTask.
 * Messages, titles and progress updates are delegated to BackgroundAPI and
 * the result is returned to the hosting BackgroundCommand activity.
 */
public class BackgroundFragment extends Fragment
{
    /**
     * Shared with TaskCopy and CmdDelete; its group size counters and current archive name are
     * updated by the add and extract loops below.
     */
    BackgroundAPI api = new BackgroundAPI(this);

    BackgroundCommand hostActivity; // null while detached from activity
    BackgroundAsyncTask bckTask;

    CharToWide charToWide = new CharToWide();

    public RarJni.LibCmdData cmdData;

    /**
     * Drives the two-step cancel: zero means the next cancel() only requests a cooperative stop,
     * and above zero means the next call interrupts and closes.
     */
    int cancelCount = 0; // how many times user tried to cancel bck task

    /**
     * Checked in onPostExecute together with errCount to decide whether a test run ended with no
     * messages.
     */
    ArrayList<String> msgList;
    ArrayList<Integer> msgCodes;
    int errCount;

    /**
     * When set while the benchmark task is cancelled, onCancelled starts a fresh task instead of
     * closing the host.
     */
    boolean benchRestart;

    /**
     * Filled by taskList and returned in the result intent only for op type 5.
     */
    private InfoArchive.ArcInfo arcInfo = new InfoArchive.ArcInfo();

    /**
     * Paths queued for ScanMedia; scanned on finish or cancel, and for op type 8 its first entry
     * is returned as "fname".
     */
    ArrayList<String> scanList = new ArrayList<>();

    /**
     * retCode is returned as the "rarx" extra; onCreate sets it to 7 and only taskList changes it.
     */
    private int opType, retCode;

    private String commentText;
    /**
     * Reset by every startTask, so after a benchmark restart the 10 second alarm threshold counts
     * from the restart.
     */
    long startTime;
    float timeSpent;

    public void onCreate(Bundle savInst)
    {
        super.onCreate(savInst);

        setRetainInstance(true); // persist while acivity creations/destructions

        Bundle arg = getArguments();

        // Op types as dispatched in doInBackground: 1 add, 2 extract, 3 test, 4 delete, 5 list, 6
        // repair, 7 benchmark, 8 copy, 9 rename, 10 get comment.
        opType = arg.getInt("cmdoptype");
        cmdData = arg.getParcelable("cmddata");
        // cmdData carries a reference back to this fragment while the task runs.
        cmdData.hostFragment = this;

        // Extract shows 'X' and test shows 'T'; taskExtract sets the title again for each archive
        // it processes.
        if (opType == 2 || opType == 3)
            api.startArchiveTitle(opType == 2 ? 'X' : 'T', cmdData.arcName);

        if (opType == 4) // delete command
            api.startArchiveTitle('D', cmdData.arcName);

        retCode = 7;

        // Because the instance is retained, onCreate runs once, so recreating the activity does
        // not start the operation a second time.
        startTask();
    }

    private void startTask()
    {
        startTime = System.currentTimeMillis();

        bckTask = new BackgroundAsyncTask();
        // On the serial executor tasks run one after another, so a restarted benchmark task queues
        // behind any task still finishing.
        bckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void onDestroy()
    {
        api.wakeLockRelease(); // if it is still on

        super.onDestroy();
        // Destroying the fragment goes through the same cancel path as a user request.
        cancel();
    }

    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);
        // The cast requires the host activity to be a BackgroundCommand; any other Activity throws
        // ClassCastException here.
        if (ctx instanceof Activity)
            hostActivity = (BackgroundCommand)ctx;
    }

    public void onDetach()
    {
        super.onDetach();
        hostActivity = null;
    }

    /**
     * First call posts the "C" result through api and asks the task to stop without interrupting
     * it; the task loops notice this through isCancelled. A later call, or any call after the task
     * has finished, finishes the host activity, also interrupting the task if a cancel was already
     * requested.
     */
    public void cancel()
    {
        if (cancelCount > 0 || isDone()) // already canceled once or finished
        {
            if (cancelCount > 0)
                bckTask.cancel(true);

            hostActivity.finish();
        }
        else
        {
            api.postResult("C");
            bckTask.cancel(false); // user canceled background process

            cancelCount++;
        }
    }

    /**
     * Does nothing while detached, so a task ending during recreation leaves closing to the next
     * host.
     */
    private void closeHost()
    {
        if (hostActivity != null)
            hostActivity.requestClose();
    }

    /**
     * False before the first task is created.
     */
    public boolean isDone()
    {
        return bckTask != null && bckTask.getStatus() == AsyncTask.Status.FINISHED;
    }

    public boolean isRunning()
    {
        return bckTask != null && bckTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Becomes true as soon as cancel is requested, even while doInBackground is still running.
     */
    public boolean isCancelled()
    {
        return bckTask != null && bckTask.isCancelled();
    }

    public void onActivityResult(int rc, int res, Intent data)
    {
        super.onActivityResult(rc, res, data);

        // Results of activities started by api are routed back to it.
        api.onActivityResult(rc, res, data);
    }

    // Background worker running the requested operation
    @SuppressLint("StaticFieldLeak")
    class BackgroundAsyncTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * The benchmark (op type 7) runs without the wake lock; every other operation holds it
         * until the switch returns.
         */
        protected Void doInBackground(Void ... obj) // actual archiving process
        {
            if (opType != 7)
                api.wakeLockAcquire(); // keep awake even in lock mode

            switch (opType)
            {
                case 1 :
                    taskAdd();
                    break;

                case 2 :
                case 3 :
                    taskExtract(opType == 3);
                    break;

                case 4 :
                    taskDelete();
                    break;

                case 5 :
                    taskList();
                    break;

                case 6 :
                    taskRepair();
                    break;

                case 7 :
                    taskBenchmark();
                    break;

                case 8 :
                    // Copy is delegated to TaskCopy, which receives this fragment and the shared
                    // api.
                    new TaskCopy(BackgroundFragment.this, cmdData, api).process();
                    break;

                case 9 :
                    taskRename();
                    break;

                case 10 :
                    taskGetComment();
                    break;
            }

            api.wakeLockRelease();

            return null;
        }

        /**
         * Lets code outside the task publish progress; onProgressUpdate then delivers it on the UI
         * thread.
         */
        public void totalProgress(int pc) // publish overall progress
        {
            publishProgress(pc);
        }

        /**
         * Recursive sum of file lengths. A null listing, such as an unreadable directory, counts
         * as 0, and a cancel returns 0 at whichever level notices it. Example: files of 3 and 5
         * bytes plus a subfolder holding a 2 byte file give 10.
         */
        private long dirSize(File dir) // get directory total size recursively
        {
            if (isCancelled())
                return 0;

            long result = 0;

            File[] fl = dir.listFiles();
            if (fl == null)
                return 0;

            for (File fn : fl)
                if (fn.isFile())
                    result += fn.length();
                else
                    result += dirSize(fn);

            return result;
        }

        private void taskAdd()
        {
            RarJni rj = new RarJni();
            cmdData.command = "A";

            cmdData.freeMem = SystemF.getFreeMem();

            // Each selected item becomes its own archive in the folder of arcName, named after the
            // item, with ".rar" for format 0 and ".zip" otherwise.
            if (cmdData.separateArc) // processing each file/group separately
            {
                String[] files = cmdData.fileNames; // getting total size
                long[] fileSizes = new long[files.length];

                int sn = 0;
                for (String fn: files)
                {
                    File f = new File(fn);

                    long size = (f.isDirectory() ? dirSize(f): f.length());

                    // All sizes are summed before any archive is built, so groupTotalArcSize is
                    // known from the first progress update.
                    api.groupTotalArcSize += size;
                    fileSizes[sn++] = size;
                }

                api.totalArcNumber = files.length;

                String arcPath = PathF.addEndSlash(PathF.removeNameFromPath(cmdData.arcName));

                sn = 0;
                for (String fn: files)
                {
                    if (isCancelled())
                        return;

                    // cmdData is reused for every archive, so after the loop arcName holds the
                    // last archive created, which onPostExecute returns as "arcname".
                    cmdData.fileNames = new String[1];
                    cmdData.fileNames[0] = fn;

                    cmdData.arcName = arcPath + PathF.pointToName(fn) +
                                       (cmdData.arcFormat == 0 ? ".rar" : ".zip");

                    api.curArcName = cmdData.arcName;

                    rj.libAdd(cmdData);

                    // Group progress advances by the precomputed size of the item just archived.
                    api.groupProcessedArcSize += fileSizes[sn];
                    sn++;
                }
            }
            else // process all at once
                rj.libAdd(cmdData);
        }

        private void taskExtract(boolean test)
        {
            RarJni rj = new RarJni();
            cmdData.command = (test ? "T" : "X");

            String destPath = cmdData.destPath;

            String[] files;

            // An empty arcName means fileNames lists the archives themselves; each is then
            // extracted with the single "*" mask. Group size is summed only when there is more
            // than one archive.
            if (cmdData.arcName.isEmpty()) // selected files/dir from file manager
            {
                files = cmdData.fileNames;

                cmdData.fileNames = new String[1];
                cmdData.fileNames[0] = "*";

                if (files.length > 1)
                    for (String fn: files)
                        api.groupTotalArcSize += new File(fn).length();
            }
            else
                files = new String[] {cmdData.arcName};

            api.totalArcNumber = files.length;

            for (String arcName: files)
            {
                if (isCancelled())
                    break;

                api.startArchiveTitle(cmdData.command.charAt(0), arcName);
                api.curArcName = arcName;
                cmdData.arcName = arcName;

                // With several archives and arcToSubfolders set, each archive is extracted into
                // its own folder under destPath, named after the archive with its extension
                // removed, a further ".tar" removed, and then a trailing ".part" plus digits
                // dropped by the regex, so "data.part1" becomes "data".
                if (cmdData.arcToSubfolders && files.length > 1)
                {
                    cmdData.destPath = PathF.addEndSlash(destPath);

                    cmdData.destPath += PathF.pointToName(arcName);
                    cmdData.destPath = PathF.setExt(cmdData.destPath, null);
                    if (cmdData.destPath.endsWith(".tar"))
                        cmdData.destPath = PathF.setExt(cmdData.destPath, null);

                    cmdData.destPath = cmdData.destPath.replaceFirst("\\.part\\d*$", "");
                    cmdData.destPath = PathF.addEndSlash(cmdData.destPath);
                }

                cmdData.freeMem = SystemF.getFreeMem();
                rj.libExtract(cmdData);

                if (files.length > 1)
                {
                    // After each archive of a group, its file length is added and totalProgress is
                    // called to refresh the overall figure.
                    api.groupProcessedArcSize += new File(arcName).length();
                    api.totalProgress(RarJni.JNI_PROGRESS_EXTRACT, 0, 0);
                }
            }

            // The loop overwrote destPath, so the base folder is restored for the result intent.
            cmdData.destPath = destPath;
        }

        private void taskDelete()
        {
            // An empty arcName means the paths are deleted from the file system; each is queued
            // for a media scan, flushed once more than 1000 are queued, and the remainder flushed
            // after the loop.
            if (cmdData.arcName.isEmpty()) // selected files from file system
            {
                for (String fn: cmdData.fileNames)
                {
                    if (isCancelled())
                        break;

                    // Here this is the BackgroundAsyncTask, so CmdDelete receives the task rather
                    // than the fragment.
                    CmdDelete.deleteItem(new ExFile(fn), this, api);

                    scanList.add(fn);
                    if (scanList.size() > 1000)
                    {
                        ScanMedia.scanMedia(scanList.toArray(new String[0]));
                        scanList = new ArrayList<>();
                    }
                }

                ScanMedia.scanMedia(scanList.toArray(new String[0]));
                // After this flush scanList is empty, so the scan in onPostExecute gets nothing
                // from this path.
                scanList = new ArrayList<>();
            }
            else // selected files from archive
            {
                RarJni rj = new RarJni();
                cmdData.command = "D";

                cmdData.freeMem = SystemF.getFreeMem();
                rj.libDelete(cmdData);
            }
        }

        private void taskBenchmark()
        {
            new RarJni().libBenchmark(cmdData);
        }

        private void taskRepair()
        {
            RarJni rj = new RarJni();
            cmdData.command = "R";

            cmdData.freeMem = SystemF.getFreeMem();

            // Each selected file is repaired in turn as arcName with the "*" mask, stopping at the
            // first cancel check that sees a request.
            String[] files = cmdData.fileNames;
            cmdData.fileNames = new String[1];
            cmdData.fileNames[0] = "*";

            for (String fn : files)
            {
                if (isCancelled())
                    break;

                cmdData.arcName = fn;
                rj.libRepair(cmdData);
            }
        }

        private void taskRename()
        {
            RarJni rj = new RarJni();
            cmdData.command = "RN";

            rj.libRename(cmdData);
        }

        private void taskGetComment()
        {
            RarJni rj = new RarJni();
            // May stay null, in which case onPostExecute omits the "arccmt" extra.
            commentText = rj.libGetComment(cmdData);
        }

        private void taskList()
        {
            RarJni rj = new RarJni();
            retCode = 0;

            // Values from 0 to LIBARCOPEN_MAXERROR are open errors rather than handles; a bad
            // archive gives 5 with an error message when the name looks like an archive, and 6
            // otherwise.
            long arcHandle = rj.libArcOpen(cmdData);
            if (arcHandle >= 0 && arcHandle <= RarJni.LIBARCOPEN_MAXERROR)
            {
                retCode = 2; // open error

                if (arcHandle == RarJni.LIBARCOPEN_BADARC)
                {
                    retCode = PathF.isArcName(cmdData.arcName) ? 5 : 6;

                    if (retCode == 5)
                        api.addMessage(-1,
                                String.format(StrF.st(R.string.error_bad_archive),
                                              cmdData.arcName), true);
                }

                return;
            }

            boolean unknownUnpSize = false, unknownPacSize = false;
            ArrayList<ListItem> result = new ArrayList<>();
            RarJni.FMTGETITEM_CODE code = RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL;

            try
            {
                int counter = 0;
                while (true)
                {
                    if (isCancelled()) // user canceled
                    {
                        result.clear(); // cached listing will not be used
                        retCode = 4;

                        break;
                    }

                    ListItem loi = new ListItem();
                    int getItemCode = rj.libArcGetItem(cmdData, arcHandle, loi);

                    // The native int is mapped by ordinal, so the enum order must match the codes
                    // libArcGetItem returns.
                    code = RarJni.FMTGETITEM_CODE.values()[getItemCode];
                    if (code != RarJni.FMTGETITEM_CODE.FMTGETITEM_SUCCESS)
                        break;

                    loi.name = loi.name.replace('\\', '/');

                    if (loi.dir)
                        arcInfo.dirCount ++;
                    else
                    {
                        arcInfo.fileCount++;
                        // Entries with the unknown-size marker still add to the sums, but after
                        // the loop unpSize is replaced by the marker and packSize by the archive
                        // file length.
                        if (loi.size == 9223372034707292159L) // size is unknown
                            unknownUnpSize = true;

                        if (loi.packedSize == 9223372034707292159L)
                            unknownPacSize = true;

                        arcInfo.unpSize += loi.size;
                        arcInfo.packSize += loi.packedSize;
                    }

                    if (loi.encrypted)
                        arcInfo.encrypted = true;

                    // Keeps the largest dictionary size of all entries.
                    if (loi.dictSize > arcInfo.dictSize)
                        arcInfo.dictSize = loi.dictSize;

                    result.add(loi);

                    // Posts the running count for entries 0, 256, 512 and so on; the runnable
                    // checks hostActivity again because the fragment may be detached before it
                    // runs.
                    if (counter % 256 == 0 && hostActivity != null)
                    {
                        final int finalCounter = counter;
                        hostActivity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (hostActivity == null)
                                    return;
                                TextView pc = (TextView)hostActivity.findViewById(R.id.bckcmd_percent);
                                pc.setText(Integer.toString(finalCounter));
                            }
                        });
                    }
                    counter++;
                } // while (true) listin elements reading loop

                // A cancel reported by the native reader also yields retCode 4, like a user cancel
                // seen by the loop.
                if (code == RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL)
                    retCode = 4;

                if (code == RarJni.FMTGETITEM_CODE.FMTGETITEM_BROKEN)
                    api.addMessage(-1,
                            String.format(StrF.st(R.string.error_arc_broken),
                                          cmdData.arcName), true);

                if (code == RarJni.FMTGETITEM_CODE.FMTGETITEM_READERROR)
                    api.addMessage(-1,
                            String.format(StrF.st(R.string.error_file_read),
                                          cmdData.arcName), true);

                if (code == RarJni.FMTGETITEM_CODE.FMTGETITEM_UNEXPEOF)
                    api.addMessage(-1,
                                   StrF.st(R.string.error_unexp_eof), true);
            }
            catch (OutOfMemoryError loe)
            {
                // Out of memory drops the partial listing and sets retCode 1, but the archive is
                // still closed and its info filled in below.
                result.clear();
                System.gc(); // free memory after OOM
                retCode = 1;
            }

            if (unknownUnpSize)
                arcInfo.unpSize = 9223372034707292159L;

            if (unknownPacSize)
                arcInfo.packSize = new File(cmdData.arcName).length();

            RarJni.FmtArcInfo fmtai = new RarJni.FmtArcInfo();
            // Closing fills fmtai with the archive-level properties copied into arcInfo next.
            rj.libArcClose(cmdData, arcHandle, fmtai);

            arcInfo.arcFormat = cmdData.arcFormat;
            arcInfo.rar4 = cmdData.rar4;
            arcInfo.format = fmtai.arcType;
            arcInfo.algoName = fmtai.algoName;
            arcInfo.solid = fmtai.solid;
            arcInfo.volume = fmtai.volume;
            arcInfo.volumeNumber = fmtai.volumeNumber;
            arcInfo.sfxSize = fmtai.sfxSize;
            arcInfo.recoverySize = fmtai.recoverySize;
            arcInfo.encHeaders = fmtai.encHeaders;
            arcInfo.comment = fmtai.comment;
            arcInfo.hostOS = fmtai.hostOS;
            arcInfo.unpVer = fmtai.unpVer;

            // The listing is handed over through the App context rather than the intent; after a
            // cancel or an out-of-memory error it is empty.
            App.ctx().arcListResult = result;
        }

        @Override
        protected void onProgressUpdate(Integer... percent)
        {
            // Progress arriving while detached is dropped.
            if (hostActivity != null)
                hostActivity.onProgressUpdate(percent[0]);
        }

        @Override
        protected void onCancelled()
        {
            // A requested benchmark restart replaces the cancelled task with a new one and keeps
            // the host open.
            if (opType == 7 && benchRestart)
            {
                benchRestart = false;
                startTask();
            }
            else
            {
                // A cancelled run still scans queued paths and returns destPath if the folder
                // exists, with RESULT_CANCELED.
                ScanMedia.scanMedia(scanList.toArray(new String[0]));

                Intent data = new Intent();
                if (cmdData.destPath != null && new File(cmdData.destPath).exists())
                {
                    data.putExtra("destpath", cmdData.destPath);
                    data.putExtra("dispextr", cmdData.displayExtracted);
                }

                if (opType == 8 && scanList.size() > 0)
                    data.putExtra("fname", scanList.get(0));

                if (hostActivity != null)
                    hostActivity.setResult(Activity.RESULT_CANCELED, data);

                closeHost();
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Measured from the last startTask; runs longer than 10 seconds trigger the alarm.
            if (System.currentTimeMillis() - BackgroundFragment.this.startTime > 10000)
                SystemF.alarm(); // long operation, users likes to know it is completed

            ScanMedia.scanMedia(scanList.toArray(new String[0]));

            // Without a host activity no result is delivered.
            if (hostActivity == null) // activity removed...
                return;

            hostActivity.notifyComplete();

            // A test of at least one archive with no messages and no errors reports success
            // directly instead of returning a result intent.
            if (opType == 3 && msgList.isEmpty() && errCount == 0 &&
                api.totalArcProcessed > 0) // clear success without messages
            {
                hostActivity.reportTestSuccess(false);
                return;
            }

            Intent data = new Intent();
            // The archive name is returned only if that file still exists.
            if (cmdData.arcName != null // could be deleted
                && new File(cmdData.arcName).exists())
                data.putExtra("arcname", cmdData.arcName);

            if (cmdData.destPath != null // may be deleted
                && new File(cmdData.destPath).exists())
            {
                data.putExtra("destpath", cmdData.destPath);
                data.putExtra("dispextr", cmdData.displayExtracted);

                if (api.firstExtracted != null)
                    data.putExtra("gotoname", api.firstExtracted);
            }

            if (opType == 8 && scanList.size() > 0)
                data.putExtra("fname", scanList.get(0));

            if (opType == 5) // put archive format and info to intent as extra
            {
                data.putExtra("arcfmt", cmdData.arcFormat);
                data.putExtra("rar4", cmdData.rar4);
                data.putExtra("arcinfo", arcInfo);
            }

            if (opType == 10 && commentText != null)
                data.putExtra("arccmt", commentText);

            // retCode is added for every operation, including those that keep the default 7.
            data.putExtra("rarx", retCode);
            hostActivity.setResult(Activity.RESULT_OK, data);

            closeHost();
        }
    }
}
