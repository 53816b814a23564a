/*
 * Checks that a first start through Launch.toMainScreen opens on the start folder.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  @Test
  public void firstStartShowsTheStartFolder() throws Exception
  {
    File dir=new File(Environment.getExternalStorageDirectory(),"start");
    new File(dir,"sub").mkdirs();
    new File(dir,"a.txt").createNewFile();
    MainActivity main=Launch.toMainScreen(dir.getPath());

    List<String> names=new ArrayList<>();
    for (ListItem item : main.listViewer.fileList)
      names.add(item.name);
    // The file list holds ".." first, then folders, then files.
    assertEquals(Arrays.asList("..","sub","a.txt"),names);
  }
}
