/*
 * Starts BackgroundCommand directly with an operation type and a RarJni.LibCmdData, then drives
 * its prompts. setUp makes docs.zip in a fresh folder and names an out folder without creating it.
 * cmd fills the data, run starts the command and runs it until it ends or asks, and answer replies
 * to one replace prompt. The tests cover overwrite modes and replace answers, password prompts,
 * and CRC errors in extract and repair.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

/** The archive engine's rules, run by the program's own background command as its screens start it. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest
{
  File dir,out,zip;

  @Before
  public void setUp() throws Exception
  {
    dir=new File(Environment.getExternalStorageDirectory(),"rules");
    dir.mkdirs();
    zip=Archives.zip(dir,"docs.zip");
    out=new File(dir,"out");
  }

  /**
   * The overwrite mode is a character: in these tests '?' asks, 'R' renames automatically and 'Y'
   * overwrites without asking.
   */
  static RarJni.LibCmdData cmd(File arc,File dest,int overwriteMode,String... names)
  {
    RarJni.LibCmdData d=new RarJni.LibCmdData();
    d.arcName=arc.getPath();
    d.destPath=dest.getPath();
    d.overwriteMode=overwriteMode;
    d.fileNames=names;
    return d;
  }

  // Starts the background command (2 extract, 3 test, 1 add, 6 repair) and runs it until done or it asks.
  static BackgroundCommand run(int opType,RarJni.LibCmdData d)
  {
    Intent i=new Intent(RuntimeEnvironment.getApplication(),BackgroundCommand.class);
    i.putExtra("cmdoptype",opType).putExtra("cmddata",d);
    // setup() takes the activity through create, start and resume before waiting on its task.
    BackgroundCommand bc=Robolectric.buildActivity(BackgroundCommand.class,i).setup().get();
    Drive.waitFor(bc);
    return bc;
  }

  static String messages(BackgroundCommand bc)
  {
    return String.join("\n",bc.fragment.msgList);
  }

  // Answers the replace prompt by a button and lets the command go on.
  static void answer(BackgroundCommand bc,Consumer<AskReplace> button)
  {
    AskReplace ask=Drive.next(bc,AskReplace.class);
    button.accept(ask);
    Drive.back(ask);
    Drive.waitFor(bc);
  }

  @Test
  public void overwriteModesAndReplaceAnswers() throws Exception
  {
    File a=Archives.text(new File(out,"a.txt"),"old"),b=Archives.text(new File(out,"docs/b.txt"),"old");
    // Both target files already exist with "old", and the "*" mask selects every entry.
    BackgroundCommand bc=run(2,cmd(zip,out,'?',"*"));
    answer(bc,ask -> ask.btnskipall_clicked(null)); // Asked once: for docs/b.txt.
    assertTrue(bc.fragment.isDone());
    assertEquals("old",Archives.read(a));
    assertEquals("old",Archives.read(b));

    assertTrue(run(2,cmd(zip,out,'R',"*")).fragment.isDone()); // Renames automatically.
    // A clash is renamed by inserting a number before the extension, so a.txt becomes a(1).txt.
    assertEquals("alpha",Archives.read(new File(out,"a(1).txt")));
    assertEquals("beta",Archives.read(new File(out,"docs/b(1).txt")));

    bc=run(2,cmd(zip,out,'?',"*"));
    answer(bc,ask ->
    {
      ((EditText)ask.findViewById(R.id.askreplace_filename2)).setText(new File(out,"b2.txt").getPath());
      ask.btnrename_clicked(null);
    });
    answer(bc,ask -> ask.btncancel_clicked(null)); // For a.txt.
    // Cancel on the second prompt stops the whole command, so a.txt keeps its old text.
    assertTrue(bc.fragment.isCancelled());
    assertEquals("beta",Archives.read(new File(out,"b2.txt")));
    assertEquals("old",Archives.read(a));

    run(2,cmd(zip,out,'Y',"*"));
    assertEquals("alpha",Archives.read(a));
    assertEquals("beta",Archives.read(b));
  }

  @Test
  public void passwordAskedOnceAndAWrongOneReported() throws Exception
  {
    File aes=Archives.aesZip(dir,"secret.zip");
    BackgroundCommand bc=run(2,cmd(aes,out,'Y',"*"));
    // One password answers for both encrypted entries; no second prompt appears.
    ArchiveJobsTest.password(bc,Archives.PASSWORD); // For both files.
    assertTrue(bc.fragment.isDone());
    assertEquals("secret s1.txt",Archives.read(new File(out,"s1.txt")));
    assertEquals("secret s2.txt",Archives.read(new File(out,"s2.txt")));

    bc=run(3,cmd(aes,out,'Y',"*"));
    ArchiveJobsTest.password(bc,"wrong");
    // After a wrong password on a test run, the prompt comes again. Cancelling it stops the test,
    // which then reports the bad-password error with the archive path.
    GetPassword again=Drive.next(bc,GetPassword.class);
    again.btncancel_clicked(null); // Stops the test.
    Drive.back(again);
    Drive.waitFor(bc);
    assertTrue(bc.fragment.isDone());
    assertEquals(String.format(StrF.st(R.string.error_bad_psw),aes.getPath()),messages(bc));
  }

  @Test
  public void crcErrorReportedAndLeftOutByRepair() throws Exception
  {
    File bad=Archives.damaged(zip,"bad.zip");
    BackgroundCommand bc=run(2,cmd(bad,out,'Y',"*"));
    assertEquals(String.format(StrF.st(R.string.error_checksum),"a.txt"),messages(bc));
    // The entry with the CRC error is not left in the destination, while the good entry beside it
    // is extracted.
    assertFalse(new File(out,"a.txt").exists());
    assertEquals("beta",Archives.read(new File(out,"docs/b.txt")));

    // Repair writes rebuilt.bad.zip to the given folder and drops the damaged entry, keeping docs/
    // and docs/b.txt.
    bc=run(6,cmd(bad,dir,'Y',bad.getPath()));
    assertEquals(String.format(StrF.st(R.string.error_checksum),"a.txt"),messages(bc));
    assertEquals(Arrays.asList("docs/","docs/b.txt"),Archives.entries(new File(dir,"rebuilt.bad.zip")));
  }
}
