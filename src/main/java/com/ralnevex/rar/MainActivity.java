/*
 * Main screen of an archive and file manager. It loads a native library, builds the navigation
 * drawer, toolbar and file list, and asks for storage access. It then either reads files or
 * handles files passed in by another app. Menu items and keyboard shortcuts go through
 * doMenuCommand, which starts dialogs or activities. Their results come back through
 * onActivityResult into onCommandResult, keyed by request code, which refreshes or moves the list
 * and may finish the activity. The fields closeOnDone and alreadyAskedForStoragePermission,
 * together with the viewer and external-open state, are saved in onSaveInstanceState and restored
 * in onCreate.
 */
package com.ralnevex.rar;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements onCommandResult for Advert.onResult and navigationEvent for NavDrawer.Callback. The
 * drawer callback is passed straight to the file list viewer.
 */
public class MainActivity extends AppCompatActivity implements Advert.onResult, NavDrawer.Callback
{
  NavDrawer navDrawer;

  /**
   * Created in onCreate. Most commands and results act on its current folder, archive mode,
   * archive info and selection.
   */
  FileListViewer listViewer;
  OpenExternalFile openExternal;
  Purchase purchase;

  /**
   * prevBackTime and quickBackCount track back presses that step back through folder history, so
   * onBackPressed can tell when they come in quick succession.
   */
  private long prevBackTime;
  private int  quickBackCount;
  /**
   * Set when another app passed files to be sent. Extract, add and cancel results then finish the
   * activity once the command ends.
   */
  private boolean closeOnDone;
  /**
   * Prevents a second permission request while one is pending, such as after recreation. It is
   * saved under "reqPrmDlg" and cleared when the permission result arrives.
   */
  private boolean alreadyAskedForStoragePermission=false;
  /**
   * The runnable is posted when the back key goes down and removed when it comes up. It therefore
   * runs doFinish only if the key is held past the long-press timeout.
   */
  Handler backHandler=new Handler();
  Runnable backButtonRunnable=new Runnable()
  {
    public void run() {
      doFinish();
    }
  };

  /**
   * Runs once when the class is loaded. A load failure is only recorded in the app context;
   * onCreate then shows an error instead of reading any files.
   */
  static
  {
    try
    {
        System.loadLibrary("ralnevex_rar");
    }
    catch(UnsatisfiedLinkError e)
    {
        App.ctx().libLoadError=true;
    }
  }

  // called when the activity is first created
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is applied before super.onCreate so that the views created from it use the theme.
    SystemF.setTheme(this,1);
    super.onCreate(savedInstanceState);

    // Avoid duplicated activities if we started from Launcher's icon
    // while application was in background.
    if (!isTaskRoot())
    {
	    // Only a launcher MAIN intent with flags set closes this instance. The null check on the
	    // action must come before equals.
	    final Intent intent = getIntent();
	    final String intentAction = intent.getAction();
	    if (intent.getFlags()!=0 && intentAction!=null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN) )
	    {
        finish();
        return;
	    }
    }

    // The false argument writes preference defaults from the XML only if they were never applied,
    // so values the user changed stay as they are.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

    Advert.getInstance().init();

    purchase=Purchase.getInstance();
    purchase.init(this);

    // The drawer wraps the main layout before setContentView. init runs after that call, once the
    // views exist.
    navDrawer=new NavDrawer(this);
    setContentView(navDrawer.getContentView(R.layout.activity_main));

    navDrawer.init();

    Toolbar tb=(Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(tb);
    android.support.v7.app.ActionBar ab=getSupportActionBar();
    if (ab!=null)
    {
      ab.setHomeButtonEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
    }

    FavoritesAdd.initFavList();
    GetIcon.getInstance().setConfig();

    // openExternal must be built first because the list viewer takes it as a constructor argument.
    openExternal=new OpenExternalFile(this);
    listViewer=new FileListViewer(this,openExternal);

    // Shows the error with id 42, the value onCommandResult handles by finishing. Returning here
    // skips the permission request and file reading.
    if (App.ctx().libLoadError)
    {
      MessageBox.show(this,MessageBox.MB_OK,StrF.st(R.string.error_title),StrF.st(R.string.error_rarlib_load),42);
      return;
    }

    // A restored true value stops a second dialog after recreation while the first request is
    // still open.
    if (savedInstanceState!=null)
      alreadyAskedForStoragePermission=savedInstanceState.getBoolean("reqPrmDlg",false);

    // Runtime permission requests exist only from Android 6. Older versions grant storage access
    // at install.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (!alreadyAskedForStoragePermission && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
      {
        // The flag is set before requesting so that a recreation before the answer arrives does
        // not ask again. Request code 1 is handled in onRequestPermissionsResult.
        alreadyAskedForStoragePermission=true;
        android.support.v4.app.ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
      }
    }

    // On a fresh start the data source is chosen here. After recreation the viewer, the
    // external-open state and closeOnDone are restored instead, using the keys written in
    // onSaveInstanceState.
    if (savedInstanceState==null)
    {
      // If started after Recents closing. No need to show any messages,
      // just proceed with obtaining default data.
      if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0)
      {
        listViewer.readFiles();
      }
      else
      {
        // A normal launch lets openExternal inspect the starting intent. Request code 46 in
        // onCommandResult takes the files to handle and calls processExternalFiles.
        openExternal.getSourceData(this);
      }
    }
    else
    {
      listViewer.setState(savedInstanceState);
      openExternal.setState(savedInstanceState);
      closeOnDone=savedInstanceState.getBoolean("closeOnDone");
    }
  }

  /**
   * Handles file names passed in from another app; null or empty input does nothing, and any null
   * entry shows a message with close id 42 and stops. With doSend, a single archive name such as
   * {"x.rar"} goes to extract options, while two names or one non-archive go to the add dialog,
   * with the first name's folder as the archive folder. Without doSend, only the first name is
   * opened, as a folder or as an archive.
   */
  void processExternalFiles(final String[] Params,boolean doSend)
  {
    if (Params==null || Params.length==0)
      return;

    for (String name : Params)
      if (name==null)
      {
        final int uid=42;
        MessageBox.show(this,MessageBox.MB_OK,"",StrF.st(R.string.no_files_selected),uid);
        return;
      }

    if (doSend)
    {
      // Only the first name's folder is used, even if other names lie in different folders.
      String firstParamDir=PathF.removeNameFromPath(Params[0]);

      // If the path is writable, we can set the home folder here.
      // Otherwise FileListViewer::readFiles() selects the default folder.
      if (SystemF.isPathWritable(firstParamDir))
        listViewer.changeDir(firstParamDir);
      else
        listViewer.readFiles();

      listViewer.setFixedSelection(Params);

      // Finish the activity when the command is done or cancelled.
      closeOnDone=true;

      // A single archive is extracted, anything else is archived.
      if (Params.length == 1 && PathF.isArcName(Params[0]))
        CmdExtract.getExtrOpt(this,"",Params);
      else
        CmdAdd.getArcName(this,Params,firstParamDir);
    }
    else
    {
      // A directory loses its trailing slash before changeDir. Any other name is opened as an
      // archive at its root folder (an empty string), and processingExternalOpen is set after the
      // open call.
      String Name=Params[0];
      if (new File(Name).isDirectory())
        listViewer.changeDir(PathF.removeEndSlash(Name));
      else
      {
        listViewer.openArchive(Name,"");
        listViewer.processingExternalOpen=true;
      }
    }
  }

  /**
   * Closes the drawer first, then steps back through history. Each history step within 2000 ms of
   * the previous one increments quickBackCount; otherwise the count resets to 0. For example,
   * three quick steps give 0, 1, 2, so the press that finally leaves the activity shows the
   * long-press hint. Leaving also clears cached passwords.
   */
  @Override
  public void onBackPressed()
  {

    if (navDrawer.isOpen())
    {
      navDrawer.close();
    }
    else
      if (listViewer.historyBack())
      {
        long curTime=System.currentTimeMillis();
        quickBackCount= (curTime-prevBackTime<2000) ? quickBackCount+1 : 0;
        prevBackTime=curTime;
      }
      else
      {
        if (quickBackCount>1)
          Hints.showHint(R.string.hint_long_back_close, Hints.HINT_LONG_PRESS_TO_CLOSE, 5);
        PasswordCache.getInstance().reset();
        super.onBackPressed();
      }
  }

  /**
   * Each pause step is undone in onResume. externalStartedTime survives a pause that comes within
   * 1000 ms of starting an external app, which is the pause that start causes, and is cleared on
   * any later pause.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    listViewer.activityPaused();
    AdsNotify.activityPaused();
    // Background icon loading stays off until onResume turns it back on.
    GetIcon.getInstance().setDisableBackground(true); // Stop background icon loading.

    // Store the current position in history when finishing.
    if (isFinishing())
      listViewer.historyAdd();

    // Forget the external app start time if it was started long enough ago.
    if (openExternal.externalStartedTime!=0 && System.currentTimeMillis()-openExternal.externalStartedTime>1000)
      openExternal.externalStartedTime=0;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Old temporary files are cleaned on every resume.
    listViewer.activityResumed();
    AdsNotify.activityResumed(this);
    CleanTemp.deleteOld(this,true);

    // Returning from an external app which was running long enough.
    if (openExternal.externalStartedTime!=0 && System.currentTimeMillis()-openExternal.externalStartedTime>5000)
    {
      // For example, if an external app is started at time t and the activity is paused at t+200
      // and resumed at t+8000, the interstitial is shown and the time is cleared. If it resumes at
      // t+3000, the time stays set until the next pause clears it.
      Advert.getInstance().doInterstitial(this,0,0,null);
      openExternal.externalStartedTime=0;
    }

    GetIcon.getInstance().setDisableBackground(false); // Restart background icon loading.

    // Ad loading starts on every resume, after icon loading has been switched back on.
    Advert.getInstance().load(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // purchase is still null when onCreate returned early on the duplicate-launch path.
    if (purchase!=null)
      purchase.close(this);
  }

  /**
   * Shortcuts act when the key is released. Ctrl+X and Ctrl+C both call doCopy and differ only in
   * its last argument; Ctrl+V pastes and Ctrl+A selects all. Alt+A, Alt+E, Alt+T and Alt+D run
   * add, extract, test and delete, and Forward Delete runs delete. Any listed key returns true
   * even when its modifier is missing.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent e)
  {
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_BACK:
        // Releasing back before the long-press timeout cancels the pending finish. super then
        // delivers the short press to onBackPressed.
        backHandler.removeCallbacks(backButtonRunnable);
        return super.onKeyUp(keyCode,e);
      case KeyEvent.KEYCODE_X:
        if (e.isCtrlPressed())
          ContextMenu.doCopy(this,listViewer,true);
        break;
      case KeyEvent.KEYCODE_A:
        if (e.isCtrlPressed())
          listViewer.selectAll(true);
        if (e.isAltPressed())
        {
          // The selectSingle result is stored in autoSelected before the command reads the
          // selection.
          listViewer.autoSelected=listViewer.selectSingle(AdapterView.INVALID_POSITION);
          doMenuCommand(R.id.maincmd_add);
        }
        break;
      case KeyEvent.KEYCODE_V:
        if (e.isCtrlPressed())
          ContextMenu.doPaste(this,listViewer);
        break;
      case KeyEvent.KEYCODE_C:
        if (e.isCtrlPressed())
          ContextMenu.doCopy(this,listViewer,false);
        break;
      case KeyEvent.KEYCODE_E:
        if (e.isAltPressed())
        {
          listViewer.autoSelected=listViewer.selectSingle(AdapterView.INVALID_POSITION);
          doMenuCommand(R.id.maincmd_extract);
        }
        break;
      case KeyEvent.KEYCODE_T:
        if (e.isAltPressed())
        {
          listViewer.autoSelected=listViewer.selectSingle(AdapterView.INVALID_POSITION);
          doMenuCommand(R.id.maincmd_test);
        }
        break;
      case KeyEvent.KEYCODE_D:
        if (e.isAltPressed())
        {
          listViewer.autoSelected=listViewer.selectSingle(AdapterView.INVALID_POSITION);
          doMenuCommand(R.id.maincmd_delete);
        }
        break;
      case KeyEvent.KEYCODE_FORWARD_DEL:
        listViewer.autoSelected=listViewer.selectSingle(AdapterView.INVALID_POSITION);
        doMenuCommand(R.id.maincmd_delete);
        break;
      default:
        return super.onKeyUp(keyCode,e);
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent e)
  {
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_BACK:
        // startTracking lets the framework report a long press to onKeyLongPress, which also calls
        // doFinish. The delayed runnable covers the same hold.
        backHandler.postDelayed(backButtonRunnable, ViewConfiguration.getLongPressTimeout());
        e.startTracking();
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_UP:
        if (e.isShiftPressed())
          listViewer.focusSelect(false,keyCode==KeyEvent.KEYCODE_DPAD_UP);
        // Returns true even without Shift, so plain Up and Down never reach super.
        return true;
      case KeyEvent.KEYCODE_INSERT:
        listViewer.focusSelect(true,false);
        return true;
      default:
        return super.onKeyDown(keyCode,e);
    }
  }

  /**
   * Clears cached passwords before finishing. It is used by a long back press, the exit command
   * and closing results.
   */
  private void doFinish()
  {
    PasswordCache.getInstance().reset();
    finish();
  };

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent e)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      doFinish();
      return true;
    }
    else
      return super.onKeyLongPress(keyCode, e);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // syncState runs after the base class has restored its state, so the toggle matches the
    // restored drawer.
    navDrawer.mDrawerToggle.syncState();
  }

  @Override
  public void recreate()
  {
    // GetIcon is told before the activity is rebuilt, for example after a settings change (request
    // code 21).
    GetIcon.getInstance().onActivityRecreate();
    super.recreate();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    navDrawer.mDrawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The drawer toggle gets the first chance at the home button. With no file list loaded, every
    // other item is consumed without any action.
    if (navDrawer.mDrawerToggle.onOptionsItemSelected(item))
      return true;

    super.onOptionsItemSelected(item);
    if (listViewer.fileList == null)
      return true; // don't do any menu action.

    doMenuCommand(item.getItemId());

    return true;
  }

  /**
   * Central dispatch for menu items and keyboard shortcuts. Most commands open dialogs or
   * activities whose results return to onCommandResult under a request code, such as 21 for
   * settings.
   */
  void doMenuCommand(int ItemId)
  {
    switch (ItemId)
    {
      case R.id.maincmd_help:
      {
        Intent I=new Intent(this,Help.class);
        I.putExtra("helptopic","contents.html");
        startActivity(I);
        break;
      }
      case R.id.maincmd_settings:
      {
        Intent I = new Intent(this, SettingsActivity.class);
        startActivityForResult(I, 21); // Restart activity if settings change.
        break;
      }
      case R.id.maincmd_exit:
        doFinish();
        break;
      case R.id.maincmd_removeads:
        purchase.makePurchase(this);
        break;
      case R.id.maincmd_add:
        // Adding is refused while browsing inside an archive. Otherwise the current folder becomes
        // the default archive folder.
        if (listViewer.arcMode)
          Toast.makeText(this,R.string.close_arcmode,Toast.LENGTH_SHORT).show();
        else
        {
          listViewer.autoSelectAll(false);
          CmdAdd.getArcName(this, listViewer.getSelected(true), listViewer.getDir());
        }
        break;
      case R.id.maincmd_benchmark:
      {
        // Benchmark starts BackgroundCommand with an empty LibCmdData and cmdoptype 7.
        RarJni.LibCmdData libCmdData=new RarJni.LibCmdData();
        Intent I=new Intent(this,BackgroundCommand.class);
        I.putExtra("cmdoptype",7);
        I.putExtra("cmddata",libCmdData);
        startActivityForResult(I,18);
        break;
      }
      case R.id.maincmd_extract:
        listViewer.autoSelectAll(true);
        // Extract and test pass arcMode to getSelected. Add, send and info pass fixed values
        // instead.
        CmdExtract.getExtrOpt(this, listViewer.getArcName(), listViewer.getSelected(listViewer.arcMode));
        break;
      case R.id.maincmd_test:
        listViewer.autoSelectAll(true);
        // Test calls doOptExtract directly with an empty destination and no options intent, while
        // extract first goes through getExtrOpt.
        CmdExtract.doOptExtract(this, listViewer.getArcName(), "", listViewer.getSelected(listViewer.arcMode), null);
        break;
      case R.id.maincmd_delete:
      {
        // Deletion inside an archive is supported only for RAR and ZIP formats.
        if (listViewer.arcMode && listViewer.arcInfo.arcFormat!=0 && listViewer.arcInfo.arcFormat!=1)
          MessageBox.show(this,MessageBox.MB_OK,StrF.st(R.string.warning),StrF.st(R.string.error_rar_zip_only),43);
        else
        {
          // Writability is checked on the archive file in archive mode and on the current folder
          // otherwise. Deletion is asked only if that check returns true.
          String selPath = listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir;
          if (ExternalCard.isPathWritableInfo(this, selPath))
            CmdDelete.askDelete(this, listViewer);
        }
        break;
      }
      case R.id.maincmd_repair:
        // Repair inside an archive is supported only for RAR and ZIP formats.
        if (listViewer.arcMode && listViewer.arcInfo.arcFormat!=0 && listViewer.arcInfo.arcFormat!=1)
          MessageBox.show(this,MessageBox.MB_OK,StrF.st(R.string.warning),StrF.st(R.string.error_rar_zip_only),43);
        else
          CmdRepair.askRepair(this, listViewer);
        break;
      case R.id.maincmd_send:
        // Send passes both the archive name and the archive folder, plus the selection taken with
        // false.
        listViewer.openExternal.sendFiles(listViewer.getArcName(),listViewer.getArcDir(),listViewer.getSelected(false));
        break;
      case R.id.maincmd_info:
        if (listViewer.arcMode)
          InfoArchive.showInfo(this, listViewer.getArcName(), listViewer.arcInfo);
        else
        {
          listViewer.autoSelectAll(false);
          InfoFiles.showInfo(this, listViewer.getSelected(false));
        }
        break;
      case R.id.maincmd_paste:
        ContextMenu.doPaste(this,listViewer);
        break;
      case R.id.maincmd_close_paste:
        // Leaves clipboard mode. Invalidating the menu makes onPrepareOptionsMenu show the normal
        // items again.
        Clipboard.getInstance().showToolbar=false;
        supportInvalidateOptionsMenu();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    Clipboard clipboard=Clipboard.getInstance();
    // Clipboard mode decides which of two disjoint item sets is visible: paste and close-paste, or
    // all the normal commands.
    boolean clipboardMode=clipboard.showToolbar;

    int[] normModeIds={R.id.maincmd_add, R.id.maincmd_extract, R.id.maincmd_delete, R.id.maincmd_test,
                   R.id.maincmd_repair, R.id.maincmd_benchmark, R.id.maincmd_removeads,
                   R.id.maincmd_settings, R.id.maincmd_help, R.id.maincmd_exit,
                   R.id.maincmd_send, R.id.maincmd_info};
    int[] clipboardModeIds={R.id.maincmd_close_paste,R.id.maincmd_paste};

    for (int id : normModeIds)
      menu.findItem(id).setVisible(!clipboardMode);

    for (int id : clipboardModeIds)
      menu.findItem(id).setVisible(clipboardMode);

    // The paste item's title comes from the clipboard each time the menu is prepared.
    if (clipboardMode)
      menu.findItem(R.id.maincmd_paste).setTitle(Clipboard.getInstance().getPasteTitle());

    // This runs after the loop, so it hides remove-ads even in normal mode when ads are off or the
    // billing service is unavailable.
    if (Advert.getInstance().areAdsDisabled() || !purchase.isServiceAvailable())
      menu.findItem(R.id.maincmd_removeads).setVisible(false);

    return true;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // These keys match what onCreate reads back when savedInstanceState is not null.
    listViewer.saveState(outState);
    openExternal.saveState(outState);

    outState.putBoolean("closeOnDone", closeOnDone);
    outState.putBoolean("reqPrmDlg",alreadyAskedForStoragePermission);
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent I)
  {
    super.onActivityResult(requestCode,resultCode,I);
    // ExFile gets the first chance at the result. If it consumes it, the command dispatch is
    // skipped.
    if (ExFile.onActivityResult(this,requestCode,resultCode,I))
      return;
    onCommandResult(requestCode,resultCode,I);
  }

  /**
   * Handles activity results and Advert callbacks, keyed by request code. For codes 4, 5, 6, 7 and
   * 20, a RESULT_OK result first goes to doInterstitial; if that returns true, this call returns
   * at once, skipping the refresh and the closeOnDone finish.
   */
  @Override
  public void onCommandResult(int requestCode,int resultCode,Intent I)
  {
    switch(requestCode)
    {
      case 15: // Confirmation question
        if (resultCode==RESULT_OK)
          openExternal.doOpen();
        break;
      case 37: // Local purchase
        if (resultCode==RESULT_OK)
        {
          Toast.makeText(this,R.string.purchase_completed,Toast.LENGTH_SHORT).show();
          Advert.getInstance().purchaseState= Advert.PURCHASE_NOADS.PRESENT;
        }
        else
        {
          String msg=Purchase.getErrorStringFromIntent(I);
          if (!msg.isEmpty())
            Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
        }
        break;
      case 42: // Close event
        doFinish();
        break;
      case 21: // Settings
        // Code after recreate still runs in this call, so the disabled histories are cleared and
        // the icon configuration is reloaded.
        listViewer.update(false,true);
        recreate(); // Apply the new settings.

        {
          SharedPreferences sharedPref=SystemF.getSharedPref();
          // Clear the histories which were disabled in settings.
          if (!sharedPref.getBoolean("prefs_archistory",true))
          {
            SharedPreferences.Editor sharedPrefEditor=sharedPref.edit();
            // Saving an empty list under the history key clears that history.
            SystemF.prefStringsSave(sharedPrefEditor,"ArcHistory",new ArrayList<String>());
            sharedPrefEditor.apply();
          }

          if (!sharedPref.getBoolean("prefs_extr_folder_history",true))
          {
            SharedPreferences.Editor sharedPrefEditor=sharedPref.edit();
            SystemF.prefStringsSave(sharedPrefEditor,"ExtrPathHistory",new ArrayList<String>());
            sharedPrefEditor.apply();
          }

          GetIcon.getInstance().setConfig();
        }
        break;
      case 19: // Folder add.
        if (resultCode==RESULT_OK)
        {
          String Name=I.getStringExtra("foldername");
          // The folder is created only outside archive mode. Either way the list is reread and
          // focus moves to the new name.
          if (!listViewer.arcMode)
            NewFolder.createFileFolder(this,Name);
          update(true,true);
          listViewer.goTo(PathF.pointToName(Name));
        }
        break;
      case 46: // Got files to handle
        // A missing intent or a result other than OK finishes the activity, so an external launch
        // with nothing to handle closes.
        if (resultCode==RESULT_OK && I!=null)
          processExternalFiles(I.getStringArrayExtra("openextnames"),I.getBooleanExtra("openextsend",false));
        else
          doFinish();
        break;
      case 17:
        // Rereads the list before checking the result. Then, on OK, it switches to the returned
        // archive's folder only when that differs from curDir, and focuses the archive.
        update(true,true);
        if (resultCode==RESULT_OK)
        {
          String arcname=I.getStringExtra("arcname");
          if (arcname!=null)
          {
            if (!ExternalCard.isEntireCardWritable() && ExternalCard.isExtCardHomeFolder(arcname))
              OneTimeNotify.show(this,OneTimeNotify.MsgType.EXTERNAL_CARD);
            String Dir=PathF.removeNameFromPath(arcname);
            if (!Dir.equals(listViewer.curDir))
              listViewer.changeDir(Dir);
            listViewer.goTo(arcname);
          }
        }
        break;
      case 4:
        if (resultCode==RESULT_OK)
        {
          if (Advert.getInstance().doInterstitial(this,requestCode,resultCode,I)) return;
        }
        // Unlike code 17, it refreshes without a reread, checks the intent for null and finishes
        // when closeOnDone is set.
        update(false,true);
        if (resultCode==RESULT_OK && I!=null)
        {
          String arcname=I.getStringExtra("arcname");
          if (arcname!=null)
          {
            if (!ExternalCard.isEntireCardWritable() && ExternalCard.isExtCardHomeFolder(arcname))
              OneTimeNotify.show(this,OneTimeNotify.MsgType.EXTERNAL_CARD);
            String Dir=PathF.removeNameFromPath(arcname);
            if (!Dir.equals(listViewer.curDir))
              listViewer.changeDir(Dir);
            listViewer.goTo(arcname);
          }
        }
        if (closeOnDone)
          doFinish();
        break;
      case 30:
        if (resultCode==RESULT_OK)
        {
          String Name=I.getStringExtra("arcname");
          String Folder=I.getStringExtra("foldername");
          // A returned archive name opens that archive at Folder. Without one, Folder is entered
          // as a plain directory.
          if (Name!=null)
            listViewer.openArchive(Name,Folder);
          else
            listViewer.changeDir(Folder);
        }
        break;
      case 27:
        if (resultCode==RESULT_OK)
        {
          String Path=I.getStringExtra("foldername");
          if (Path!=null)
            listViewer.changeDir(Path);
        }
        break;
      case 8: // called after open archive
        if (resultCode==RESULT_OK)
          listViewer.openArchiveComplete(I);
        break;
      case 22:
        if (resultCode==RESULT_OK)
        {
          String Name=I.getStringExtra("fname");
          update(false,true);
          listViewer.goTo(Name);
        }
        else
          listViewer.autoUnselectAll();
        break;
      case 1: // Archive name and options.
        if (resultCode==RESULT_OK) {
          // File watching is stopped before add runs, as it is before extract, repair and delete.
          listViewer.stopFileWatching();
          CmdAdd.doOptAdd(this, listViewer, I);
        } else {
          if (closeOnDone)
            doFinish();
        }
        // The selection is cleared whether the dialog was accepted or cancelled, but only when a
        // file list exists.
        if (listViewer.fileList!=null)
          listViewer.autoUnselectAll();
        break;
      case 2:
        if (resultCode==RESULT_OK) {
          listViewer.stopFileWatching();
          CmdExtract.doOptExtract(this, listViewer.getArcName(), listViewer.getArcDir(), listViewer.getSelected(listViewer.arcMode), I);
        } else {
          if (closeOnDone)
            doFinish();
        }
        if (listViewer.fileList!=null)
          listViewer.autoUnselectAll();
        break;
      case 20: // Convert
        if (resultCode==RESULT_OK)
        {
          if (Advert.getInstance().doInterstitial(this,requestCode,resultCode,I)) return;
        }
        // Convert refreshes on OK or cancel. The intent may be null, in which case both extras
        // stay null.
        if (resultCode==RESULT_OK || resultCode==RESULT_CANCELED)
        {
          String newName=null,DestPath=null;
          if (I!=null)
          {
            DestPath=I.getStringExtra("destpath");
            newName=I.getStringExtra("fname");
          }
          if (DestPath!=null && !ExternalCard.isEntireCardWritable() && ExternalCard.isExtCardHomeFolder(DestPath))
            OneTimeNotify.show(this,OneTimeNotify.MsgType.EXTERNAL_CARD);
          update(false,true);
          if (newName!=null)
            listViewer.goTo(newName);
        }
        break;
      case 16:
        if (resultCode==RESULT_OK) {
          listViewer.stopFileWatching();
          CmdRepair.doRepair(this, listViewer);
        } else
          listViewer.autoUnselectAll();
        break;
      case 7:
        if (resultCode==RESULT_OK)
        {
          if (Advert.getInstance().doInterstitial(this,requestCode,resultCode,I)) return;
        }
        update(false,true);
        break;
      case 6:
        if (resultCode==RESULT_OK)
        {
          if (Advert.getInstance().doInterstitial(this,requestCode,resultCode,I)) return;
        }
        listViewer.autoUnselectAll();
        break;
      case 5: // Extract done.
        // Without an intent, the list is only reread. With dispextr, which defaults to true, and a
        // destination, the list switches to destPath and focuses gotoname unless it is "*". A
        // toast announces the switch only when the folder changes and the activity will stay open.
        if (I!=null)
        {
          if (resultCode==RESULT_OK)
          {
            if (Advert.getInstance().doInterstitial(this,requestCode,resultCode,I)) return;
          }

          String destPath=I.getStringExtra("destpath");
          boolean dispExtr=I.getBooleanExtra("dispextr",true);

          if (destPath!=null && !ExternalCard.isEntireCardWritable() && ExternalCard.isExtCardHomeFolder(destPath))
            OneTimeNotify.show(this,OneTimeNotify.MsgType.EXTERNAL_CARD);

          if (dispExtr && destPath!=null)
          {
            if (!destPath.equals(listViewer.curDir) && !closeOnDone)
              Toast.makeText(this,String.format(StrF.st(R.string.open_extracted_folder),destPath),Toast.LENGTH_SHORT).show();
            listViewer.changeDir(destPath);
            String gotoName=I.getStringExtra("gotoname");
            if (gotoName!=null && !gotoName.equals("*"))
              listViewer.goTo(PathF.pointToName(gotoName));
          }
          else
          {
            // Rereads without taking focus, then focuses the destination's name when there is one.
            update(true,false);
            if (destPath!=null)
              listViewer.goTo(PathF.pointToName(destPath));
          }
        }
        else
          update(true,false);
        // Applies to both branches above, so a send started from another app closes once
        // extraction ends.
        if (closeOnDone)
          doFinish();
        break;
      case 24: // Send external (authentication)
        if (resultCode==RESULT_OK)
          openExternal.doSend(null);
        break;
      case 41: // Delete confirmation question
        if (resultCode==RESULT_OK) {
          listViewer.stopFileWatching();
          CmdDelete.doDelete(this, listViewer.getArcName(), listViewer.getSelected(listViewer.arcMode));
        } else
          listViewer.autoUnselectAll();
        break;
        case 29: // Mask select
          if (resultCode==RESULT_OK)
          {
            String Mask=I.getStringExtra("resstr");
            boolean select=I.getBooleanExtra("maskselect",true);
            // The mask and the select or unselect flag both come from the returned intent.
            SelectionMenu.maskSelect(listViewer,Mask,select);
          }
          break;
      case 25: // Rename element
        if (resultCode==RESULT_OK)
        {
          String Name=I.getStringExtra("fname");
          if (Name!=null)
          {
            // After a rename the list is reread and focus moves to the new name. The selection is
            // cleared on both OK and cancel.
            listViewer.update(true,true);
            listViewer.goTo(Name);
          }
        }
        listViewer.autoUnselectAll();
        break;
      case 47:
        // OK starts a purchase. Any other result reloads ads instead.
        if (resultCode==RESULT_OK)
          Purchase.getInstance().makePurchase(this);
        else
          Advert.getInstance().load(this);
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only request code 1, from onCreate, is handled. The flag is cleared so a later start may ask
    // again. An empty result array, as on a cancelled request, or a denial shows the info message
    // with close id 42. A grant reads the files.
    switch (requestCode)
    {
      case 1:
      {
        alreadyAskedForStoragePermission=false;
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
          MessageBox.show(this,MessageBox.MB_OK,StrF.st(R.string.error_title),StrF.st(R.string.file_access_permission_info),42);
        else
        {
          listViewer.readFiles();
        }
      }
    }
  }

  /**
   * Thin wrapper so that callers holding the activity can refresh the list without reaching into
   * listViewer.
   */
  public void update(boolean needReread, boolean focus) {
    listViewer.update(needReread, focus);
  }

  @Override
  public void navigationEvent(int eventType, int item, String txt)
  {
    listViewer.navigationEvent(eventType,item,txt);
  }
}
