/*
 * Checks the ads flow from the first start. The notice dialog tagged adsNotifyTag shows on the
 * first start of the main screen, and accepting it hides the remove-ads menu item. The first file
 * delete records LastAdTime in the shared preferences, a second delete within half an hour leaves
 * that time unchanged, and a later start shows no notice. delete drives one confirmed deletion
 * through the confirmation box and the background command.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
  private static void delete(MainActivity main,String name)
  {
    Drive.select(main,name);
    Drive.menu(main,R.id.maincmd_delete);
    MessageBox ask=Drive.next(main,MessageBox.class);
    // Confirming, then handing the box's result back, starts the background delete, which
    // runBackground runs to its end.
    ask.btnyes_clicked(null);
    Drive.back(ask);
    Drive.runBackground(main);
  }

  @Test
  public void adsNoteOnceThenOneBlankInterstitialPerHalfHour() throws Exception
  {
    File dir=new File(Environment.getExternalStorageDirectory(),"ads");
    dir.mkdirs();
    for (String name : new String[]{"a.txt","b.txt","c.txt"})
      new File(dir,name).createNewFile();
    MainActivity main=Launch.toMainScreen(dir.getPath());

    DialogFragment note=(DialogFragment)main.getFragmentManager().findFragmentByTag("adsNotifyTag");
    assertNotNull("ads note on first start",note);
    ((AlertDialog)note.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Drive.idle();
    assertFalse(((android.support.v7.widget.Toolbar)main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.maincmd_removeads).isVisible());

    delete(main,"a.txt"); // The blank interstitial is shown and closed, then the result is handled.
    long adTime=SystemF.getSharedPref().getLong("LastAdTime",0);
    // Zero is the default of this read, so a non-zero value shows the ad time was stored.
    assertNotEquals(0,adTime);
    assertEquals(Arrays.asList("b.txt","c.txt"),Drive.names(main));

    delete(main,"b.txt"); // Within 30 minutes: no ad.
    assertEquals(adTime,SystemF.getSharedPref().getLong("LastAdTime",0));
    assertEquals(Arrays.asList("c.txt"),Drive.names(main));

    MainActivity again=(MainActivity)Launch.start(new Intent(main,MainActivity.class));
    assertNull("no ads note on the next start",again.getFragmentManager().findFragmentByTag("adsNotifyTag"));
  }
}
