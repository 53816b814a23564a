/*
 * Static helpers with no shared state: percentage arithmetic, appending timestamped lines to a log
 * file in external storage, keeping a button enabled only while an edit field has text, and HTML
 * to Spanned conversion across Android versions.
 */
package com.ralnevex.rar;

import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MixF
{ 
  static public int toPercent(long part,long total)
  {
    // Caps the result at 100: a part of 150 out of a total of 100 gives 100 here, while
    // toPercentUnlim gives 150.
    return total<part?100:toPercentUnlim(part,total);
  }
  
  static public int toPercentUnlim(long part,long total)
  {
    // A zero total gives 0 instead of dividing by zero; integer division truncates, so 199 out of
    // 1000 gives 19.
    return total==0?0:(int)(part*100/total);
  }

  // Appends a timestamped line to rarlog.txt in external storage.
  static public void log(String string)
  {
    String logfile=PathF.addEndSlash(Environment.getExternalStorageDirectory().getAbsolutePath())+"rarlog.txt";
    SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    String time=format.format(Calendar.getInstance().getTime());
    // println adds the platform line separator after this "\r".
    string=time+": "+string+"\r";
    PrintWriter log=null;
    try
    {
      // Append mode keeps earlier entries and creates the file if it does not exist.
      log=new PrintWriter(new BufferedWriter(new FileWriter(logfile,true)));
      log.println(string);
    }
    catch(IOException e)
    {
      if (log!=null)
        log.close();
      // The scan is also requested on the failure path, so ScanMedia.scanMedia gets the log path
      // whether or not the write succeeded.
      ScanMedia.scanMedia(new String[]{logfile});
      return;
    }
    finally
    {
      if (log!=null)
        log.close();
    }
    ScanMedia.scanMedia(new String[]{logfile});
  }

  static void disableOkIfEmpty(final AppCompatActivity activity,int id_textedit,int id_button)
  {
    EditText edit=(EditText)activity.findViewById(id_textedit);
    final Button btnok=(Button)activity.findViewById(id_button);
    edit.addTextChangedListener(new TextWatcher()
    {
      // Runs only after a text change, so the button keeps its initial state until the first edit;
      // clearing the field disables it.
      public void afterTextChanged(Editable str) { btnok.setEnabled(str.length()>0);}
      public void beforeTextChanged(CharSequence s,int start,int count,int after) { }
      public void onTextChanged(CharSequence s,int start,int before,int count) { }
    });
  }

  static public Spanned fromHtml(String text)
  {
    Spanned result;
    // The two-argument overload exists from API level 24 (N) on, and FROM_HTML_MODE_LEGACY
    // requests the older conversion rules.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
      result=Html.fromHtml(text,Html.FROM_HTML_MODE_LEGACY);
    else
      result=Html.fromHtml(text);
    return result;
  }
}
