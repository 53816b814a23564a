/*
 * Robolectric tests that drive the file manager's main screen as a user would, through selection,
 * menus, context menus, popups, dialogs and background commands, then check the files on emulated
 * external storage and the rows of the main list. Before each test, setUp writes a small tree and
 * launches the program with that tree as its start folder. The helpers type into dialogs, pick
 * popup items, poll until background work finishes and read the drawer's favorites. Some tests
 * also check what is saved in preferences: favorites, extraction settings and archiving profiles.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest
{
  /**
   * Test folder under emulated external storage, filled by setUp with a.txt ("alpha") and
   * sub/b.txt ("beta").
   */
  File dir;
  MainActivity main;

  @Before
  public void setUp() throws Exception
  {
    dir=new File(Environment.getExternalStorageDirectory(),"files");
    new File(dir,"sub").mkdirs();
    write(new File(dir,"a.txt"),"alpha");
    write(new File(dir,"sub/b.txt"),"beta");
    // toMainScreen stores this path as the start folder preference before launching, so the main
    // list opens on dir.
    main=Launch.toMainScreen(dir.getPath());
  }

  static void write(File f,String text) throws Exception
  {
    try (FileOutputStream out=new FileOutputStream(f))
    {
      // UTF-8 keeps "alpha" at 5 bytes, which is the total size fileInfoChecksum expects.
      out.write(text.getBytes("UTF-8"));
    }
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()),"UTF-8");
  }

  /** Types the text into the field of the screen and presses its OK. */
  static void answer(Activity screen,int field,String text)
  {
    ((EditText)screen.findViewById(field)).setText(text);
    Drive.click(screen,R.id.btnok);
  }

  /** Picks the item of the popup menu shown last. */
  static void popup(int itemId)
  {
    PopupMenu popup=ShadowPopupMenu.getLatestPopupMenu();
    // The shadow's stored listener is called directly with the menu item, so no popup has to be
    // shown or tapped.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    Drive.idle();
  }

  /** Lets AsyncTask work go on until the condition holds. */
  static void until(BooleanSupplier condition) throws Exception
  {
    // At most 10000 rounds with a 5 ms sleep each, so the wait lasts about 50 seconds plus idle
    // time before the test fails with "timed out".
    for (int i=0;!condition.getAsBoolean();i++)
    {
      assertTrue("timed out",i<10000);
      Drive.idle();
      Thread.sleep(5);
    }
  }

  /** The favorites the navigation drawer shows when opened. */
  List<String> drawerFavorites()
  {
    // The open callback is called directly because no drawer is dragged under the test, and the
    // adapter is read only after it has run.
    main.navDrawer.mDrawerToggle.onDrawerOpened(main.findViewById(R.id.left_drawer));
    ExpandableListAdapter adapter=((ExpandableListView)main.findViewById(R.id.left_drawer)).getExpandableListAdapter();
    List<String> names=new ArrayList<>();
    for (int i=0;i<adapter.getChildrenCount(NavDrawer.GROUP_FAVORITES);i++)
      names.add((String)adapter.getChild(NavDrawer.GROUP_FAVORITES,i));
    return names;
  }

  @Test
  public void deleteFiles()
  {
    Drive.select(main,"a.txt","sub");
    Drive.menu(main,R.id.maincmd_delete);
    MessageBox ask=Drive.next(main,MessageBox.class);
    ask.btnyes_clicked(null);
    Drive.back(ask);
    // Deleting runs as a background command, so the asserts come only after it has run.
    Drive.runBackground(main);

    assertFalse(new File(dir,"a.txt").exists());
    assertFalse(new File(dir,"sub").exists());
    // The list is empty: both entries are gone and no ".." name is expected.
    assertEquals(Arrays.asList(),Drive.names(main));
  }

  @Test
  public void copyPasteFiles() throws Exception
  {
    Drive.contextMenu(main,"a.txt",R.id.menu_mainctx_copy);
    Drive.tap(main,"sub");
    Drive.menu(main,R.id.maincmd_paste);
    BackgroundCommand bc=Drive.runBackground(main);

    // The paste reaches the background command as operation type 8 in its intent, so this test
    // pins that number.
    assertEquals(8,bc.getIntent().getIntExtra("cmdoptype",0));
    assertEquals("alpha",read(new File(dir,"sub/a.txt")));
    // A copy, not a move, so the source stays in place.
    assertTrue(new File(dir,"a.txt").exists());
    assertEquals(Arrays.asList("a.txt","b.txt"),Drive.names(main));
  }

  @Test
  public void newFolder()
  {
    Drive.contextMenu(main,"a.txt",R.id.menu_mainctx_new_folder);
    answer(Drive.next(main,NewFolder.class),R.id.getstring_string,"docs");

    assertTrue(new File(dir,"docs").isDirectory());
    // Folders are listed before files, so the new docs and sub come ahead of a.txt.
    assertEquals(Arrays.asList("docs","sub","a.txt"),Drive.names(main));
  }

  @Test
  public void renameFile() throws Exception
  {
    Drive.contextMenu(main,"a.txt",R.id.menu_mainctx_rename);
    answer(Drive.next(main,CmdRename.class),R.id.getstring_string,"c.txt");

    assertEquals("alpha",read(new File(dir,"c.txt")));
    // The content survives the rename, and the folder sub still sorts ahead of the file.
    assertEquals(Arrays.asList("sub","c.txt"),Drive.names(main));
  }

  @Test
  public void fileInfoChecksum() throws Exception
  {
    Drive.select(main,"a.txt");
    Drive.menu(main,R.id.maincmd_info);
    InfoFiles info=Drive.next(main,InfoFiles.class);
    // The SHA-256 button is enabled only after the info screen is ready. The copy button is the
    // sign that the checksum has been computed.
    until(() -> info.findViewById(R.id.info_sha256).isEnabled());
    Drive.click(info,R.id.info_sha256);
    until(() -> info.findViewById(R.id.info_copy).isEnabled());

    byte[] sha=MessageDigest.getInstance("SHA-256").digest("alpha".getBytes("UTF-8"));
    ListView list=(ListView)info.findViewById(R.id.info_checksum_list);
    // BigInteger(1, sha) reads the digest as positive, and %064x keeps its leading zeros. The row
    // joins name and hash with two spaces because Launch.texts appends two spaces after each
    // visible text, and trim drops the trailing pair.
    assertEquals("a.txt  "+String.format("%064x",new BigInteger(1,sha)),Launch.texts(list.getAdapter().getView(0,null,list)).trim());
    // Five is the byte count of "alpha".
    assertEquals("5",((TextView)info.findViewById(R.id.info_total_size)).getText().toString());
    info.btnclose_clicked(null);
    Drive.back(info);
    // Closing the info screen leaves the file's selection in place.
    assertTrue(main.listViewer.fileList.get(Drive.row(main,"a.txt")).selected);
  }

  @Test
  public void favoritesAddOrganize()
  {
    Drive.tap(main,"sub");
    // Drawer commands are fed straight to navigationEvent as the drawer would send them.
    main.navigationEvent(NavDrawer.GROUP_COMMANDS,NavDrawer.COMMAND_FAV_ADD,null);
    Drive.click(Drive.next(main,FavoritesAdd.class),R.id.btnok);
    Drive.tap(main,"..");
    assertEquals("sub",drawerFavorites().get(1));
    // Picking the favorite at index 1 opens sub, where only b.txt is listed.
    main.navigationEvent(NavDrawer.GROUP_FAVORITES,1,"sub");
    assertEquals(Arrays.asList("b.txt"),Drive.names(main));

    main.navigationEvent(NavDrawer.GROUP_COMMANDS,NavDrawer.COMMAND_FAV_ORGANIZE,null);
    FavoritesOrganize organize=Drive.next(main,FavoritesOrganize.class);
    ((ListView)organize.findViewById(R.id.favorg_list)).performItemClick(null,0,0);
    organize.btndelete_clicked(null);
    organize.btnok_clicked(null);
    Drive.back(organize);
    assertEquals(1,drawerFavorites().size());

    // Editing a favorite after deleting another one.
    FavoritesAdd.saveFavStrings(new ArrayList<>(Arrays.asList("one","two","three")),new ArrayList<>(Arrays.asList("/1","/2","/3")));
    main.navigationEvent(NavDrawer.GROUP_COMMANDS,NavDrawer.COMMAND_FAV_ORGANIZE,null);
    organize=Drive.next(main,FavoritesOrganize.class);
    ListView list=(ListView)organize.findViewById(R.id.favorg_list);
    list.performItemClick(null,0,0);
    organize.btndelete_clicked(null);
    // After row 0 ("one") is deleted, row 1 is "three". The expected ["two","3"] shows that the
    // edit lands on the row at its position in the updated list.
    list.performItemClick(null,1,1);
    organize.btnedit_clicked(null);
    answer(Drive.next(organize,FavoritesAdd.class),R.id.favadd_name,"3");
    organize.btnok_clicked(null);
    Drive.back(organize);
    ArrayList<String> names=new ArrayList<>();
    FavoritesAdd.getFavStrings(names,null,null,false);
    assertEquals(Arrays.asList("two","3"),names);
  }

  @Test
  public void selectByMask()
  {
    ListView list=(ListView)main.findViewById(R.id.mainlist_list);
    // A long click on a row's checkbox opens the selection popup.
    list.getAdapter().getView(Drive.row(main,"a.txt"),null,list).findViewById(R.id.filelist_checkbox).performLongClick();
    popup(R.id.menu_select_select_by_mask);
    // The mask "*.TXT" must match a.txt regardless of case, and must leave the folder sub out.
    answer(Drive.next(main,SelectionMenu.class),R.id.getstring_string,"*.TXT");

    // getSelected gives full paths.
    assertArrayEquals(new String[]{dir+"/a.txt"},main.listViewer.getSelected(false));
    // One of the two listed entries (sub and a.txt) is selected.
    assertEquals("1 / 2",((TextView)main.findViewById(R.id.mainlist_status)).getText().toString());
  }

  /** Another application reads these bytes through the content: Uri the intent grants. */
  void assertHandsOut(Intent intent,Uri uri,byte[] bytes) throws Exception
  {
    // The file must reach the other application as a content: Uri with a read grant and never as a
    // file: Uri. The bytes are read back through the content resolver, the way a receiver would
    // read them.
    assertEquals("content",uri.getScheme());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION)!=0);
    try (InputStream in=main.getContentResolver().openInputStream(uri))
    {
      assertArrayEquals(bytes,in.readAllBytes());
    }
  }

  @Test
  public void openAndSendFilesExternally() throws Exception
  {
    // Under this policy, any intent that exposes a file: Uri kills the process and fails the test.
    // The finally block restores LAX so later tests are not affected.
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
    try
    {
      Drive.tap(main,"a.txt");
      // Tapping a file starts a viewer for result with ACTION_VIEW and the MIME type taken from
      // .txt.
      Intent view=shadowOf(main).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_VIEW,view.getAction());
      assertEquals("text/plain",view.getType());
      assertHandsOut(view,view.getData(),"alpha".getBytes("UTF-8"));

      File zip=Archives.zip(new File(dir,"sub"),"docs.zip");
      Drive.tap(main,"sub");
      Drive.select(main,"b.txt","docs.zip");
      Drive.menu(main,R.id.maincmd_send);
      Intent send=shadowOf(main).getNextStartedActivityForResult().intent;
      // Two selected files go out in one ACTION_SEND_MULTIPLE, with their Uris in EXTRA_STREAM.
      assertEquals(Intent.ACTION_SEND_MULTIPLE,send.getAction());
      ArrayList<Uri> uris=send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      assertEquals(2,uris.size());
      assertHandsOut(send,uris.get(0),Files.readAllBytes(zip.toPath())); // In the list's order.
      assertHandsOut(send,uris.get(1),"beta".getBytes("UTF-8"));

      // Each tap here starts background work that has to run before the next step.
      Drive.tap(main,"docs.zip");
      Drive.runBackground(main);
      Drive.tap(main,"a.txt"); // Extracted to a temporary folder first.
      Drive.runBackground(main);
      view=shadowOf(main).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_VIEW,view.getAction());
      assertHandsOut(view,view.getData(),"alpha".getBytes("UTF-8"));
    }
    finally
    {
      StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }
  }

  @Test
  public void openFromAnotherApp()
  {
    // A file: Uri naming a folder opens the main screen on that folder.
    Intent view=new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(dir,"sub")));
    MainActivity viewer=Robolectric.buildActivity(MainActivity.class,view).setup().get();
    Drive.idle();
    assertEquals(Arrays.asList("b.txt"),Drive.names(viewer));

    // ACTION_SEND with a file leads to the archiving screen, with that file selected in the list.
    Intent send=new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(dir,"a.txt")));
    MainActivity sender=Robolectric.buildActivity(MainActivity.class,send).setup().get();
    GetArcNameActivity arc=Drive.next(sender,GetArcNameActivity.class);
    assertArrayEquals(new String[]{dir+"/a.txt"},arc.getIntent().getStringArrayExtra("selnames"));
    assertTrue(sender.listViewer.fileList.get(Drive.row(sender,"a.txt")).selected);
  }

  @Test
  public void extractionOptions() throws Exception
  {
    // Builds x.zip with a single entry, "d/c.txt", that sits inside a folder.
    try (ZipOutputStream zip=new ZipOutputStream(new FileOutputStream(new File(dir,"sub/x.zip"))))
    {
      zip.putNextEntry(new ZipEntry("d/c.txt"));
      zip.write("gamma".getBytes("UTF-8"));
    }
    Drive.tap(main,"sub");
    Drive.select(main,"x.zip");
    Drive.menu(main,R.id.maincmd_extract);
    GetExtrOptActivity opt=Drive.next(main,GetExtrOptActivity.class);
    // The default destination is the archive's path without its extension.
    assertEquals(dir+"/sub/x",((EditText)opt.findViewById(R.id.extropt_path)).getText().toString());
    opt.findViewById(R.id.extropt_ovr_overwrite).performClick();
    // With the nopath option the "d/" part is dropped, so c.txt lands directly in x, as the read
    // below checks.
    opt.findViewById(R.id.extropt_nopath).performClick();
    Drive.click(opt,R.id.btnok);
    BackgroundCommand bc=Drive.background(main);
    RarJni.LibCmdData cmd=bc.getIntent().getParcelableExtra("cmddata");
    // 'Y' is the overwrite choice, from the same "?YNR" mapping that RulesTest checks.
    assertEquals('Y',cmd.overwriteMode);
    assertTrue(cmd.noPath);
    assertEquals(dir+"/sub/x",cmd.destPath);
    Drive.back(bc);

    assertEquals("gamma",read(new File(dir,"sub/x/c.txt")));
    // Only the destination folder holds c.txt, so the main list ends up showing that folder.
    assertEquals(Arrays.asList("c.txt"),Drive.names(main));
    RarJni.LibCmdData saved=new RarJni.LibCmdData();
    GetExtrOptActivity.readSavedSettings(saved);
    // The chosen noPath option is kept in the saved settings for the next extraction.
    assertTrue(saved.noPath && saved.displayExtracted && !saved.keepBroken);
  }

  @Test
  public void archivingProfiles()
  {
    Drive.select(main,"a.txt");
    Drive.menu(main,R.id.maincmd_add);
    GetArcNameActivity arc=Drive.next(main,GetArcNameActivity.class);
    CheckBox test=(CheckBox)arc.findViewById(R.id.getarc_testarchived);
    test.setChecked(true);
    arc.btnprofiles_clicked(null);
    popup(R.id.profmenu_add);
    // Saves the current options, with the test box checked, as profile "mine".
    answer(Drive.next(arc,ProfilesAdd.class),R.id.profadd_name,"mine");

    test.setChecked(false);
    arc.btnprofiles_clicked(null);
    // The first profile appears in the profiles popup as item id 0, and picking it restores its
    // options.
    assertEquals("mine",ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(0).getTitle());
    popup(0);
    assertTrue(test.isChecked());

    arc.btnprofiles_clicked(null);
    popup(R.id.profmenu_organize);
    ProfilesOrganize organize=Drive.next(arc,ProfilesOrganize.class);
    ((ListView)organize.findViewById(R.id.proforg_list)).performItemClick(null,0,0);
    organize.btndelete_clicked(null);
    Drive.click(organize,R.id.btnok);
    arc.btnprofiles_clicked(null);
    // With "mine" deleted, the popup has three items.
    assertEquals(3,ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

    // Deleting one profile, then renaming another while the screen is recreated.
    for (String name : new String[]{"p1","p2","p3"})
      ProfilesAdd.saveProfile(name,false,new GetArcNameActivity.ArchivingOptions());
    popup(R.id.profmenu_organize);
    Drive.idle();
    // The organize screen is built here from its intent so that its controller can recreate it
    // below.
    ActivityController<ProfilesOrganize> screen=Robolectric.buildActivity(ProfilesOrganize.class,shadowOf(arc).getNextStartedActivityForResult().intent).setup();
    ListView list=(ListView)screen.get().findViewById(R.id.proforg_list);
    list.performItemClick(null,0,0);
    screen.get().btndelete_clicked(null);
    // After p1 is deleted, row 1 is p3. The screen is recreated between starting the rename and
    // getting its result, which is delivered by hand, so the pending edit has to survive
    // recreation to give ["p2","p3x"].
    list.performItemClick(null,1,1);
    screen.get().btnedit_clicked(null);
    Intent rename=shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    screen.recreate();
    ProfilesAdd add=Robolectric.buildActivity(ProfilesAdd.class,rename).setup().get();
    answer(add,R.id.profadd_name,"p3x");
    shadowOf(screen.get()).receiveResult(rename,shadowOf(add).getResultCode(),shadowOf(add).getResultIntent());
    Drive.click(screen.get(),R.id.btnok);
    assertEquals(Arrays.asList("p2","p3x"),SystemF.prefStringsRead(SystemF.getSharedPref(),"ProfNames"));
  }
}
