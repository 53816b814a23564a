package com.ralnevex.rar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.util.HashMap;

// Icons of the non-archive files in the list: the icon of the app opening the file type,
// looked up in the background once per extension.
public enum GetIcon
{
  INSTANCE;

  private final HashMap<String,Drawable> icons=new HashMap<>(); // Icon by lowercase extension.
  private volatile boolean disableBackground;

  public static GetIcon getInstance()
  {
    return INSTANCE;
  }

  // Settings changed: load the icons again.
  public void setConfig()
  {
    synchronized (icons)
    {
      icons.clear();
    }
  }

  // Stop or restart the background loading while the activity is paused.
  public void setDisableBackground(boolean disable)
  {
    disableBackground=disable;
  }

  // Icons were made for the old activity theme.
  public void onActivityRecreate()
  {
    setConfig();
  }

  // Set the icon of the file; the view tag holds fullName until the view is reused for another file.
  public void getIcon(boolean inArchive,String name,final String fullName,final ImageView view)
  {
    final String ext=PathF.getExt(name).toLowerCase();
    Drawable icon;
    synchronized (icons)
    {
      icon=icons.get(ext);
    }
    view.setImageDrawable(copy(icon));
    if (icon!=null || disableBackground)
      return;
    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
      @Override
      public void run()
      {
        if (disableBackground)
          return;
        final Drawable icon=loadIcon(ext);
        synchronized (icons)
        {
          icons.put(ext,icon);
        }
        view.post(new Runnable() {
          @Override
          public void run()
          {
            if (fullName.equals(view.getTag()))
              view.setImageDrawable(copy(icon));
          }
        });
      }
    });
  }

  // Own copy for each view, so views sharing an icon do not share its bounds.
  private static Drawable copy(Drawable icon)
  {
    Drawable.ConstantState state=icon==null ? null:icon.getConstantState();
    return state==null ? icon:state.newDrawable();
  }

  private static Drawable loadIcon(String ext)
  {
    PackageManager pm=App.ctx().getPackageManager();
    String mime=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    Intent intent=new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.parse("file:///x."+ext),mime==null ? "*/*":mime);
    ResolveInfo ri=pm.resolveActivity(intent,0);
    if (ri==null || ri.activityInfo==null)
      return pm.getDefaultActivityIcon();
    return ri.loadIcon(pm);
  }
}
