/*
 * Checks that choosing "Size" as the sort order in settings re-sorts the main list when the user
 * returns to it.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
  @Test
  public void sortOrderChosenInSettingsSortsTheList() throws Exception
  {
    File dir=new File(Environment.getExternalStorageDirectory(),"sort");
    dir.mkdirs();
    String[] names={"b_small.txt","a_big.bin","c_mid.dat"};
    int[] sizes={1,300,50};
    for (int i=0;i<names.length;i++)
      try (RandomAccessFile f=new RandomAccessFile(new File(dir,names[i]),"rw"))
      {
        // setLength gives each file its size without writing any content.
        f.setLength(sizes[i]);
      }
    MainActivity main=Launch.toMainScreen(dir.getPath());
    // The default order is by name.
    assertEquals(Arrays.asList("a_big.bin","b_small.txt","c_mid.dat"),Drive.names(main));

    Drive.menu(main,R.id.maincmd_settings);
    SettingsActivity settings=Drive.next(main,SettingsActivity.class);
    PreferenceFragment prefs=(PreferenceFragment)settings.getFragmentManager().findFragmentById(R.id.settings_content_frame);
    ListPreference sort=(ListPreference)prefs.findPreference("prefs_sort");
    sort.setValue("Size"); // Largest first.
    // The preference summary follows the chosen entry.
    assertEquals(sort.getEntry(),sort.getSummary());
    settings.onBackPressed();
    Drive.back(settings);

    // Sorted by size, largest first: 300, 50, 1.
    assertEquals(Arrays.asList("a_big.bin","c_mid.dat","b_small.txt"),Drive.names(main));
  }
}
