/*
 * Provides the shared browsing logic for an Android file list: it reads a folder into ListItem
 * entries, sorts them and binds them to a ListView through a FileListAdapter, while subclasses
 * supply reading, click handling and directory changes. A FileObserver watches the shown folder
 * and, on the UI thread, calls dirContentsChanged, delaying that call when the last read was under
 * five seconds ago. Pause and resume hooks stop watching, record the pause time and reread after a
 * long enough absence. A history capped at 100 entries and a preference-backed list of opened
 * archives are kept, and navigation drawer events are sent to refresh, up, favorites and history
 * actions.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

abstract public class FileListBase
{
    /**
     * Marks where the archive name ends inside a history entry; historyAdd records the text before
     * it as an opened archive.
     */
    public static String HISTORY_SEPARATOR="|";

    AppCompatActivity hostActivity;

    Status status;
    ArrayList<ListItem> fileList;

    /**
     * When true, the automatic reads in setState and activityResumed are skipped and update
     * returns at once.
     */
    boolean arcMode;

    /**
     * Zero means no pause since setState ran, which keeps activityResumed from doing its
     * time-based reread.
     */
    long pausedTime;
    /**
     * Forces a reread on the next resume whatever the elapsed time; activityResumed clears it once
     * used.
     */
    public boolean updateOnResume;
    /**
     * Set after each successful folder read and used by both the resume check and the observer's
     * five-second throttle.
     */
    long lastFileReadTime;

    String curDir; // Currently displayed dir for file mode or currently displayed card path in archive mode.
    String arcDir; // Current directory in archive mode.

    InfoArchive.ArcInfo arcInfo;

    boolean checkedList; // For browse dialog.

    boolean historyLock;

    ListView listView;

    /**
     * Runs on the UI thread after the observer reports a change, possibly postponed by up to five
     * seconds.
     */
    protected abstract void dirContentsChanged();
    private FileObserver fileObserver;
    private String lastObservedDir;
    /**
     * Posts the postponed refresh; activityPaused clears its queue so no refresh runs while
     * paused.
     */
    private Handler fileObserverHandler=new Handler();

    /**
     * The ListView is looked up in the host's current layout, so the host must have set its
     * content view before this runs.
     */
    FileListBase(AppCompatActivity mainActivity,int viewId,boolean checkedList)
    {
        hostActivity=mainActivity;
        this.checkedList=checkedList;
        listView = (ListView) hostActivity.findViewById(viewId);
        listView.setFastScrollEnabled(true);
    }

    /**
     * Keeps the scroll position for a single displayFiles call, which then resets it to false.
     */
    boolean preservePosition;

    protected abstract void readFiles();

    /**
     * The list itself is not put in the bundle but parked on the App context object, so setState
     * gets back the same list instance while the process lives.
     */
    protected void saveState(Bundle state)
    {
        state.putStringArrayList("history",history);
        state.putBoolean("historyLock",historyLock);
        state.putBoolean("arcMode",arcMode);
        state.putString("CurDir",curDir);
        App.ctx().fileList=fileList;
    }

    protected void setState(Bundle state)
    {
        history = state.getStringArrayList("history");
        historyLock = state.getBoolean("historyLock");
        arcMode = state.getBoolean("arcMode");
        curDir = state.getString("CurDir");
        fileList=App.ctx().fileList;
        // Clearing the pause time stops the first resume after a restore from rereading on elapsed
        // time alone.
        pausedTime=0;

	    // A null list here means the parked list was lost, so the folder is read again in file
	    // mode.
	    if (!arcMode && fileList==null)
		    readFiles();
    }

	void activityPaused()
	{
		stopFileWatching();
		fileObserverHandler.removeCallbacksAndMessages(null);
		pausedTime=System.currentTimeMillis();
	}

	void activityResumed()
	{
		if (!arcMode && fileList==null)
		{
			String action = hostActivity.getIntent().getAction();
			if (action!=null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_VIEW)))
				fileList=new ArrayList<ListItem>(); // Still need to init it so here we assume that intent of this type is always 'Open with'. It will be reinit. later.
			else
				readFiles();
		}

		// Here we try to detect if user went away from the program for long enough to make it possible
		// that something changed in file system. We also block automatic refresh in case there are 
		// currently selected files.

		long curTime=System.currentTimeMillis();
		// Because && binds tighter than ||, the reread happens when updateOnResume is set, or when
		// both the pause and the last read are over 5000 ms old and nothing is selected; for
		// example, a pause at 0 ms, a read at -1000 ms and a resume at 7000 ms give gaps of 7000
		// and 8000 ms and cause a reread.
		if (pausedTime!=0 && !arcMode && (updateOnResume || (curTime-pausedTime)>5*1000 && (curTime-lastFileReadTime)>5*1000 && !isAnythingSelected()))
		{
			preservePosition=true;
			updateOnResume=false;
			readFiles(); // Maybe FileObserver works only while application is running, so let's reread contents to be sure it is up to date.
		}

		// Either builds a new observer for the current folder or restarts the existing one stopped
		// in activityPaused.
		createFileObserver();
	}

	/**
	 * The base returns false; overrides that return true block both the resume reread and
	 * observer-driven refreshes.
	 */
	boolean isAnythingSelected()
    {
        return false;
    }

    /**
     * Refills the same list object in place, so an adapter already holding it sees the new
     * contents. Directories pass the masks untouched, a null mask array keeps all files, and masks
     * are case-sensitive suffixes: ".rar" keeps "a.rar" but drops "a.RAR". Hidden names starting
     * with a dot are shown unless the preference, true by default, is turned off.
     */
    public void readFiles(String []includeMasks,boolean dirsOnly)
    {
        boolean showHidden=SystemF.getSharedPref().getBoolean("prefs_hidden_files", true);
        try {
            if (fileList==null) fileList=new ArrayList<ListItem>();
            fileList.clear();
            // listFiles returns null when the path cannot be listed, and then the list holds only
            // the ".." entry.
            File dirFiles[] = new File(curDir).listFiles();
            if(dirFiles!=null) {
                outer:
                for (File file : dirFiles) {
                    ListItem li = new ListItem();
                    li.name = file.getName();
                    li.namePrefix = "";
                    li.dir = file.isDirectory();
                    if(!showHidden && li.name.startsWith(".")) continue;
                    if(dirsOnly && !li.dir) continue;
                    if(!dirsOnly && !li.dir && includeMasks!=null) {
                        boolean match=false;
                        for(String mask : includeMasks) {
                            if (li.name.endsWith(mask)) {
                                match=true;
                                break;
                            }
                        }
                        if(!match) continue outer;
                    }
                    // Directories get size 0.
                    li.size = (li.dir ? 0 : file.length());
                    li.mtime = file.lastModified();
                    fileList.add(li);
                }
            }
            // The ".." entry is added after the loop; its final place is decided by the sort in
            // displaySorted.
            addUpDir();
            lastFileReadTime = System.currentTimeMillis();
        } catch(OutOfMemoryError oom) {
            // On running out of memory the list is emptied and the method returns before display
            // and before the observer is set up.
            fileList.clear();
            System.gc();
            Toast.makeText(hostActivity, R.string.error_out_of_memory, Toast.LENGTH_SHORT).show();
            return;
        }
        displaySorted();
        createFileObserver();
    }

    void displaySorted()
    {
        Collections.sort(fileList,new ListItem.SortFiles());
        displayFiles();
    }

	private void createFileObserver()
	{
        // A new observer is built only when none exists or the shown folder changed; otherwise the
        // current one is restarted below.
        if(fileObserver==null || (lastObservedDir==null || !lastObservedDir.equals(curDir))) {
            lastObservedDir=curDir;
            stopFileWatching(); // The previous folder is no longer shown.
            fileObserver=new FileObserver(curDir,FileObserver.MODIFY|FileObserver.MOVED_FROM|FileObserver.MOVED_TO|
                                                  FileObserver.CREATE|FileObserver.DELETE|FileObserver.DELETE_SELF) {
                @Override
                public void onEvent(int event, String path) {
                    // React only to modify, move, create and delete events.
                    if((event & (MODIFY|MOVED_FROM|MOVED_TO|CREATE|DELETE|DELETE_SELF))==0) return;

                    // onEvent is called on a background thread, so the list checks and refresh are
                    // moved onto the UI thread.
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fileList==null || isAnythingSelected())
                                return;

                            // Throttles refreshes: if the last read was 2000 ms ago, watching
                            // stops and dirContentsChanged is posted 3000 ms later; at 5000 ms or
                            // more, or a non-positive gap, it runs at once. Watching stays stopped
                            // until createFileObserver runs again.
                            long postponeTime=System.currentTimeMillis()-lastFileReadTime;
                            if(postponeTime<5*1000 && postponeTime>0) {
                                fileObserver.stopWatching();
                                // Avoid ANRs caused by applications modifying file system too often.
                                fileObserverHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dirContentsChanged();
                                    }
                                },5*1000-postponeTime);
                            } else
                                dirContentsChanged();
                        }
                    });
                }
            };
        }
        fileObserver.startWatching();
	}

	public void stopFileWatching()
	{
		if(fileObserver!=null)
			fileObserver.stopWatching();
	}
	
    /**
     * curDir must be non-null; at "/" the entry is flagged as the root's up entry.
     */
    protected void addUpDir()
    {
        ListItem li = new ListItem();
        li.name = "..";
        li.dir = true;
        li.size = 0;
        li.mtime = 0;
        li.selected = false;
        if (curDir.equals("/"))
            li.flags |= ListItem.FLAGS_ROOT_UPDIR;
        fileList.add(li);
    }

    /**
     * Reuses the adapter only when it wraps this exact list object; otherwise a new adapter is
     * made with the checked or browse layouts chosen by checkedList. Both click listeners are set
     * again on every call.
     */
    protected void displayFiles()
    {
        FileListAdapter fla = (FileListAdapter) listView.getAdapter();
        if(fla!=null && fla.getObjects()==fileList)
        {
            // Archive mode passes the archive info and no folder, file mode the folder and no
            // archive info.
            fla.setCurDir(arcMode?null:curDir,arcMode?arcInfo:null);
            fla.notifyDataSetChanged();
            // Without preservePosition a refresh scrolls back to the first item.
            if(!preservePosition)
                listView.setSelectionFromTop(0,0);
        }
        else
        {
            if(checkedList)
            {
                fla=new FileListAdapter (
                        hostActivity, this, status, R.layout.filelist_checked, R.layout.filelist_checked_top,fileList, true);
            }
            else
            {
                fla=new FileListAdapter (
                        hostActivity, this, status, R.layout.filelist_browse, R.layout.filelist_browse_top,fileList, false);
            }
            fla.setCurDir(arcMode?null:curDir,arcMode?arcInfo:null);
            listView.setAdapter (fla);
        }
        preservePosition=false;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ListItem li = (ListItem) listView.getItemAtPosition(position);
                processClick(li);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                processLongClick(v, position);
                return true;
            }
        });
    }

    protected abstract void processClick(ListItem li);

    protected abstract void processLongClick(View v,int position);

    /**
     * Returns the target path without changing state. For "..", "/sdcard/Download" gives
     * "/sdcard"; "/" stays "/" with a message; "/sdcard" has its slash at index 0 and gives "/" if
     * in archive mode or the root lists entries, else the external storage path. A relative name
     * such as "docs" under "/sdcard" is joined to the current path; an empty name or a full path
     * is returned as given.
     */
    public String changeDir(String curdir, String newdir)
    {
        if(newdir.equals("..")) {
            int lastd = curdir.lastIndexOf('/');
            if (lastd > 0)
                newdir = curdir.substring(0, lastd);
            else if (curdir.equals("/")) {
                newdir = "/";
                Toast.makeText(hostActivity, R.string.already_root, Toast.LENGTH_SHORT).show();
            } else // We are navigating from /something up to /, but it seems it is empty, so archive is in fact somewhere below.
            {
                File rootFiles[] = new File("/").listFiles();
                if (arcMode || (rootFiles != null && rootFiles.length > 0))
                    newdir = "/";
                else
                    newdir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            if(!PathF.isFullPath(newdir) && !newdir.isEmpty()) {
                newdir = PathF.addEndSlash(curdir)+PathF.pointToName(newdir);
            }
        }
        return newdir;
    }

    /**
     * These defaults return empty names and do nothing; archive-aware subclasses override them for
     * navigationEvent and the history open.
     */
    public String getArcName() {
        return "";
    }
    public String getArcDir() {
        return "";
    }
    public void openArchive(String arcname,String arcdir) {
    }

	/**
	 * Maps an adapter position to its visible row view, taking header views into account, or gives
	 * null when that row is scrolled off screen.
	 */
	private View getItemView(int pos)
	{
		int first=listView.getFirstVisiblePosition()-listView.getHeaderViewsCount();
		int idx=pos-first;
		if (idx>=0 && idx<listView.getChildCount())
			return listView.getChildAt(idx);
		else
			return null;
	}

    /**
     * Ignores full paths outside curDir in file mode, and paths with a slash outside arcDir in
     * archive mode; otherwise only the last name is matched exactly against the list.
     */
    public void goTo(String fileOrDirName)
    {
        if(!arcMode && PathF.isFullPath(fileOrDirName) && !PathF.isParent(curDir, fileOrDirName))
            return;

        if(arcMode && fileOrDirName.indexOf('/')!=-1 && !PathF.isParent(arcDir, fileOrDirName))
            return;

        fileOrDirName=PathF.pointToName(fileOrDirName);
        for(int i=0; i<fileList.size(); i++) {
            if(fileList.get(i).name.equals(fileOrDirName)) {
				View v = listView.getChildAt(0);
				// Estimates rows per screen as list height over the first row's height, or 0 when
				// there is no row or it has zero height.
				int items = v!=null ? (v.getHeight()!=0 ? listView.getHeight()/v.getHeight() : 0) : 0;
				// Puts the match near the middle: with i=20 and 9 rows the top is 20-4+0=16, with
				// 10 rows 20-5+1=16, and with i=2 and 9 rows the negative result is clamped to 0.
				int centerPosition = Math.max(0,Math.min(i-items/2+(items+1)%2,i));
				listView.setSelectionFromTop(centerPosition, 0);
				final int selPos=i;
				// Posting delays the flash until the list has laid out at the new selection, so
				// getItemView can find the row.
				listView.post(new Runnable() {
					public void run() {
						View v=getItemView(selPos);
						if (v!=null)
							v.startAnimation(AnimationUtils.loadAnimation(hostActivity,R.anim.listitem_flash));
					}
				});
            	// Only the first matching entry is scrolled to and flashed.
            	break;
            }
        }
    }

    public abstract void historyAdd();

    /**
     * Oldest entries come first and the newest last, which is what historyGet pops.
     */
    private ArrayList<String> history=new ArrayList<String>();

    /**
     * An entry already present is moved to the end instead of being duplicated, and once the list
     * passes 100 entries the oldest is dropped.
     */
    protected void historyAdd(String entry)
    {
        // Remove duplicates.
        Iterator<String> i=history.iterator();
        while(i.hasNext())
            if(i.next().equals(entry))
                i.remove();

        history.add(entry);
        if(history.size()>100)
            history.remove(0);

        // Record opened archive in global archive list too.
        int pipPos=entry.indexOf(HISTORY_SEPARATOR);
        if(pipPos!=-1)
            addArchiveToHistory(entry.substring(0,pipPos));
    }

    void addArchiveToHistory(String name)
    {
        // The global archive list is only updated while the preference, true by default, is on.
        if (SystemF.getSharedPref().getBoolean("prefs_archistory", true))
            SystemF.prefStringsAppend("ArcHistory",name,8);
    }

    /**
     * Pops the newest entry, or returns null when the history is empty.
     */
    String historyGet()
    {
        if(history.isEmpty())
            return null;
        return history.remove(history.size()-1);
    }

    /**
     * historyLock stays true only while the folder is reread with no masks and directories plus
     * files.
     */
    public void update(boolean updatePassword,boolean preservePosition)
    {
        if(arcMode)
            return;
        this.preservePosition=preservePosition;
        historyLock=true;
        readFiles(null,false);
        historyLock=false;
    }

    protected abstract void changeDir(String newdir);

    /**
     * Sends toolbar, command, favorites and history events from the navigation drawer to their
     * actions.
     */
    public void navigationEvent(int eventType, int item, String txt)
    {
        if(eventType==NavDrawer.GROUP_TOOLBAR)
        {
            switch(item)
            {
                case R.id.navpanel_refresh:
                    update(false,true);
                    break;
                case R.id.navpanel_updir:
                    changeDir("..");
                    break;
                case R.id.navpanel_up_multiple:
                {
                    Intent intent = new Intent(hostActivity, UpMultiple.class);
                    if (arcMode) {
                        intent.putExtra("arcname", getArcName());
                        intent.putExtra("arcdir", getArcDir());
                    }
                    intent.putExtra("foldername", curDir);
                    hostActivity.startActivityForResult(intent, 30);
                }
                break;
            }
        }
        else if(eventType==NavDrawer.GROUP_COMMANDS)
        {
            switch(item)
            {
                case NavDrawer.COMMAND_FAV_ADD:
                    Intent fav=new Intent(hostActivity,FavoritesAdd.class);
                    fav.putExtra("favname", curDir.equals("/") ? StrF.st(R.string.root_folder) : PathF.pointToName(curDir));
                    fav.putExtra("favloc", curDir);
                    fav.putExtra("favreplace",false);
                    hostActivity.startActivity(fav);
                    break;
                case NavDrawer.COMMAND_FAV_ORGANIZE:
                    hostActivity.startActivity(new Intent(hostActivity,FavoritesOrganize.class));
                    break;
            }
        }
        else if(eventType==NavDrawer.GROUP_FAVORITES)
        {
            // historyAdd runs before curDir is replaced, and nothing changes when no location is
            // found.
            String name = FavoritesAdd.getLocation(hostActivity, item);
            if(name != null)
            {
                historyAdd();
                curDir = name;
                readFiles();
            }
        }
        else if(eventType==NavDrawer.GROUP_HISTORY)
        {
            SharedPreferences prefs=SystemF.getSharedPref();
            ArrayList<String> names = SystemF.prefStringsRead(prefs,"ArcHistory");
            // Indexes beyond the stored archive list are ignored; a missing file is reported and
            // its entry removed from the saved list.
            if(item < names.size()) {
                String name = names.get(item);
                if(!(new File(name).exists())) {
                    String msg=String.format(StrF.st(R.string.error_file_find),name);
                    MessageBox.show(hostActivity,MessageBox.MB_OK,StrF.st(R.string.error_title),msg,43);
                    names.remove(item);
                    SharedPreferences.Editor editor=prefs.edit();
                    SystemF.prefStringsSave(editor,"ArcHistory",names);
                    editor.apply();
                } else {
                    // A viewer opens the archive itself; other lists show its folder and flash the
                    // archive with goTo.
                    if(this instanceof FileListViewer) {
                        openArchive(name,"");
                    } else {
                        curDir = PathF.removeNameFromPath(name);
                        readFiles();
                        goTo(name);
                    }
                }
            }
        }
    }

}
