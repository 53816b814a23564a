/*
 * Runs archive jobs end to end through the main screen under Robolectric: opening and inspecting
 * archives, extracting, testing, adding, deleting and renaming inside a ZIP, repairing and
 * benchmarking. setUp builds the test archives and plain files in one folder and opens the main
 * screen on it. The helpers open, extract and add chain Drive calls as a user would: pick rows,
 * choose a menu item, fill the options screen, then run the started BackgroundCommand until it
 * ends or starts a prompt. typePassword and password answer those prompts, and messages reads what
 * the command reported.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest
{
  /**
   * The folder of test archives, the extraction target inside it, and the main screen opened on
   * that folder.
   */
  File dir,out;
  MainActivity main;

  @Before
  public void setUp() throws Exception
  {
    dir=new File(Environment.getExternalStorageDirectory(),"arcs");
    dir.mkdirs();
    // bad.zip and cut.zip are made from docs.zip, so docs.zip must exist first.
    File zip=Archives.zip(dir,"docs.zip");
    Archives.damaged(zip,"bad.zip");
    Archives.cut(zip,"cut.zip");
    Archives.aesZip(dir,"secret.zip");
    Archives.rar(dir,"pack.rar");
    Archives.text(new File(dir,"fake.zip"),"not an archive");
    Archives.text(new File(dir,"photos/p1.txt"),"photo");
    Archives.text(new File(dir,"notes.txt"),"note");
    Archives.text(new File(dir,"more.txt"),"more");
    // Not created here; tests that need a file in it create the folder through Archives.text.
    out=new File(dir,"out");
    main=Launch.toMainScreen(dir.getPath());
  }

  static String text(Activity a,int id)
  {
    return ((TextView)a.findViewById(id)).getText().toString();
  }

  static void type(Activity a,int id,String text)
  {
    ((EditText)a.findViewById(id)).setText(text);
  }

  // Messages the background command shows.
  static String messages(BackgroundCommand bc)
  {
    // Joins the command's messages one per line, so a single reported error compares equal to that
    // error's text alone.
    return String.join("\n",bc.fragment.msgList);
  }

  // Taps the archive and lists it.
  void open(String name)
  {
    Drive.tap(main,name);
    Drive.runBackground(main);
  }

  // Menu Extract -> options with the destination -> background command, run until done or it asks.
  BackgroundCommand extract(String... names)
  {
    Drive.select(main,names);
    Drive.menu(main,R.id.maincmd_extract);
    // The options screen returns its result on OK through Drive.click, and the main screen then
    // starts the background command.
    GetExtrOptActivity opt=Drive.next(main,GetExtrOptActivity.class);
    type(opt,R.id.extropt_path,out.getPath());
    Drive.click(opt,R.id.btnok);
    return Drive.background(main);
  }

  // The screen wipes the password it handed over after finish(), when the system has its parcelled copy.
  static void keep(Activity a,String psw)
  {
    if (psw!=null)
      shadowOf(a).getResultIntent().putExtra("respsw",psw.toCharArray());
  }

  // Answers the password prompt the parent shows.
  static void typePassword(Activity parent,String psw)
  {
    GetPassword p=Drive.next(parent,GetPassword.class);
    type(p,R.id.getpsw_edit,psw);
    p.btnok_clicked(null);
    keep(p,psw);
    Drive.back(p);
  }

  // Answers the password prompt the background command shows.
  static void password(BackgroundCommand bc,String psw)
  {
    // The prompt was started by the background command, so the answer goes back to it, and its
    // task runs on until the next prompt or its end.
    typePassword(bc,psw);
    Drive.waitFor(bc);
  }

  // Menu Add -> archive name and format on the general page -> background command.
  BackgroundCommand add(String arcName,int formatId,String psw,String... names)
  {
    Drive.select(main,names);
    Drive.menu(main,R.id.maincmd_add);
    GetArcNameActivity a=Drive.next(main,GetArcNameActivity.class);
    ((RadioGroup)a.findViewById(R.id.getarc_format_group)).check(formatId);
    type(a,R.id.getarc_name,arcName);
    // The password is set from the archive-name screen through its own prompt, before OK is
    // pressed.
    if (psw!=null)
    {
      a.findViewById(R.id.getarc_setpsw).performClick();
      typePassword(a,psw);
    }
    a.btnok_clicked(null);
    keep(a,psw);
    Drive.back(a);
    return Drive.runBackground(main);
  }

  @Test
  public void openingArchivesListsItemsAndInfo() throws Exception
  {
    // Columns: archive, listing of its root, type shown, file count, folder count and comment.
    String[][] expect={{"docs.zip","[docs, a.txt]","ZIP","2","1","Letters of the week"},
                       {"secret.zip","[s1.txt, s2.txt]","ZIP","2","0",""},
                       {"pack.rar","[rdir, top.txt]","RAR4","2","1",""}};
    for (String[] e : expect)
    {
      open(e[0]);
      assertEquals(e[1],Drive.names(main).toString());
      Drive.menu(main,R.id.maincmd_info);
      InfoArchive info=Drive.next(main,InfoArchive.class);
      // Only docs.zip has a comment, and reading it runs through a background command started by
      // the info screen; the others need none.
      if (!e[5].isEmpty())
        Drive.runBackground(info); // Reads the comment.
      assertEquals(e[2],text(info,R.id.info_arc_type));
      assertEquals(e[3],text(info,R.id.info_file_count));
      assertEquals(e[4],text(info,R.id.info_folder_count));
      assertEquals(e[5],text(info,R.id.info_arc_comment_text));
      // The ".." row leaves the archive and returns to the folder listing before the next archive
      // is opened.
      Drive.tap(main,"..");
    }
    Drive.tap(main,"fake.zip");
    BackgroundCommand bc=Drive.runBackground(main);
    // A file named .zip that is not an archive reports the bad-archive error with its path and
    // leaves the list out of archive mode.
    assertEquals(String.format(StrF.st(R.string.error_bad_archive),new File(dir,"fake.zip").getPath()),messages(bc));
    assertFalse(main.listViewer.arcMode);
  }

  @Test
  public void leavingTheListingBeforeItsProgressShows() throws Exception
  {
    Drive.tap(main,"docs.zip");
    // Built by hand and only created and started, so the command is not resumed and its first
    // progress update stays queued on the main looper.
    ActivityController<BackgroundCommand> bc=Robolectric.buildActivity(BackgroundCommand.class,shadowOf(main).getNextStartedActivityForResult().intent).create().start();
    // Waits until the task has posted something to the main looper, failing after a minute.
    for (long end=System.currentTimeMillis()+60000;shadowOf(Looper.getMainLooper()).isIdle();Thread.sleep(5))
      assertTrue("no progress posted",System.currentTimeMillis()<end);
    bc.pause().stop().destroy(); // The user leaves before the posted progress runs.
    Drive.idle();
    // Destroying the command before its queued progress runs must still leave the main list
    // outside the archive.
    assertFalse(main.listViewer.arcMode);
  }

  @Test
  public void extractAllAnsweringTheReplacePrompt() throws Exception
  {
    // An existing a.txt in the destination makes the extraction stop at the replace prompt, which
    // names that file.
    Archives.text(new File(out,"a.txt"),"old");
    BackgroundCommand bc=extract("docs.zip");
    AskReplace ask=Drive.next(bc,AskReplace.class);
    assertEquals(new File(out,"a.txt").getPath(),text(ask,R.id.askreplace_filename1));
    ask.btnreplace_clicked(null);
    Drive.back(ask);
    Drive.waitFor(bc);
    Drive.back(bc);

    assertEquals("alpha",Archives.read(new File(out,"a.txt")));
    assertEquals("beta",Archives.read(new File(out,"docs/b.txt")));
    assertEquals(Arrays.asList("docs","a.txt"),Drive.names(main)); // The destination is shown.
  }

  @Test
  public void extractSelectedItemsOfAnArchiveFolder() throws Exception
  {
    open("pack.rar");
    Drive.tap(main,"rdir");
    // Inside the RAR's rdir folder, only the selected r.txt is extracted, into the destination
    // root without its folder.
    Drive.back(extract("r.txt"));
    assertEquals("rar inside",Archives.read(new File(out,"r.txt")));
    assertEquals(Arrays.asList("r.txt"),Arrays.asList(out.list()));
  }

  @Test
  public void extractEncryptedAnsweringThePasswordWrongThenRight() throws Exception
  {
    BackgroundCommand bc=extract("secret.zip");
    // The wrong password fails s1.txt, reported once as a bad-password error. The prompt then
    // comes again for s2.txt, which the right password extracts.
    password(bc,"wrong");
    password(bc,Archives.PASSWORD); // Asked again for the next file.
    Drive.back(bc);

    assertEquals(String.format(StrF.st(R.string.error_bad_psw),new File(dir,"secret.zip").getPath()),messages(bc));
    assertFalse(new File(out,"s1.txt").exists());
    assertEquals("secret s2.txt",Archives.read(new File(out,"s2.txt")));
  }

  @Test
  public void testReportsSuccessAndTheErrorOfADamagedZip() throws Exception
  {
    Drive.select(main,"docs.zip");
    Drive.menu(main,R.id.maincmd_test);
    assertEquals(StrF.st(R.string.bckcmd_test_success),messages(Drive.runBackground(main)));

    Drive.select(main,"docs.zip","bad.zip");
    Drive.menu(main,R.id.maincmd_test);
    // Testing both archives reports only the CRC error of a.txt in bad.zip; no success message for
    // docs.zip appears.
    assertEquals(String.format(StrF.st(R.string.error_checksum),"a.txt"),messages(Drive.runBackground(main)));
  }

  @Test
  public void addFilesAndAFolderToANewZipThenToItWithPassword() throws Exception
  {
    // The folder is added with its contents, and its entries come before notes.txt in the new
    // archive.
    add("new.zip",R.id.getarc_format_zip,null,"notes.txt","photos");
    File zip=new File(dir,"new.zip");
    assertEquals(Arrays.asList("photos/","photos/p1.txt","notes.txt"),Archives.entries(zip));
    assertTrue(Drive.names(main).contains("new.zip"));

    // Adding to the existing new.zip appends more.txt, AES-encrypted with the password, and keeps
    // the earlier entries.
    add("new.zip",R.id.getarc_format_zip,"pw","more.txt");
    assertEquals(Arrays.asList("photos/","photos/p1.txt","notes.txt","more.txt"),Archives.entries(zip));
    try (ZipFile z=new ZipFile(zip,"pw".toCharArray()))
    {
      FileHeader h=z.getFileHeader("more.txt");
      assertEquals(EncryptionMethod.AES,h.getEncryptionMethod());
      assertEquals("more",new String(z.getInputStream(h).readAllBytes(),"UTF-8"));
    }
  }

  @Test
  public void choosingRarFormatEndsWithTheCantCreateMessage() throws Exception
  {
    BackgroundCommand bc=add("docs.rar",R.id.getarc_format_rar,null,"docs.zip");
    // The messages are passed as the failure text, so a mismatch shows what was actually reported.
    assertTrue(messages(bc),messages(bc).startsWith("! This archive engine can't create"));
    assertFalse(new File(dir,"docs.rar").exists());
  }

  @Test
  public void deleteAndRenameInsideAZip() throws Exception
  {
    open("docs.zip");
    Drive.select(main,"docs");
    Drive.menu(main,R.id.maincmd_delete);
    MessageBox ask=Drive.next(main,MessageBox.class);
    ask.btnyes_clicked(null);
    Drive.back(ask);
    Drive.runBackground(main);
    // The first run deletes the entry; the second lists the archive again.
    Drive.runBackground(main); // Lists it again.
    assertEquals(Arrays.asList("a.txt"),Drive.names(main));

    Drive.contextMenu(main,"a.txt",R.id.menu_mainctx_rename);
    CmdRename rename=Drive.next(main,CmdRename.class);
    type(rename,R.id.getstring_string,"alpha.txt");
    rename.btnok_clicked(null);
    Drive.runBackground(rename); // Main gets the rename's result when the progress screen has closed.
    Drive.back(rename);
    Drive.runBackground(main);
    assertEquals(Arrays.asList("alpha.txt"),Drive.names(main));
    assertEquals(Arrays.asList("alpha.txt"),Archives.entries(new File(dir,"docs.zip")));
  }

  @Test
  public void repairRebuildsAZipWithACutOffCentralDirectory() throws Exception
  {
    Drive.select(main,"cut.zip");
    Drive.menu(main,R.id.maincmd_repair);
    CmdRepair repair=Drive.next(main,CmdRepair.class);
    repair.btnok_clicked(null);
    Drive.back(repair);
    Drive.runBackground(main);

    File rebuilt=new File(dir,"rebuilt.cut.zip");
    // The repaired copy goes in the same folder, named by prefixing "rebuilt." to the file name:
    // cut.zip gives rebuilt.cut.zip.
    assertEquals(rebuilt.getPath(),CmdRepair.getRepairedName(new File(dir,"cut.zip").getPath()));
    assertEquals(Archives.entries(new File(dir,"docs.zip")),Archives.entries(rebuilt));
    assertTrue(Drive.names(main).contains("rebuilt.cut.zip"));
  }

  @Test
  public void benchmarkShowsASpeedAndStopsOnCancel()
  {
    Drive.menu(main,R.id.maincmd_benchmark);
    BackgroundCommand bc=Drive.next(main,BackgroundCommand.class);
    // Idles until the command shows a current speed, failing after a minute.
    for (long end=System.currentTimeMillis()+60000;text(bc,R.id.bckcmd_curspeed).isEmpty();Drive.idle())
      assertTrue("no speed shown",System.currentTimeMillis()<end);
    // Drops every non-digit, so a text such as "1,234 KB/s" parses as 1234, which must be above
    // zero.
    assertTrue(Long.parseLong(text(bc,R.id.bckcmd_curspeed).replaceAll("\\D",""))>0);
    bc.btncancel_clicked(null);
    Drive.waitFor(bc);
    // Cancel ends the task and finishes the command's screen.
    assertTrue(bc.fragment.isDone());
    assertTrue(bc.isFinishing());
  }
}
