package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Shows a notice that can be hidden for good, with its "do not show again" state kept in
 * preferences.
 */
public class OneTimeNotify extends AppCompatActivity
{
  static final String KEY_DONE_EXT_CARD="one_time_notify_done_extcard", KEY_STATE_EXT_CARD="one_time_notify_state_extcard";
  enum MsgType { EXTERNAL_CARD };

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    SystemF.setTheme(this,3);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_one_time_notify);

    Intent f_intent=getIntent();
    String notifyTitle=f_intent.getStringExtra("notifytitle");
    setTitle(notifyTitle);
    String notifyMsg=f_intent.getStringExtra("notifymsg");
    TextView messageText=(TextView)findViewById(R.id.onetimenotify_info);
    messageText.setText(MixF.fromHtml(notifyMsg));

    SharedPreferences prefs=SystemF.getSharedPref();
    // The checkbox defaults to checked, and DONE is written as soon as the dialog opens. By
    // default the notice therefore shows only once unless the user unchecks the box.
    boolean notNotifyAgain=prefs.getBoolean(KEY_STATE_EXT_CARD,true);

    final SharedPreferences.Editor editor=prefs.edit();
    editor.putBoolean(KEY_DONE_EXT_CARD,notNotifyAgain);
    editor.apply();

    final CheckBox notAgain=(CheckBox)findViewById(R.id.onetimenotify_notshowagain);
    notAgain.setChecked(notNotifyAgain);
    notAgain.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v)
      {
        boolean checked=notAgain.isChecked();
        // Both keys follow the checkbox, so unchecking it makes show() display the notice again
        // next time.
        editor.putBoolean(OneTimeNotify.KEY_DONE_EXT_CARD,checked);
        editor.putBoolean(OneTimeNotify.KEY_STATE_EXT_CARD,checked);
        editor.apply();
      }
    });
  }

  public void btnok_clicked(View view)
  {
    setResult(RESULT_OK);
    finish();
  }

  public void btnhelp_clicked(View view)
  {
    Intent f_intent=getIntent();
    String helpTopic=f_intent.getStringExtra("helptopic");
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic",helpTopic);
    startActivity(intent);
  }

  public static void show(Activity act,MsgType type)
  {
    if (type==MsgType.EXTERNAL_CARD)
    {
      SharedPreferences prefs=SystemF.getSharedPref();
      // Nothing is shown once the notice has been marked as done.
      if (prefs.getBoolean(KEY_DONE_EXT_CARD,false))
        return;

      Intent intent=new Intent(act,OneTimeNotify.class);

      // The message is HTML and is rendered through fromHtml in onCreate.
      String extCardPath="<p>&emsp;<b>"+ExternalCard.getPath(true)+"</b></p>";
      String notifyMsg=String.format(StrF.st(R.string.extcard_ro_info1),extCardPath);
      notifyMsg+=" "+StrF.st(R.string.extcard_ro_info2);
      notifyMsg+="<br><br>"+StrF.st(R.string.extcard_ro_info4)+" "+StrF.st(R.string.extcard_ro_info5);
      intent.putExtra("notifymsg",notifyMsg);

      intent.putExtra("notifytitle",StrF.st(R.string.extcard_title));

      intent.putExtra("notifykey",KEY_DONE_EXT_CARD);

      intent.putExtra("helptopic","external_sdcard.html");

      act.startActivityForResult(intent,28);
    }
  }
}
