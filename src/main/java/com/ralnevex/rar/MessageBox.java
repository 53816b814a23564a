/*
 * Shows a message as its own activity and sends the user's choice back to the activity that
 * started it. show packs the type, title and text into the intent and starts it for a result under
 * reqcode; onCreate reads them back; each button handler sets a result and closes.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class MessageBox extends AppCompatActivity
{
  static final int MB_OK=0;
  /**
   * A flag bit OR-ed onto the base type, so MB_OK|MB_ATTENTION still gets the OK layout but with
   * highlighted text.
   */
  static final int MB_ATTENTION=0x40000000;

  static public void show(AppCompatActivity parent,int msgtype,String title,String text,int reqcode)
  {
    Intent intent=new Intent(parent,MessageBox.class);
    intent.putExtra("msgtype",msgtype);
    intent.putExtra("msgtitle",title);
    intent.putExtra("msgtext",text);
    parent.startActivityForResult(intent,reqcode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,3);
    super.onCreate(savedInstanceState);
    Intent intent=getIntent();
    int msgtype=intent.getIntExtra("msgtype",MB_OK);
    boolean attention=(msgtype & MB_ATTENTION)!=0;
    // The attention bit is masked off before comparing, so any base value other than MB_OK selects
    // the No/Yes layout.
    setContentView((msgtype & (~MB_ATTENTION))==MB_OK ? R.layout.activity_messagebox_ok:R.layout.activity_messagebox_noyes);
    setTitle(intent.getStringExtra("msgtitle"));
    String text = intent.getStringExtra("msgtext");
    TextView t=(TextView)findViewById(R.id.messagebox_info);
    if (attention)
    {
      t.setTextColor(0xFFFF0000);
      t.setTypeface(null,Typeface.BOLD);

      AlphaAnimation alpha = new AlphaAnimation(1, 0.5F);
      alpha.setDuration(1000/*mSecond*/);
      alpha.setRepeatMode(Animation.REVERSE);
      // With REVERSE and three repeats the text fades over four one-second passes (1 to 0.5, back
      // to 1, to 0.5, back) and ends fully opaque.
      alpha.setRepeatCount(3);
      t.startAnimation(alpha);
    }
    t.setText(text);
  }

  public void btnok_clicked(View view)
  {
    setResult(AppCompatActivity.RESULT_OK);
    finish();
  }

  public void btnno_clicked(View view)
  {
    setResult(AppCompatActivity.RESULT_CANCELED);
    finish();
  }

  public void btnyes_clicked(View view)
  {
    // Yes returns RESULT_OK just like OK, and only No returns RESULT_CANCELED.
    setResult(AppCompatActivity.RESULT_OK);
    finish();
  }
}
