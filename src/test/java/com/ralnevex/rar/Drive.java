package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives the program's screens under Robolectric as the system and a user would. */
class Drive
{
  /**
   * next fills this and back empties it, so each result is handed back once. back needs a child
   * that next created.
   */
  private static final Map<Activity,Object[]> requests=new HashMap<>(); // Child -> {parent, started intent}.

  static void idle()
  {
    // Robolectric's main looper is paused, so posted work runs only here.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Creates and shows the activity of class cls that parent started for a result. */
  static <T extends Activity> T next(Activity parent,Class<T> cls)
  {
    // Idling first lets a start still queued on the looper reach the shadow.
    idle();
    // This consumes the recorded start, so a later next does not find the same one.
    ShadowActivity.IntentForResult started=shadowOf(parent).getNextStartedActivityForResult();
    assertNotNull("nothing started, expected "+cls.getSimpleName(),started);
    assertEquals(cls.getName(),started.intent.getComponent().getClassName());
    T child=Robolectric.buildActivity(cls,started.intent).setup().get();
    requests.put(child,new Object[]{parent,started.intent});
    idle();
    return child;
  }

  /** Hands the result the child set back to the activity that started it, as the system does. */
  static void back(Activity child)
  {
    Object[] request=requests.remove(child);
    shadowOf((Activity)request[0]).receiveResult((android.content.Intent)request[1],shadowOf(child).getResultCode(),shadowOf(child).getResultIntent());
    idle();
  }

  /** Clicks the view with the id, then hands the child's result back if the click finished it. */
  static void click(Activity child,int id)
  {
    child.findViewById(id).performClick();
    idle();
    // Finishing alone delivers no result under Robolectric. Only a child made by next is handed
    // back.
    if (child.isFinishing() && requests.containsKey(child))
      back(child);
  }

  /** The background command parent started, run until it is done or asks something. */
  static BackgroundCommand background(Activity parent)
  {
    BackgroundCommand bc=next(parent,BackgroundCommand.class);
    waitFor(bc);
    return bc;
  }

  /** Lets the background task go on until it is done or has started a dialog. */
  static void waitFor(BackgroundCommand bc)
  {
    // The wait is capped at 60 s. The sleep gives the worker thread time between looper runs.
    long end=System.currentTimeMillis()+60000;
    // Peeking leaves the dialog's start in place for a following next. The task stays open while
    // the dialog waits.
    while (!bc.fragment.isDone() && shadowOf(bc).peekNextStartedActivityForResult()==null)
    {
      assertTrue("background task did not finish",System.currentTimeMillis()<end);
      idle();
      try { Thread.sleep(5); } catch (InterruptedException ignored) { }
    }
    idle();
  }

  /** Runs the background command parent started to its end and hands its result back. */
  static BackgroundCommand runBackground(Activity parent)
  {
    BackgroundCommand bc=background(parent);
    assertTrue("background task asks something",bc.fragment.isDone());
    back(bc);
    return bc;
  }

  /** Position of the row showing the name in the main list. */
  static int row(MainActivity main,String name)
  {
    for (int i=0;i<main.listViewer.fileList.size();i++)
      if (main.listViewer.fileList.get(i).name.equals(name))
        return i;
    throw new AssertionError(name+" not listed");
  }

  private static View rowView(MainActivity main,int pos)
  {
    ListView list=(ListView)main.findViewById(R.id.mainlist_list);
    // This builds a fresh row with no recycled view. Its position must equal the index in
    // fileList.
    return list.getAdapter().getView(pos,null,list);
  }

  /** Ticks the checkbox of each named row. */
  static void select(MainActivity main,String... names)
  {
    for (String name : names)
      rowView(main,row(main,name)).findViewById(R.id.filelist_checkbox).performClick();
    idle();
  }

  /** Taps the named row. */
  static void tap(MainActivity main,String name)
  {
    ListView list=(ListView)main.findViewById(R.id.mainlist_list);
    int pos=row(main,name);
    list.performItemClick(rowView(main,pos),pos,pos);
    idle();
  }

  /** Long-presses the named row and picks the item of its context menu. */
  static void contextMenu(MainActivity main,String name,int itemId)
  {
    ListView list=(ListView)main.findViewById(R.id.mainlist_list);
    int pos=row(main,name);
    // The listener is called directly. The assert below makes a hidden item fail instead of being
    // clicked anyway.
    list.getOnItemLongClickListener().onItemLongClick(list,rowView(main,pos),pos,pos);
    PopupMenu popup=ShadowPopupMenu.getLatestPopupMenu();
    assertTrue("menu item hidden",popup.getMenu().findItem(itemId).isVisible());
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    idle();
  }

  /** Picks the item of the main screen's options menu. */
  static void menu(MainActivity main,int itemId)
  {
    shadowOf(main).clickMenuItem(itemId);
    idle();
  }

  /** Names the main list shows, without "..". */
  static List<String> names(MainActivity main)
  {
    List<String> names=new ArrayList<>();
    for (ListItem item : main.listViewer.fileList)
      if (!item.name.equals(".."))
        names.add(item.name);
    return names;
  }
}
