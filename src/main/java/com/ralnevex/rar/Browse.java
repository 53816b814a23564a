/*
 * Activity that lets the user pick a file, a folder, or a save-as path. The mode comes from the
 * "browseflonly" and "browsesavefile" extras, and the name filter from "browseflt". The chosen
 * path is returned in the "browseres" extra with RESULT_OK, and Cancel returns RESULT_CANCELED.
 * The inner FileListViewer lists curDir, turns clicks into navigation or a result, and keeps a
 * history of visited folders that the Back key walks. The current folder and the list state
 * survive rotation through the saved instance state. Navigation drawer events are passed on to the
 * list viewer.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;

public class Browse extends AppCompatActivity implements NavDrawer.Callback
{
  NavDrawer navDrawer;
  FileListViewer listViewer;
  /**
   * Folder-only mode: the caller wants a directory, and the list is read with this flag.
   */
  boolean browseForFolder;
  /**
   * Name filter from the caller, passed unchanged to the base class listing.
   */
  String filter[];
  boolean saveFile;

  protected void onCreate(Bundle sis)
  {
    // The theme is set before super.onCreate() and setContentView() so the inflated views use it.
    SystemF.setTheme(this, 1);
    super.onCreate(sis);

    Intent intent = getIntent();
    browseForFolder = intent.getBooleanExtra("browseflonly", false);
    saveFile = intent.getBooleanExtra("browsesavefile", false);
    filter = intent.getStringArrayExtra("browseflt");
    navDrawer=new NavDrawer(this);
    int layoutId;
    // Save mode takes precedence over folder mode when both extras are set; btnhelp_clicked()
    // follows the same order.
    if (saveFile)
      layoutId = R.layout.activity_browse_save;
    else
      if (browseForFolder)
        layoutId = R.layout.activity_browse_folder;
      else
        layoutId = R.layout.activity_browse_file;
    setContentView(navDrawer.getContentView(layoutId));
    navDrawer.init();

    setSupportActionBar((Toolbar)findViewById(R.id.browse_toolbar)); // Do it after navDrawer.getContentView() and before getSupportActionBar().

    android.support.v7.app.ActionBar bar=getSupportActionBar();
    bar.setHomeButtonEnabled(true);
    bar.setDisplayHomeAsUpEnabled(true);

    listViewer = new FileListViewer(this);

    String dir;
    // A fresh start takes the folder from "browsesrc" and, in save mode, pre-fills the suggested
    // file name; a rebuilt activity uses the stored folder instead.
    if (sis==null)
    {
      dir = intent.getStringExtra("browsesrc");
      if (saveFile)
      {
        String filename = intent.getStringExtra("fname");
        EditText fn = (EditText) findViewById(R.id.browse_savename);
        fn.setText(filename);
      }
    }
    else
    { // After screen rotation.
      dir = sis.getString("CurDir");
      listViewer.setState(sis);
    }
    if (dir.isEmpty())
      dir = "/"; // Just in case. Not supposed to happen here.
    // A trailing slash is removed except from the root: "/sdcard/" becomes "/sdcard", and "/"
    // stays as it is.
    if (dir.endsWith("/") && dir.length()>1)
      dir = dir.substring(0, dir.length()-1);
    int titleId = intent.getIntExtra("browsetitle", R.string.browse_common);
    setTitle(titleId);

    // curDir must be set before readFiles(), which shows and lists it.
    listViewer.curDir = dir;
    listViewer.readFiles();
  }

  public void onBackPressed()
  {
    if (navDrawer.isOpen())
      navDrawer.close();
    else
      if (!listViewer.historyBack()) // If there is no previously viewed subfolder to go back.
        super.onBackPressed();
  }

  /** App 'forgets' current dir after screen rotation. Let's store it here. */
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("CurDir", listViewer.curDir);
    listViewer.saveState(outState);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    listViewer.activityPaused();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    listViewer.activityResumed();
  }

  @Override // Drawer
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // Syncs the drawer toggle icon with the drawer state once the activity has restored its state.
    navDrawer.mDrawerToggle.syncState();
  }

  @Override // Drawer
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    navDrawer.mDrawerToggle.onConfigurationChanged(newConfig);
  }

  @Override // Drawer
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (navDrawer.mDrawerToggle.onOptionsItemSelected(item))
      return true;
    return true;
  }

  public void btnfolderonly_clicked(View w)
  {
    Intent intent = new Intent();
    // The folder result always ends with a slash, unlike the plain OK result in btnok_clicked().
    intent.putExtra("browseres", PathF.addEndSlash(listViewer.curDir));
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  public void btnok_clicked(View w)
  {
    Intent intent = new Intent();
    if (saveFile)
    {
      EditText fn = (EditText) findViewById(R.id.browse_savename);
      String filename = fn.getText().toString();
      // Save mode returns the current folder joined with the typed name; otherwise the folder
      // itself is returned.
      intent.putExtra("browseres", PathF.addEndSlash(listViewer.curDir)+filename);
    }
    else
      intent.putExtra("browseres", listViewer.curDir);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  public void btnhelp_clicked(View w)
  {
    Intent intent = new Intent(this, Help.class);
    String topic;
    if (saveFile)
      topic = "save_file.html";
    else
      if (browseForFolder)
        topic = "browse_for_folder.html";
      else
        topic = "browse_for_file.html";
    intent.putExtra("helptopic", topic);
    startActivity(intent);
  }

  public void btncancel_clicked(View w)
  {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
      case 19: // New folder.
        if (resultCode==Activity.RESULT_OK)
        {
          String foldername = data.getStringExtra("foldername");
          NewFolder.createFileFolder(this, foldername);
          // The list is re-read first so the new entry exists before goTo() looks for it by name.
          listViewer.readFiles(); // New folder created.
          listViewer.goTo(foldername);
        }
        break;
      case 30: // Open archive from file history.
        if (resultCode==Activity.RESULT_OK)
        {
          String arcname = data.getStringExtra("arcname");
          String historyDir = data.getStringExtra("foldername");
          // A history entry without an archive name is a folder, so the list simply changes to it.
          if (arcname!=null)
            listViewer.openArchive(arcname, historyDir);
          else
            listViewer.changeDir(historyDir);
        }
        break;
    }
  }

  public void navigationEvent(int eventType, int item, String txt)
  {
    listViewer.navigationEvent(eventType, item, txt);
  }

  private class FileListViewer extends FileListBase
  {
    FileListViewer(AppCompatActivity host)
    {
      super(host, R.id.browse_list, false);
    }

    public void readFiles()
    {
      TextView textcurdir=(TextView)hostActivity.findViewById(R.id.browse_selectedname);
      textcurdir.setText(curDir);
      // Passes the caller's filter and folder-only flag to the base class listing.
      readFiles(Browse.this.filter, Browse.this.browseForFolder);
    }

    public void changeDir(String folderName)
    {
      // The folder being left is recorded before curDir changes, so Back can return to it.
      historyAdd();
      String oldcurdir = curDir;
      curDir = super.changeDir(curDir, folderName);
      readFiles();
      // After the new folder loads, the list is positioned on the entry named like the old path,
      // for example the subfolder just left when going up.
      goTo(oldcurdir);
    }

    protected void processClick(ListItem li)
    {
      // A directory is entered; a file either fills the save-name field in save mode or is
      // returned at once as a full path.
      if (li.dir)
        changeDir(li.name);
      else
        if (Browse.this.saveFile)
        {
          EditText fn = (EditText) Browse.this.findViewById(R.id.browse_savename);
          fn.setText(li.name);
        }
        else
        {
          final Intent intent = new Intent();
          intent.putExtra("browseres", PathF.addEndSlash(curDir)+li.name);
          Browse.this.setResult(Activity.RESULT_OK, intent);
          Browse.this.finish();
        }
    }

    protected void dirContentsChanged()
    {
      // The flag is raised only around this refresh, so only content-change re-reads keep the list
      // position.
      preservePosition = true;
      readFiles();
      preservePosition = false;
    }

    protected void processLongClick(View v, final int filePos)
    {
      PopupMenu popup = new PopupMenu(hostActivity, v);
      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(R.menu.context_browse, popup.getMenu());
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
      {
        public boolean onMenuItemClick(MenuItem item)
        {
          // New Folder is the only menu item handled here; every other item is consumed with no
          // action.
          if (item.getItemId()==R.id.menu_mainctx_new_folder)
            NewFolder.askNewFolder(hostActivity, curDir);
          return true;
        }
      });
      popup.show();
    }

    public boolean historyBack()
    {
      // History entries are taken one by one until an existing directory is found; an empty
      // history returns false and lets the activity close.
      while (true)
      {
        String dir = historyGet();
        if (dir == null)
          return false; // No folders to go back.
        File file = new File(dir);
        if (file.exists() && file.isDirectory())
        {
          // changeDir() calls historyAdd(); the lock keeps this jump back from being pushed onto
          // the history again.
          historyLock = true;
          changeDir(dir);
          historyLock = false;
          return true;
        }
        // If folder is removed (for example, temporary folder with ZIP file viewed), skip it in history and check further.
      }
    }

    public void historyAdd()
    {
      if (!historyLock) // Lock is set from historyBack() to avoid accessive call to historyAdd().
        super.historyAdd(curDir);
    }
  }
};
