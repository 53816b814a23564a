/*
 * Shows one ongoing notification that mirrors a background operation: the activity title, the
 * current file name or benchmark speed, and a progress bar. add() must run first to set the icon,
 * time and tap intent and post the first version. After that, update() and progress() refresh the
 * notification, each at most once per second, and complete() turns it into a dismissable 100%
 * notice. The two methods share updateDelayed: a text refresh skipped by the throttle is done by
 * the next progress() call that gets past its own throttle. On API 26+ the constructor creates a
 * channel, and the overridden build() moves every notification onto it.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

public class BackgroundNotify
{
  /**
   * Host activity whose title and views supply the notification text; it is also the context for
   * the system service and the tap intent.
   */
  Activity activity;
  android.app.NotificationManager mNotificationManager;
  NotificationCompat.Builder mBuilder;
  /**
   * Time of the last progress post; 0 means none yet, so the first call is never throttled.
   */
  long lastProgressTime;
  long lastUpdateTime;
  /**
   * Set when update() was throttled, so progress() knows it must redo the text as well as the bar.
   */
  boolean updateDelayed;
  /**
   * Stored by add() and read by update() to choose which view supplies the content text.
   */
  int opType;

  private static final String CHANNEL_ID = "rar_channel_0";
  /**
   * Every notify() and cancel() uses this one id, so each post replaces the previous notification
   * instead of adding another.
   */
  private static final int NOTIFY_RAR = 0;

  BackgroundNotify(Activity activity)
  {
    this.activity = activity;
    mNotificationManager = (android.app.NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // NotificationChannel is API 26+. Creating it here is safe with 'if'.
    {
      String channelName = StrF.st(R.string.btn_background);
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
      mNotificationManager.createNotificationChannel(channel);
    }

    mBuilder = new NotificationCompat.Builder(activity)
    {
      @Override
      public android.app.Notification build() // 25.3.1's builder has no channel: put the notification on CHANNEL_ID here.
      {
        android.app.Notification n = super.build();
        // recoverBuilder() rebuilds a platform builder from the finished notification so
        // setChannelId() can be applied; below API 26 the notification is returned as built.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? android.app.Notification.Builder.recoverBuilder(BackgroundNotify.this.activity, n).setChannelId(CHANNEL_ID).build() : n;
      }
    };
  }

  void add(int opType)
  {
    this.opType = opType;
    mBuilder.setSmallIcon(R.drawable.ic_stat_notify_rar);
    mBuilder.setWhen(System.currentTimeMillis());
    mBuilder.setOnlyAlertOnce(true);
    Intent notificationIntent = new Intent(activity, MainActivity.class);
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    // Tapping the notification sends a MAIN/LAUNCHER intent to MainActivity, as the launcher icon
    // would.
    PendingIntent intent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);
    mBuilder.setContentIntent(intent);
    update();
  }

  // We update title'n'text every second only.
  void update()
  {
    long time = System.currentTimeMillis();
    // Example: the last update at 5000 ms and a call at 5600 ms give 600 < 1000, so the refresh is
    // deferred; a call at 6000 ms goes through.
    if (lastUpdateTime!=0 && time-lastUpdateTime<1000)
    {
      updateDelayed = true;
      return;
    }
    lastUpdateTime = time;
    updateDelayed = false;

    String cleanTitle = activity.getTitle().toString();
    String filename;
    if (opType==7) // Benchmark.
    {
      TextView tv = (TextView)activity.findViewById(R.id.bckcmd_curspeed);
      String curspeed = tv==null ? "":tv.getText().toString();
      filename = StrF.st(R.string.benchmark_curspeed)+ "  "+curspeed;
    }
    else
    {
      TextView tv = (TextView)activity.findViewById(R.id.bckcmd_filename);
      String arcfile = tv==null ? "":tv.getText().toString();
      filename = PathF.pointToName(arcfile);
    }
    mBuilder.setContentTitle(cleanTitle);
    mBuilder.setContentText(filename);
    mBuilder.setOngoing(true); // User cannot delete notification, until complete or closed directly.
    // A SecurityException while posting is swallowed so a failed post does not stop the caller.
    try{ mNotificationManager.notify(NOTIFY_RAR, mBuilder.build()); } catch (SecurityException e) {}
  }

  void delete() { mNotificationManager.cancel(NOTIFY_RAR); }

  // Called when the operation is done.
  void complete()
  {
    mBuilder.setTicker(StrF.st(R.string.operation_completed));
    mBuilder.setContentText(StrF.st(R.string.operation_completed));
    // A percent of 100 bypasses progress()'s throttle, so the bar is always shown full here.
    progress(100);
    mBuilder.setOngoing(false); // The completed notification can be dismissed.
    mNotificationManager.notify(NOTIFY_RAR, mBuilder.build());
  }

  public void progress(int percent)
  {
    long time = System.currentTimeMillis();
    // Only intermediate values are throttled; 100 always passes.
    if (lastProgressTime!=0 && time-lastProgressTime<1000 && percent!=100)
      return;
    lastProgressTime = time;
    mBuilder.setProgress(100, percent, false);
    // A deferred text update is done now, and its notify() also carries the new progress;
    // otherwise only the bar changes and the notification is reposted.
    if (updateDelayed)
      update();
    else
      try{ mNotificationManager.notify(NOTIFY_RAR, mBuilder.build()); } catch (Exception e) { return; }
  }
}
