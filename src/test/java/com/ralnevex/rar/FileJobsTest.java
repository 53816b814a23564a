package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest
{
  File dir;
  MainActivity main;

  @Before
  public void setUp() throws Exception
  {
    dir=new File(Environment.getExternalStorageDirectory(),"files");
    new File(dir,"sub").mkdirs();
    write(new File(dir,"a.txt"),"alpha");
    write(new File(dir,"sub/b.txt"),"beta");
    main=Launch.toMainScreen(dir.getPath());
  }

  static void write(File f,String text) throws Exception
  {
    try (FileOutputStream out=new FileOutputStream(f))
    {
      out.write(text.getBytes("UTF-8"));
    }
  }

  @Test
  public void deleteFiles()
  {
    Drive.select(main,"a.txt","sub");
    Drive.menu(main,R.id.maincmd_delete);
    MessageBox ask=Drive.next(main,MessageBox.class);
    ask.btnyes_clicked(null);
    Drive.back(ask);
    Drive.runBackground(main);

    assertFalse(new File(dir,"a.txt").exists());
    assertFalse(new File(dir,"sub").exists());
    assertEquals(Arrays.asList(),Drive.names(main));
  }
}
