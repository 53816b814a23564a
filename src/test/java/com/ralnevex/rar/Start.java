package com.ralnevex.rar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric, its host here, as a user's first start would; prints the main screen and
 * saves it as a PNG. Run: mvn -q test -Dtest=Start -Dstart.folder=/some/folder [-Dstart.png=target/main-screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
  @Test
  public void start() throws Exception
  {
    // Without -Dstart.folder the property is null, and the stored start folder stays unchanged.
    MainActivity main=Launch.toMainScreen(System.getProperty("start.folder"));
    System.out.println("Title:  "+main.getTitle());
    System.out.println("Status: "+Launch.texts(main.findViewById(R.id.mainlist_status)).trim()
                       +"  "+Launch.texts(main.findViewById(R.id.mainlist_status_right)).trim());
    for (String row : Launch.rows(main))
      System.out.println("  "+row);

    View screen=main.getWindow().getDecorView();
    Bitmap bitmap=Bitmap.createBitmap(screen.getWidth(),screen.getHeight(),Bitmap.Config.ARGB_8888);
    // Drawing gives real pixels only because the class runs in Robolectric's native graphics mode.
    screen.draw(new Canvas(bitmap));
    // A relative path is resolved from the working directory. Its folder must exist, or
    // FileOutputStream throws.
    String png=System.getProperty("start.png","target/main-screen.png");
    try (FileOutputStream out=new FileOutputStream(png))
    {
      // PNG is lossless, so the quality value of 100 is ignored.
      bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
    }
    System.out.println("Screen saved to "+png);
  }
}
