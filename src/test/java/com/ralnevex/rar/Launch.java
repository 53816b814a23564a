package com.ralnevex.rar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Does the host's part of a user's start under Robolectric: launcher, Agree, permissions granted, on to MainActivity. */
public class Launch
{
  /** Starts the manifest's launcher activity and follows the program to its main screen. */
  static MainActivity toMainScreen(String startFolder)
  {
    App app=(App)RuntimeEnvironment.getApplication();
    // A null or empty folder leaves the stored start folder as it is. commit() writes
    // synchronously, so the value is in place before the launcher starts.
    if (startFolder!=null && !startFolder.isEmpty())
      SystemF.getSharedPref().edit().putString("prefs_start_folder",startFolder).commit();

    // The platform's storage permission, which the host knows as dangerous.
    PermissionInfo pi=new PermissionInfo();
    pi.name=android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    pi.protectionLevel=PermissionInfo.PROTECTION_DANGEROUS;
    // Registered so that the program's lookups of this permission's info find it dangerous.
    shadowOf(app.getPackageManager()).addPermissionInfo(pi);

    Intent launcher=app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity gate=start(launcher);
    // A gate that is already finishing went on by itself, so Agree is not pressed.
    if (!gate.isFinishing())
    {
      gate.findViewById(gate.getResources().getIdentifier("Permissionsinfo_btn_agree","id",app.getPackageName())).performClick();
      ShadowActivity.PermissionsRequest request=shadowOf(gate).getLastRequestedPermission();
      // No request means Agree asked for no permission, and the gate's next start is taken as it
      // is.
      if (request!=null)
      {
        // Granted in the shadow application first, so checks made inside
        // onRequestPermissionsResult see the permission held.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted=new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted,PackageManager.PERMISSION_GRANTED);
        gate.onRequestPermissionsResult(request.requestCode,request.requestedPermissions,granted);
      }
    }
    // The gate leads to a splash activity, which starts MainActivity; getNextStartedActivity takes
    // each intent off the record it returns.
    Activity splash=start(shadowOf(gate).getNextStartedActivity());
    MainActivity main=(MainActivity)start(shadowOf(splash).getNextStartedActivity());
    while (shadowOf(main).getNextStartedActivityForResult()!=null); // Drop the start's own records.
    return main;
  }

  /** Creates and starts the activity an intent names, as the system would. */
  static Activity start(Intent intent)
  {
    try
    {
      Class<? extends Activity> cls=Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity=Robolectric.buildActivity(cls,intent).setup().get();
      // Runs the work posted during start-up before the activity is handed back.
      shadowOf(Looper.getMainLooper()).idle();
      return activity;
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The rows the main list shows, each as its texts joined by two spaces. */
  static List<String> rows(MainActivity main)
  {
    ListView list=(ListView)main.findViewById(R.id.mainlist_list);
    List<String> rows=new ArrayList<>();
    for (int i=0;i<list.getAdapter().getCount();i++)
      rows.add(texts(list.getAdapter().getView(i,null,list)).trim());
    return rows;
  }

  /**
   * The texts of visible TextViews, depth first, each followed by two spaces. A hidden view, with
   * all its children, and an empty text give "". For example, "a.txt" and "12 KB" give "a.txt  12
   * KB  ".
   */
  static String texts(View v)
  {
    if (v.getVisibility()!=View.VISIBLE)
      return "";
    if (v instanceof TextView)
      return ((TextView)v).getText().length()==0 ? "" : ((TextView)v).getText()+"  ";
    StringBuilder sb=new StringBuilder();
    if (v instanceof ViewGroup)
      for (int i=0;i<((ViewGroup)v).getChildCount();i++)
        sb.append(texts(((ViewGroup)v).getChildAt(i)));
    return sb.toString();
  }
}
