package com.ralnevex.rar;

import android.content.SharedPreferences;
import android.widget.Toast;

// Usage hints shown as toast a limited number of times.
public class Hints
{
  static final String HINT_LONG_PRESS_TO_CLOSE="HintLongPressClose";
  static final String HINT_LONG_PRESS_TO_SELECT="HintLongPressSelect";

  // Show the hint unless it was shown maxTimes already.
  public static void showHint(int stringId,String hintId,int maxTimes)
  {
    SharedPreferences prefs=SystemF.getSharedPref();
    int shown=prefs.getInt(hintId,0);
    if (shown>=maxTimes)
      return;
    prefs.edit().putInt(hintId,shown+1).apply();
    Toast.makeText(App.ctx(),stringId,Toast.LENGTH_LONG).show();
  }
}
