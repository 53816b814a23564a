/*
 * Builds and runs the long-press popup menu for a file list, showing or enabling actions depending
 * on whether the list is browsing a folder or inside an archive, what the clipboard holds, and
 * whether one archive is selected. processLongClick selects the pressed item, works out extraction
 * destinations and menu titles, then attaches a click listener that dispatches to copy, paste,
 * extract, add, rename, delete or new-folder helpers. The restoreCurrent flag is shared by the
 * menu setup, the click handler and the dismiss listener. doCopy and doPaste are static so they
 * can be called without a menu instance.
 */
package com.ralnevex.rar;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;

public class ContextMenu {
  FileListViewer listViewer;
  AppCompatActivity hostActivity;
  /**
   * Holds the result of selectSingle for the current popup. Actions that continue in another
   * dialog copy it into autoSelected and clear it; if it is still true on dismiss, the whole
   * selection is cleared.
   */
  private boolean restoreCurrent;

  ContextMenu(AppCompatActivity ha,FileListViewer lw) {
    hostActivity = ha;
    listViewer = lw;
  }

  void processLongClick(View anchor, int position) {
    final PopupMenu pm = new PopupMenu(hostActivity, anchor);
    MenuInflater inflater= pm.getMenuInflater();
    inflater.inflate(R.menu.context_main, pm.getMenu());

    Menu menu=pm.getMenu();
    // Made visible below if selection contains only one file.
    menu.findItem(R.id.menu_mainctx_rename).setVisible(false);

    Clipboard clipboard=Clipboard.getInstance();
    // In non-archive mode we can paste files from archive clipboard to folder and vice versa.
    if (clipboard.isEmpty() || (listViewer.arcMode && clipboard.isArcSource()))
      menu.findItem(R.id.menu_mainctx_paste).setEnabled(false);

    if (listViewer.arcMode) {
      menu.findItem(R.id.menu_mainctx_new_folder).setVisible(false);
      menu.findItem(R.id.menu_mainctx_cut).setVisible(false);
    }

    // Must run before the selection checks below so the pressed item counts as selected.
    restoreCurrent = listViewer.selectSingle(position);

    boolean singleArchive=false;
    String singleFileName = null;
    // Inside an archive, the open archive is the extraction source even when nothing is selected.
    if (listViewer.arcMode) {
      singleFileName = listViewer.getArcName();
    }
    if (listViewer.getSelectedCount() == 1) {
      String selected[] = listViewer.getSelected(false);
      if (selected.length == 1) {
        // Rename is offered outside archives, or inside only when arcFormat is 0 or 1.
        if (!listViewer.arcMode || listViewer.arcInfo.arcFormat==0 ||
                listViewer.arcInfo.arcFormat==1)
          menu.findItem(R.id.menu_mainctx_rename).setVisible(true);
        if (!listViewer.arcMode) {
          // A name accepted by isArcName becomes the extraction source directly, leaving Open
          // archive hidden. Any other file is probed with isArchive, which can show Open archive
          // but leaves singleFileName null, so the extract items stay hidden.
          if (PathF.isArcName(selected[0])) {
            singleFileName = selected[0];
          } else {
            singleArchive = isArchive(selected[0]);
          }
        }
      }
    }
    menu.findItem(R.id.menu_mainctx_open_archive).setVisible(singleArchive);

    CmdExtract.DestPathInfo extrHere=null,extrFolder=null;
    String extrHereDir=null,extrDir=null;

    if (singleFileName == null) { // No archive selected or opened.
      menu.findItem(R.id.menu_mainctx_extr_folder).setVisible(false);
      menu.findItem(R.id.menu_mainctx_extr_here).setVisible(false);
      menu.findItem(R.id.menu_mainctx_extr_options).setVisible(false);

      String title=String.format(StrF.st(R.string.menu_mainctx_add_archive),getProposedArcName());
      menu.findItem(R.id.menu_mainctx_add_archive).setTitle(title);
    } else {
      menu.findItem(R.id.menu_mainctx_add_archive).setVisible(false);
      menu.findItem(R.id.menu_mainctx_add_options).setVisible(false);

      // The two calls differ only in the final flag, giving the 'extract to folder' and 'extract
      // here' destinations.
      extrFolder = CmdExtract.proposeDestPath(hostActivity, singleFileName, null, false, true);
      extrHere =   CmdExtract.proposeDestPath(hostActivity, singleFileName, null, false, false);

      // Name shown in 'Extract to' string.
      String destName=PathF.pointToName(extrFolder.path);
      // Adds ending '/' to indicate it is folder.
      destName=PathF.addEndSlash(destName);

      // With a default path, the 'extract here' item is retitled from that path, truncated by
      // StrF.truncate with 5, and uses the same format string as the folder item.
      if (extrFolder.defPath != null) {
        // Shortened default path is shown in 'Extract here' title and prepended to folder name.
        String defAbbr = StrF.truncate(PathF.addEndSlash(extrFolder.defPath), 5);
        String dpTitle = String.format(StrF.st(R.string.menu_mainctx_extr_folder), defAbbr);
        menu.findItem(R.id.menu_mainctx_extr_here).setTitle(dpTitle);

        // Now we prepend defAbbr to destName
        destName = defAbbr + destName;
      }
      String folderTitle=String.format(StrF.st(R.string.menu_mainctx_extr_folder),destName);
      menu.findItem(R.id.menu_mainctx_extr_folder).setTitle(folderTitle);
    }

    // Both stay null when no archive is involved; the extract items are hidden in that case.
    extrDir = extrFolder == null ? null : extrFolder.path;
    extrHereDir = extrHere == null ? null : extrHere.path;

    // Copied into finals so the anonymous listener can capture them.
    final String extrDirF = extrDir; // 'extract to folder' dir.
    final String extrHereDirF = extrHereDir;
    final String singleArchiveF = singleFileName;

    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
          case R.id.menu_mainctx_copy:
          case R.id.menu_mainctx_cut:
            doCopy(hostActivity, listViewer, item.getItemId()==R.id.menu_mainctx_cut);
            break;
          case R.id.menu_mainctx_extr_here:
          case R.id.menu_mainctx_extr_folder:
            // Outside an archive, "*" extracts the whole selected archive; inside, only the
            // selected entries are extracted.
            String files[]={"*"};
            if (listViewer.arcMode)
              files=listViewer.getSelected(true);
            boolean useHereDir = item.getItemId() == R.id.menu_mainctx_extr_here;
            String extrPath = useHereDir ? extrHereDirF : extrDirF;
            // Falls back to the home path when the destination is not writable. For 'extract to
            // folder', the last name is kept: a destination ending in "Photos" becomes the home
            // path plus "/Photos".
            if (!ExternalCard.isPathWritable(extrPath)) {
              String path = ExternalCard.getPath(true);
              if (!useHereDir) {
                // Keep the destination folder name when extracting to home path.
                String name = PathF.pointToName(extrDirF);
                path = PathF.addEndSlash(path) + name;
              }
              extrPath = path;
              ExternalCard.homeUsedInfo(hostActivity);
            }
            // The in-archive folder is passed only in archive mode; otherwise an empty string.
            CmdExtract.doContextExtract(hostActivity, singleArchiveF, listViewer.arcMode ? listViewer.arcDir : "", files, extrPath);
            break;
          case R.id.menu_mainctx_extr_options:
            CmdExtract.getExtrOpt(hostActivity, listViewer.getArcName(), listViewer.getSelected(listViewer.arcMode));
            // Hands the temporary selection over to the options step so dismissal does not clear
            // it.
            listViewer.autoSelected = restoreCurrent;
            restoreCurrent = false;
            break;
          case R.id.menu_mainctx_add_archive:
            String destPath = listViewer.curDir;
            if (!ExternalCard.isPathWritable(destPath)) {
              destPath = ExternalCard.getPath(true);
              ExternalCard.homeUsedInfo(hostActivity);
            }
            // The proposed name is appended to the folder, which is curDir or the home path if
            // curDir is not writable.
            destPath = PathF.addEndSlash(destPath) + getProposedArcName();
            CmdAdd.doContextAdd(hostActivity, destPath, listViewer.getSelected(true));
            break;
          case R.id.menu_mainctx_add_options:
            listViewer.autoSelected=restoreCurrent;
            restoreCurrent = false;
            CmdAdd.getArcName(hostActivity, listViewer.getSelected(true), listViewer.getDir());
            break;
          case R.id.menu_mainctx_open_archive:
            // Reads the selection again at click time and opens only when exactly one item is
            // selected.
            String selected[]=listViewer.getSelected(false);
            if (selected.length==1)
              listViewer.openArchive(selected[0], "");
            break;
          case R.id.menu_mainctx_new_folder:
            if (ExternalCard.isPathWritableInfo(hostActivity, listViewer.curDir))
              NewFolder.askNewFolder(hostActivity, listViewer.curDir);
            break;
          case R.id.menu_mainctx_rename:
            listViewer.autoSelected=restoreCurrent;
            restoreCurrent = false;
            if (ExternalCard.isPathWritableInfo(hostActivity,
                    listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir))
              CmdRename.askRename(hostActivity, listViewer);
            break;
          case R.id.menu_mainctx_delete:
            String workPath = listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir;
            if (ExternalCard.isPathWritableInfo(hostActivity, workPath)) {
              listViewer.autoSelected=restoreCurrent;
              restoreCurrent = false;
              CmdDelete.askDelete(hostActivity, listViewer);
            }
            break;
          case R.id.menu_mainctx_paste:
            doPaste(hostActivity, listViewer);
            break;
        }
        return true;
      }
    });
    pm.setOnDismissListener(new PopupMenu.OnDismissListener() {
      @Override
      public void onDismiss(PopupMenu menu) {
        // Dismissal also follows a click, so actions that cleared restoreCurrent keep their
        // selection.
        if (restoreCurrent) listViewer.selectAll(false);
      }
    });
    pm.show();
  }

  public static void doCopy(AppCompatActivity hostActivity, FileListViewer listViewer, boolean cut) {
    // Copies or cuts the selection into the shared clipboard, or the focused item when nothing is
    // selected. The archive name is passed only in archive mode; null marks a file-system source.
    // The options menu is invalidated so the clipboard toolbar is redrawn.
    Clipboard clipboard=Clipboard.getInstance();
    String selected[]=listViewer.getSelected(false);
    if (selected.length==0) // User can copy also focused item w/o selecting it.
      selected=listViewer.getFocusSelected();
    clipboard.addNames(listViewer.arcMode ? listViewer.getArcName() : null,
        listViewer.arcDir, selected, cut);
    clipboard.showToolbar=!clipboard.isEmpty();
    hostActivity.supportInvalidateOptionsMenu();
  }

  public static void doPaste(AppCompatActivity hostActivity, FileListViewer listViewer) {
    // Pastes into the open archive folder or the current directory, only after the writability
    // check passes.
    if (ExternalCard.isPathWritableInfo(hostActivity,
            listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir)) {
      Clipboard clipboard=Clipboard.getInstance();

      // File watching is stopped before the paste changes the target; it is not restarted here.
      listViewer.stopFileWatching();
      boolean res;
      if (listViewer.arcMode)
        res=clipboard.paste(hostActivity, listViewer.getArcName(), listViewer.arcDir);
      else
        res=clipboard.paste(hostActivity, null, listViewer.curDir);

      // The clipboard toolbar is hidden only when paste reports success.
      if (res) {
        clipboard.showToolbar = false;
        hostActivity.supportInvalidateOptionsMenu();
      }
    }
  }

  // Generates and returns name for a new archive together with extension.
  private String getProposedArcName() {
    // Uses the single selected item's name, otherwise the current folder's name.
    String name=null;
    boolean isFolder=false;
    if (listViewer.getSelectedCount()==1) {
      String selected[]=listViewer.getSelected(false);
      if (selected.length == 1) {
        name = PathF.pointToName(selected[0]);
        isFolder = (new File(selected[0])).isDirectory();
      }
    }

    if (name==null) {
      name = PathF.pointToName(listViewer.curDir);
      // An empty name, such as for a root folder, falls back to "archive".
      if (name.isEmpty())
        name = "archive";
    }

    GetArcNameActivity.ArchivingOptions opt=new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(opt);
    // The extension follows the default profile: arcFormat 0 gives "rar", any other value gives
    // "zip".
    String ext= opt.arcFormat==0 ? "rar" : "zip";
    // Folders get the extension appended, so a dot in a folder name is kept. Files go through
    // setExt; for example, a file "notes.txt" gives "notes.zip" when the extension is "zip".
    if (isFolder)
      name = name +  "." + ext;
    else
      name = PathF.setExt(name, ext);
    return name;
  }

  /**
   * Probes a file by opening it with the native library. Results from 0 to LIBARCOPEN_MAXERROR are
   * error codes and return false. Any other result, including a negative one, is treated as an
   * open handle, which is closed before returning true.
   */
  public static boolean isArchive(String arcName) {
    RarJni rarJni=new RarJni();
    RarJni.LibCmdData data=new RarJni.LibCmdData();
    long res = 0;
    data.arcName=arcName;
    res = rarJni.libArcOpen(data);
    if (res>=0 && res<=RarJni.LIBARCOPEN_MAXERROR)
      return false; // Error code, so not an archive.
    // Close the handle opened above.
    rarJni.libArcClose(data, res, null);
    return true;
  }
}
