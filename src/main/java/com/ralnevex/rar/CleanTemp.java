package com.ralnevex.rar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;

// Cleans old temporary folders used by "Open in External Program" feature.
public class CleanTemp extends BroadcastReceiver
{
  public long externalStartedTime;
  private static long lastOldDelete;

  // Half an hour.
  private static int AGE_TO_DELETE = 30*60;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    deleteOld(context, false);
  }

  public static void setReceiver() // Set action to fire after AGE_TO_DELETE interval.
  {
    Context ctx = App.ctx();
    Intent intent = new Intent("com.ralnevex.rar.CLEAN_TEMP");
    intent.setClass(ctx, CleanTemp.class);
    try
    {
      // One-shot broadcast. Setting an alarm with the same intent again replaces the one already
      // pending.
      PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, android.app.PendingIntent.FLAG_ONE_SHOT);
      AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AGE_TO_DELETE*1000, sender);
    } catch (SecurityException e) {} // Not supposed to happen, because we set our own receiver here.
  }

  // Called either by timer or after external process finished.
  public static void deleteOld(Context context, boolean external)
  {
    // When called after an external program, skip repeated calls made within a minute.
    long curTime = System.currentTimeMillis();
    if (external && curTime-lastOldDelete<1000*60)
      return;
    // Timer runs also update this, so an external call within a minute of a timer run is skipped
    // too.
    lastOldDelete = curTime;

    File extDir = context.getExternalFilesDir(null);
    if (extDir==null)
      return;
    File extFile = new File(extDir.getAbsolutePath());
    File[] allFiles = extFile.listFiles();
    if (allFiles!=null)
      for (File file : allFiles)
      {
        String name = file.getName();
        if (file.isDirectory() && name.startsWith(OpenExternalFile.TEMP_PREFIX))
        {
          long time = 0;
          int b;
          // Takes the first run of digits in the folder name as its creation time in ms; "x123y"
          // gives 123. With no digits, time stays 0 and the folder counts as old.
          for (b=0;b<name.length() && !Character.isDigit(name.charAt(b));b++) { }
          int e;
          for (e=b;e<name.length() && Character.isDigit(name.charAt(e));e++) { }
          try{ time = Long.valueOf(name.substring(b, e)); } catch (NumberFormatException exc) { }
          if (curTime-time>=AGE_TO_DELETE*1000)
          {
            CmdDelete.deleteItem(file, null, null); // Delete old folder.
          }
        }
      }
  }
}
