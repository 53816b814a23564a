package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows either a folder (curDir) or one folder inside an archive (arcMode). In archive mode,
 * lastArcName holds the full archive path and arcDir holds the path inside it, with "" meaning the
 * archive root.
 */
public class FileListViewer extends FileListBase
{
  boolean processingExternalOpen;
  String lastArcName;        // Last archive file name we tried to open or list.
  ArrayList<ListItem> arcList;
  boolean autoSelected;      // True if selection was made automatically.
  String fixedSelection[]=null; // List of file masks passed by other applications.
  App app=App.ctx();

  OpenExternalFile openExternal;

  FileListViewer(MainActivity hostActivity,OpenExternalFile openExternal)
  {
    super(hostActivity,R.id.mainlist_list,true);
    curDir=SystemF.getSharedPref().getString("prefs_start_folder",Environment.getExternalStorageDirectory().getAbsolutePath());
    arcMode=false; 
    this.hostActivity=hostActivity;
    this.openExternal=openExternal;
    status=new Status(this);
  }

  public void saveState(Bundle bundle)
  {
    super.saveState(bundle);
    bundle.putString("arcDir",arcDir);
    bundle.putString("lastArcName",lastArcName);
    bundle.putBoolean("autoSelected",autoSelected);
    bundle.putSerializable("arcinfo",arcInfo);
    bundle.putStringArray("fixedSelection",fixedSelection);
    // The archive listing goes through App rather than the bundle. setState takes it back from
    // there.
    app.arcList=arcList;
  }
  
  
  public void setState(Bundle bundle)
  {
    super.setState(bundle);
    arcDir=bundle.getString("arcDir");
    lastArcName=bundle.getString("lastArcName");
    autoSelected=bundle.getBoolean("autoSelected");
    arcInfo=(InfoArchive.ArcInfo)bundle.getSerializable("arcinfo");
    fixedSelection=bundle.getStringArray("fixedSelection");

    arcList=app.arcList;
    // Cleared once taken, so a later restore cannot pick up a stale listing.
    app.arcList=null;
    
    // If we do not have the archive list saved in App,
    // we must reopen the archive from disk.
    if (arcMode && (arcList==null || fileList==null))
    {
      // Archive mode stays off until openArchiveComplete succeeds, so a failed reopen leaves the
      // folder view.
      arcMode=false;
      openArchive(lastArcName,arcDir);
    }
    else
    {
      setStatus(); // Need for screen rotation.
      displayFiles();
    }
  }

  void setStatus()
  {
    if (arcMode)
      status.setDir(lastArcName,"/"+arcDir);
    else
      status.setDir(null,curDir);
  }


  // Read the current folder and display file details.
  public void readFiles()
  {
    processingExternalOpen=false;
    arcMode=false;
    status.setDir(null,curDir);
    super.readFiles(null,false);
  }
  

  // Checks if all items in the list are selected.
  public boolean isAllSelected()
  {
    boolean all=true;
    for (ListItem item : fileList)
      if (!item.isDummy() && !item.selected)
      {
        all=false;
        break;
      }
    return all;
  }
  

  // Take selected items and return array of selected names.
  public String[] getSelected(boolean wildcards)
  {
    // If external app provided fixed selection, we return it
    // even if there are some matching files in current folder.
    if (fixedSelection!=null)
      return fixedSelection;

    int total=0;
    boolean plainList=true;
    for (ListItem item : fileList)
      if (!item.isDummy())
      {
        if (item.selected)
          total++;
        // A wildcard is allowed only when every real item is selected and none carries a "/"
        // prefix.
        if (!item.selected || !item.namePrefix.isEmpty())
          plainList=false;
      }

    // If plain file list is selected and there is more than one file
    // to process, we provide wildcard.
    if (plainList && wildcards && total>1)
    {
      String name=PathF.addEndSlash(arcMode ? arcDir:curDir)+"*";
      String retval[]={name};
      return retval;
    }
    
    // The array is sized by the same selected, non-dummy filter that the loop below uses, so every
    // slot gets filled.
    String result[]=new String[total];

    int cnt=0;
    for (ListItem item : fileList)
      if (item.selected && !item.isDummy())
      {
        // The "/" prefix keeps archive entries stored as /name apart from name.
        String name=item.namePrefix+PathF.addEndSlash(arcMode ? arcDir:curDir)+item.name;
        result[cnt++]=name;
      }

    return result;
  }
  

  // Return display list item if there is only single item selected,
  // null otherwise.
  public ListItem getSingleSelected()
  {
    ListItem result=null;
    int cnt=0;
    for (ListItem item : fileList)
      if (item.selected && !item.isDummy())
      {
        cnt++;
        result=item;
      }
    if (cnt!=1)
      result=null;

    return result;
  }

  
  // Is there at least one selected item in a list?
  public boolean isAnythingSelected()
  {
    for (ListItem item : fileList)
      if (item.selected && !item.isDummy())
        return true;
    return false;
  }


  // Select the item in a list if nothing is selected yet.
  public boolean selectSingle(int position)
  {
    if (position==AdapterView.INVALID_POSITION) // Activate the current position item.
    {
      position=listView.getSelectedItemPosition();
      if (position==AdapterView.INVALID_POSITION)
        return false;
    }

    // Select only if nothing else is selected.
    boolean selectable=!isAnythingSelected() && position<fileList.size();

    if (selectable)
    {
      ListItem item=fileList.get(position);
      if (item.isDummy()) // 'Select All' item.
        selectAll(true);
      else
      {
        item.selected=true;
        FileListAdapter adapter=(FileListAdapter)listView.getAdapter();
        adapter.notifyDataSetChanged();
      }
    }
    return selectable;
  }
  
  
  public int getSelectedCount()
  {
    int count=0;
    for (ListItem item : fileList)
      if (item.selected && !item.isDummy())
        count++;
    return count;
  }

  
  // Select or unselect all files.
  public void selectAll(boolean select)
  {
    for (ListItem item : fileList)
      if (!item.isDummy())
        item.selected=select;
    FileListAdapter adapter=(FileListAdapter)listView.getAdapter();
    adapter.notifyDataSetChanged();
  }


  // Set fixed selection for processing with external applications.
  public void setFixedSelection(String selection[])
  {
    fixedSelection=selection;
    // Above 30 names, nothing is highlighted, but getSelected still returns the full array.
    if (fixedSelection==null || fixedSelection.length>30) // Will not parse too many names.
      return;

    String names[]=new String[fixedSelection.length];
    for (int i=0;i<fixedSelection.length;i++)
      names[i]=PathF.pointToName(fixedSelection[i]);
    for (ListItem item : fileList)
      if (!item.isDummy())
        for (String n : names)
          if (item.name.equals(n))
            item.selected=true;
    FileListAdapter adapter=(FileListAdapter)listView.getAdapter();
    adapter.notifyDataSetChanged();

    // Focus the first selected item.
    if (names.length>0)
      goTo(names[0]);
  }
  
  
  public void selectArchives()
  {
    for (ListItem item : fileList)
      if (!item.isDummy() && !item.dir && PathF.isArcName(item.name))
        item.selected=true;
    FileListAdapter adapter=(FileListAdapter)listView.getAdapter();
    adapter.notifyDataSetChanged();    
  }
  
  
  void autoSelectAll(boolean selectArchives)
  {
    if (!isAnythingSelected())
    {
      if (selectArchives && !arcMode)
        selectArchives();
      else
        selectAll(true);
      autoSelected=true;
      status.setSelected();
    }
  }


  void autoUnselectAll()
  {
    if (autoSelected)
    {
      selectAll(false);
      autoSelected=false;
      setStatus();
    }
  }
  

  public void focusSelect(boolean toggle,boolean up)
  {
    int pos=listView.getSelectedItemPosition();
    if (pos==AdapterView.INVALID_POSITION)
      return;

    ListItem item=fileList.get(pos);
    // After marking, a simulated key press moves focus, so repeated calls mark successive items.
    item.selected=toggle?!item.selected:true;
    FileListAdapter adapter=(FileListAdapter)listView.getAdapter();
    adapter.notifyDataSetChanged();
    int keycode=up ? KeyEvent.KEYCODE_DPAD_UP:KeyEvent.KEYCODE_DPAD_DOWN;
    listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,keycode));
    listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,keycode));
  }
  
  
  // Return the name of the focused item, or all names if the first item is focused.
  public String[] getFocusSelected()
  {
    int pos=listView.getSelectedItemPosition();
    if (pos==AdapterView.INVALID_POSITION)
      return new String[0];

    ArrayList<String> selected=new ArrayList<String>();
    if (pos==0)
    {
      for (ListItem item : fileList)
        if (!item.isDummy())
          selected.add(item.namePrefix+PathF.addEndSlash(arcMode ? arcDir:curDir)+item.name);
    }
    else
    {
      ListItem item=fileList.get(pos);
      if (!item.isDummy())
        selected.add(item.namePrefix+PathF.addEndSlash(arcMode ? arcDir:curDir)+item.name);
    }
    return selected.toArray(new String[0]);
  }


  public void changeDir(String curItem)
  {
    // History is recorded before the location changes, so Back returns to the place being left.
    historyAdd();
    String prevName=null;
    if (arcMode)
    {
      // A full path while inside an archive leaves the archive for that folder.
      if (PathF.isFullPath(curItem))
      {
        curDir=super.changeDir(curDir,curItem);
        prevName=lastArcName;
        arcMode=false;
      }
      else
      {
        // Up from archive root.
        if (arcDir.isEmpty() && curItem.equals(".."))
        {
          prevName=lastArcName;
          arcMode=false;
        }
        else
        {
          prevName=arcDir;
          arcDir=super.changeDir(arcDir,curItem);
          // The archive root is kept as "" rather than "/", so arcDir.isEmpty() and the "/"+arcDir
          // status text keep working.
          if (arcDir.equals("/"))
            arcDir="";
        }    
      }
    }
    else
    {
      prevName=curDir;
      curDir=super.changeDir(curDir,curItem);
    }

    if (arcMode)
      displayArcFiles();
    else
      readFiles();
    // Focuses the folder or archive that was just left.
    if (prevName!=null)
      goTo(prevName);
  }

  
  public void openArchive(String arcname,String arcpath)
  {
    // Do not add to history if no folder was read yet.
    if (lastFileReadTime!=0)
      historyAdd();

    // For a full path, curDir moves to the archive's folder, so leaving the archive lands there. A
    // bare name is resolved against curDir.
    if (PathF.isFullPath(arcname))
      curDir=PathF.removeNameFromPath(arcname);
    else
      arcname=PathF.addEndSlash(curDir)+arcname;

    RarJni.LibCmdData cmd=new RarJni.LibCmdData();
    cmd.arcName=arcname;

    Intent intent=new Intent(hostActivity,BackgroundCommand.class);
    intent.putExtra("cmdoptype",5); // Open archive as viewer.
    intent.putExtra("cmddata",cmd);
    // Opening runs asynchronously, and the result arrives in openArchiveComplete. lastArcName and
    // arcDir are set now so the completion and history use them. arcMode is not changed here.
    hostActivity.startActivityForResult(intent,8); 

    lastArcName=arcname;
    arcDir=arcpath;
  }

  
  public void openArchiveComplete(Intent intent)
  {
    // A missing exit code reads as 7 and is handled as a failure.
    int exitCode=intent.getIntExtra("rarx",7);
    if (exitCode==1) // Out of memory.
    {
      Toast.makeText(hostActivity,R.string.error_out_of_memory,Toast.LENGTH_SHORT).show();
      return;
    }
    // Success needs both exit code 0 and a listing left in App. Code 0 without a listing is
    // reported as an interrupt.
    if (exitCode==0 && app.arcListResult!=null)
    {
      // Stop watching folder changes while in archive.
      stopFileWatching();

      arcMode=true;
      arcInfo=(InfoArchive.ArcInfo)intent.getSerializableExtra("arcinfo");

      arcList=app.arcListResult;
      // Cleared so the result is consumed only once.
      app.arcListResult=null;
      displayArcFiles();
    }
    else
    {
      if (exitCode==0 && app.arcListResult==null)
      {
        String title=StrF.st(R.string.error_title);
        String text=StrF.st(R.string.error_system_interrupt);
        MessageBox.show(hostActivity,MessageBox.MB_OK,title,text,43);
      }
      if (exitCode==6) // Not an archive.
      {
        // The message is shown only when opening from outside. In either case the file is then
        // passed to an external open.
        if (processingExternalOpen)
        {
          String title=StrF.st(R.string.error_title);
          String text=String.format(StrF.st(R.string.error_not_archive),lastArcName);
          MessageBox.show(hostActivity,MessageBox.MB_OK,title,text,43);
        }
        openExternal.openUnarchived(lastArcName);
      }
      // The folder is reread only if none was read yet or the App file list is gone. Otherwise the
      // current view stays.
      if (lastFileReadTime==0 || app.fileList==null)
        readFiles();
    }
  }


  // Use it only with non null arcList.
  private void displayArcFiles()
  {
    status.setDir(lastArcName,"/"+arcDir);
    try
    {
      if (fileList==null) // After onPause set it to null, we must allocate it again.
        fileList=new ArrayList<ListItem>();

      fileList.clear();

      // Some archives can contain both /name and name versions of the same
      // folder. Loop below detects and avoids such duplicates.
      int firstFileIdx=arcDir.length();
      // arcList holds full entry paths. Only direct children of arcDir are shown, and deeper
      // entries collapse into their first folder name. With arcDir "a", "a/b/c.txt" becomes folder
      // "b" and "/a/d.txt" becomes file "d.txt" with prefix "/".
      nextFile: for (ListItem item : arcList)
      {
        // Work on a copy, because arcList entries are reused when other folders are shown.
        item=new ListItem(item);
        int startIdx=0;
        if (item.name.startsWith("/"))
        {
          item.namePrefix="/";
          startIdx=1;          // Exclude leading slash.
        }
        else
          item.namePrefix="";
        
        int nameLen=item.name.length();

        // Enough to compare only up to this length, actual top dir length can be less.
        int possibleTopLen=Math.min(firstFileIdx,nameLen-startIdx);
        // The comparison is case-sensitive. With arcDir "docs", "doc" matches 3 chars but fails
        // the length check below, and "docsx/y" fails the '/' check.
        boolean notTopDir=!arcDir.regionMatches(false,0,item.name,startIdx,possibleTopLen);
        if (notTopDir)
          continue;

        if (possibleTopLen>0) // Zero possible top length means empty arcDir, we do not need to compare '/' here.
        {
          startIdx+=possibleTopLen;
          if (startIdx>=nameLen || item.name.charAt(startIdx)!='/')
            continue;
          startIdx++; // Exclude '/' as name separator.
        }

        // Get the name part after direct parent dir for current dir.
        int slashPos=item.name.indexOf('/',startIdx);
        if (slashPos!=-1)
        {
          item.name=item.name.substring(startIdx,slashPos);
          item.dir=true;
          // A folder made up from a deeper path has no sizes of its own.
          item.size=0;
          item.packedSize=0;
        }
        else
          item.name=item.name.substring(startIdx,nameLen);

        if (item.name.isEmpty()) // Can happen for top dir entry named 'blabla/' or 'blabla//'.
          continue;
        if (item.dir) // Avoid duplicates.
        {
          boolean duplicate=false;
          // Only folders are compared, so a file and a folder with the same name are both kept.
          for (int i=0;i<fileList.size();i++)
          {
            ListItem fileListItem=fileList.get(i);
            if (fileListItem.dir && fileListItem.name.equals(item.name))
            {
              duplicate=true;
              break;
            }
          }
          if (!duplicate)
            fileList.add(item);
          continue nextFile;
        }

        fileList.add(item);
      }

      // The up item is added even at the archive root. changeDir treats ".." there as leaving the
      // archive.
      addUpDir();
    }
    catch (OutOfMemoryError e)
    {
      // On running out of memory, both lists are dropped and the folder view is shown instead.
      // displaySorted still runs afterwards.
      arcList.clear();
      fileList.clear();
      System.gc();
      Toast.makeText(hostActivity,R.string.error_out_of_memory,Toast.LENGTH_SHORT).show();
      arcMode=false;
      readFiles();
    }

    displaySorted();
  }
  
  
  public String getDir()
  {
    return curDir;
  }

  public String getArcDir()
  {
    return arcMode ? arcDir:"";
  }


  protected void dirContentsChanged()
  {
    update(true,true);
  }

  
  // If checkArchive is true, we do not update while an archive is open.
  public void update(boolean checkArchive,boolean pos)
  {
    if (arcMode && checkArchive)
      return;
    preservePosition=pos;

    // historyLock stops the refresh from adding history entries.
    historyLock=true;
    // The archive is reopened only if its file still exists. Otherwise the refresh falls back to
    // the folder.
    if (arcMode && new File(lastArcName).exists())
      openArchive(lastArcName,arcDir);
    else
    {
      readFiles();
    }
    historyLock=false;
  }
  
  public String getArcName()
  {
    return arcMode ? lastArcName:"";
  }

  
  protected void processClick(ListItem item)
  {
    if (item.dir)
      changeDir(item.name);
    else
      if (arcMode)
        openExternal.openArchived(lastArcName,item.namePrefix+PathF.addEndSlash(arcDir)+item.name);
      else
        if (item.name.endsWith(".rev")) // Asking reconstruction with one click.
        {
          selectAll(false);
          item.selected=true;
          autoSelected=true;
          CmdRepair.askRepair(hostActivity,this);
        }
        else
          if (!openExternal.openAsFile(PathF.addEndSlash(curDir)+item.name))
            openArchive(item.name,"");
  }
  
  
  protected void processLongClick(View itemView,int itemPos)
  {
    ContextMenu menu=new ContextMenu(hostActivity,this);
    menu.processLongClick(itemView,itemPos);
  }


  public boolean historyBack()
  {
    // Stale entries are dropped one by one until one exists or the history is empty.
    while (true)
    {
      String tos=historyGet();
      if (tos==null)
        return false;

      // An entry is either a folder, or an archive path plus separator plus arcDir. split() takes
      // a regex, hence the escape. The inner path is used only when there are exactly two parts.
      String parts[]=tos.split("\\"+HISTORY_SEPARATOR);
      if (parts.length<1)
        return false;

      // If stored folder or archive no longer exists, we simply
      // dismiss this item and try again. 
      File f=new File(parts[0]);
      if (f.exists())
      {
        // Prevents navigating back from adding new history entries.
        historyLock=true;
        if (f.isDirectory())
        {
          boolean prevArcMode=arcMode;
          changeDir(parts[0]);
          if (prevArcMode && !arcMode)
            addArchiveToHistory(lastArcName); // changeDir() adds 'directory', not 'archive'.
        }
        else
        {
          String arcPath=parts.length==2 ? parts[1]:"";
          if (arcMode) // We are already in archive, navigate instead of opening it again.
          {
            String prevArcPath=arcDir;
            arcDir=arcPath;
            displayArcFiles();
            goTo(prevArcPath);
          }
          else
            openArchive(parts[0],arcPath);
        }
        historyLock=false;
        break;
      }
    }
    return true;
  }
  
  
  // Adds current directory or archive path to path history.
  public void historyAdd()
  {
    if (historyLock)
      return;
    // Format read back by historyBack: archive path, separator, then the path inside the archive.
    if (arcMode)
      super.historyAdd(lastArcName+HISTORY_SEPARATOR+arcDir);
    else
      super.historyAdd(curDir);
  }
}
