/*
 * Shows a breadcrumb picker with one button per level of the folder path given in the starting
 * intent. When an archive name is also given, it adds one button for the archive and one for each
 * level of the folder inside it. The buttons are built only after the first layout pass reports
 * the container width, and are then wrapped into rows no wider than that width. Tapping a button
 * returns its archive name and path with RESULT_OK, and the cancel handler returns
 * RESULT_CANCELED.
 */
package com.ralnevex.rar;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class UpMultiple extends AppCompatActivity {
  /**
   * Container width in pixels. 0 means not yet measured, so it also serves as the run-once flag
   * for building the buttons.
   */
  int maxWidth=0;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 3);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_up_multiple);

    final LinearLayout linearLayout=(LinearLayout)findViewById(R.id.upmult_linearlayout);
    linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        // Global layout callbacks fire repeatedly, so this guard builds the buttons only once, and
        // keeps waiting while the measured width is still 0.
        if(maxWidth==0)
        {
          maxWidth=linearLayout.getWidth();
          createButtons();
        }
      }
    });
  }

  private void createButtons()
  {
    Intent intent=getIntent();

    String folderName=intent.getStringExtra("foldername");
    LinearLayout layoutMain=(LinearLayout)findViewById(R.id.upmult_linearlayout);

    ArrayList<Button> butAll=new ArrayList<>();
    // Root button. Every folder-level button gets a null archive tag, which the click handler
    // passes back as the arcname extra.
    Button button=createButton(null, "/","/",butAll);

    String cut=folderName;
    String path="";
    String display="";
    int start= folderName.startsWith("/") ? 1 : 0;
    // Each segment becomes a button that shows the segment and is tagged with the prefix up to it.
    // For example, "/sdcard/Download" yields "sdcard" with path "/sdcard" and "Download" with path
    // "/sdcard/Download". A leading slash is skipped so no empty first segment appears.
    while(start<cut.length()) {
      int end=cut.indexOf('/',start);
      if(end==-1)
        end=cut.length();

      display=cut.substring(start,end);
      path=cut.substring(0,end);
      button=createButton(null, path,display,butAll);

      if(end==cut.length()) break;
      start=end+1;
    }

    String arcname=intent.getStringExtra("arcname");
    if(arcname!=null)
    {
      // Archive root button: its path inside the archive is empty, and its colour depends on
      // whether the theme is light, which sets it apart from the folder buttons.
      button=createButton(arcname,"",PathF.pointToName(arcname),butAll);
      button.setTextColor(SystemF.isLightTheme() ? 0xff283593:0xffc5cae9);
      String arcdir=intent.getStringExtra("arcdir");
      // Expects an "arcdir" extra whenever "arcname" is set. It is split the same way as the
      // folder path, and each button is tagged with the archive name.
      start= arcdir.startsWith("/") ? 1 : 0;
      while(start<arcdir.length()) {
        int end=arcdir.indexOf('/',start);
        if(end==-1)
          end=arcdir.length();

        display=arcdir.substring(start,end);
        path=arcdir.substring(0,end);
        button=createButton(arcname,path,display,butAll);

        if(end==arcdir.length()) break;
        start=end+1;
      }
    }

    addButtons(layoutMain,butAll);
  }

  private Button createButton(String arcname, String path, final String display, ArrayList<Button> butAll) {
    Button button=(Button)View.inflate(this,R.layout.up_multiple_button,null);
    button.setText(display);
    butAll.add(button);

    button.setTag(R.id.tag_arcname, arcname);
    button.setTag(R.id.tag_path,path);
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Reads back the tags set in createButton, so the result carries the archive name and path
        // of the button tapped.
        String arcname=(String)v.getTag(R.id.tag_arcname);
        String path=(String)v.getTag(R.id.tag_path);

        Intent intret= new Intent();
        intret.putExtra("arcname",arcname);
        intret.putExtra("foldername",path);
        setResult(RESULT_OK, intret);
        finish();
      }
    });

    return button;
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  private void addButtons(LinearLayout layoutMain, ArrayList<Button> butAll)
  {
    // Rebuilds the rows from scratch. Each row is a horizontal LinearLayout that is filled until
    // the running width reaches maxWidth.
    layoutMain.removeAllViews();

    LinearLayout layout=new LinearLayout(this);
    ActionBar.LayoutParams layoutParams=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);
    layout.setLayoutParams(layoutParams);

    int horlen=0;
    for(Button button : butAll)
    {
      // measure(0,0) requests the unspecified, natural size, because the button is not attached to
      // a parent yet.
      button.measure(0,0);
      horlen+=button.getMeasuredWidth();
      // Example with maxWidth 500 and widths 200, 200 and 150: the totals are 200, 400, then 550.
      // That closes the first row with two buttons, starts the next row with the third, and resets
      // the total to 150.
      if(horlen>=maxWidth)
      {
        layoutMain.addView(layout);
        layout=new LinearLayout(this);
        layoutParams=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.addView(button);
        horlen=button.getMeasuredWidth();
      }
      else
        layout.addView(button);
    }
    // Adds the last, partly filled row, because the loop adds a row only when it overflows.
    layoutMain.addView(layout);
  }

}
