/*
 * Builds and drives a left-side navigation drawer. getContentView wraps an activity layout inside
 * the drawer layout. init must run after that view is shown, because it looks views up through the
 * activity; it then wires the drawer toolbar, the expandable list and an ActionBarDrawerToggle.
 * fillList rebuilds the list each time the drawer opens, from fixed commands, favorites and, when
 * the history preference allows, archive history names. Group expansion is saved to preferences on
 * close and reapplied after each rebuild. Clicks go to the host activity, which must implement
 * Callback because it is cast to it.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NavDrawer
{
  private Activity activity;
  private ExpandableListView expListView;
  /**
   * Read once at construction, so a theme change only affects a NavDrawer created afterwards.
   */
  private boolean lightTheme=SystemF.isLightTheme();
  /**
   * Rebuilt by fillList with groups added as 0, 1 and optionally 2, so a group's list position
   * always equals its constant; the adapter and the expand-state code rely on this.
   */
  private List<Integer> groupList;

  /**
   * GROUP_TOOLBAR is never put in the list; it only tags toolbar menu events sent to Callback.
   */
  public static final int GROUP_COMMANDS=0,
                          GROUP_FAVORITES=1,
                          GROUP_HISTORY=2,
                          GROUP_TOOLBAR=3;

  /**
   * Child positions inside the commands group, in the order fillList adds the two command strings.
   */
  public static final int  COMMAND_FAV_ADD=0,
                           COMMAND_FAV_ORGANIZE=1;

  /**
   * Public so the host activity can reach the toggle; it stays null until init runs.
   */
  public ActionBarDrawerToggle mDrawerToggle;

  NavDrawer(Activity parentActivity)
  {
    activity=parentActivity;
  }

  /**
   * Returns the view meant for the activity's setContentView; init can only find the drawer views
   * once this view is in place.
   */
  public View getContentView(int resource)
  {
    LayoutInflater inflater=LayoutInflater.from(activity);
    View contentView=inflater.inflate(R.layout.navigation_drawer,null);

    FrameLayout contentFrame=(FrameLayout)contentView.findViewById(R.id.drawer_content_frame);
    contentFrame.removeAllViews();
    contentFrame.addView(inflater.inflate(resource,null,false));
    contentFrame.invalidate();

    return(contentView);
  }

  public void init()
  {
    expListView=(ExpandableListView)activity.findViewById(R.id.left_drawer);

    Toolbar toolbar=(Toolbar)activity.findViewById(R.id.drawer_toolbar);
    toolbar.inflateMenu(R.menu.navpanel);
    final DrawerLayout mDrawerLayout=(DrawerLayout)activity.findViewById(R.id.drawer_layout);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
      @Override
      public boolean onMenuItemClick (MenuItem menuItem)
      {
        // The help item opens the help screen and leaves the drawer open. Every other item closes
        // the drawer and reports GROUP_TOOLBAR, with the menu item id in place of a child position
        // and null text.
        if (menuItem.getItemId()==R.id.navpanel_help)
        {
          Intent intent=new Intent(activity,Help.class);
          intent.putExtra("helptopic","navigation_panel.html");
          activity.startActivity(intent);
        }
        else
        {
          mDrawerLayout.closeDrawer(Gravity.START);
          ((Callback)activity).navigationEvent(GROUP_TOOLBAR,menuItem.getItemId(),null);
        }
        return(true);
      }
    });

    fillList();
    expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
      @Override
      public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
      {
        // The text passed on is the displayed string, so a history click carries the short name
        // from PathF.pointToName, not the stored path.
        ExpandableListAdapter adapter=(ExpandableListAdapter)expListView.getExpandableListAdapter();
        String cmdString=(String)adapter.getChild(groupPosition,childPosition);

        mDrawerLayout.closeDrawer(Gravity.START);
        ((Callback)activity).navigationEvent(groupPosition,childPosition,cmdString);

        return(true);
      }
    });

    // Closing saves which groups are expanded and opening rebuilds the list, so favorites or
    // history changed elsewhere show on the next open.
    mDrawerToggle=new ActionBarDrawerToggle(activity,mDrawerLayout,R.string.navpanel_open,R.string.navpanel_close)
    {
      @Override
      public void onDrawerClosed(View view)
      {
        super.onDrawerClosed(view);
        activity.invalidateOptionsMenu();
        saveExpandedState();
      }
      @Override
      public void onDrawerOpened(View drawerView)
      {
        super.onDrawerOpened(drawerView);
        activity.invalidateOptionsMenu();
        fillList();
      }
    };
    mDrawerLayout.addDrawerListener(mDrawerToggle);
  }

  /**
   * Looks the drawer up on every call, so it needs R.id.drawer_layout in the activity's content.
   */
  public boolean isOpen()
  {
    DrawerLayout mDrawerLayout=(DrawerLayout)activity.findViewById(R.id.drawer_layout);
    return(mDrawerLayout.isDrawerOpen(Gravity.START));
  }

  public void close()
  {
    if (isOpen())
    {
      DrawerLayout mDrawerLayout=(DrawerLayout)activity.findViewById(R.id.drawer_layout);
      mDrawerLayout.closeDrawer(Gravity.START);
    }
  }

  /**
   * Creates new group and child collections and a new adapter on each call; setExpandedState runs
   * only after the adapter is set so it expands groups of the new list.
   */
  private void fillList()
  {
    SharedPreferences prefs=SystemF.getSharedPref();
    // History is shown unless prefs_archistory is stored as false.
    boolean showHistory=prefs.getBoolean("prefs_archistory",true);

    groupList=new ArrayList<>();
    groupList.add(GROUP_COMMANDS);
    groupList.add(GROUP_FAVORITES);

    if (showHistory)
      groupList.add(GROUP_HISTORY);

    Map<Integer,List<String>> childList=new LinkedHashMap<>();

    List<String> commandList=new ArrayList<>();
    commandList.add(StrF.st(R.string.navmenu_fav_add));
    commandList.add(StrF.st(R.string.navmenu_fav_organize));
    childList.put(GROUP_COMMANDS,commandList);

    ArrayList<String> favoriteList=new ArrayList<>();
    ArrayList<FavoritesAdd.FAV_TYPES> favoriteTypes=new ArrayList<>();
    // Fills the display strings and a list of types; the adapter picks each favorite's icon from
    // favoriteTypes at the same index.
    FavoritesAdd.getFavStrings(favoriteList,null,favoriteTypes,true);
    childList.put(GROUP_FAVORITES,favoriteList);

    if (showHistory)
    {
      // Stored entries are archive paths; only the name part is shown.
      ArrayList<String> historyList = SystemF.prefStringsRead(prefs, "ArcHistory");
      ArrayList<String> historyNames = new ArrayList<>(historyList.size());
      for (String arcName : historyList)
        historyNames.add(PathF.pointToName(arcName));
      childList.put(GROUP_HISTORY,historyNames);
    }

    ExpandableListAdapter expListAdapter=new ExpandableListAdapter(activity,groupList,childList,favoriteTypes,lightTheme);
    expListView.setAdapter(expListAdapter);

    setExpandedState();
  }

  /**
   * Group and child ids are simply their positions.
   */
  public static class ExpandableListAdapter extends BaseExpandableListAdapter
  {
    private Activity context;
    private Map<Integer,List<String>> childList;
    private List<Integer> groupList;
    private ArrayList<FavoritesAdd.FAV_TYPES> groupFavoriteTypes;
    boolean lightTheme;

    public ExpandableListAdapter (Activity context,List<Integer> groupList,
                                 Map<Integer,List<String>> childList,ArrayList<FavoritesAdd.FAV_TYPES> groupFavoriteTypes,boolean lightTheme)
    {
      this.context=context;
      this.childList=childList;
      this.groupList=groupList;
      this.groupFavoriteTypes=groupFavoriteTypes;
      this.lightTheme=lightTheme;
    }

    @Override
    public Object getChild (int groupPosition, int childPosition)
    {
      // Maps the position to its group constant first, then indexes that group's list.
      return(childList.get(groupList.get(groupPosition)).get(childPosition));
    }

    @Override
    public long getChildId (int groupPosition, int childPosition)
    {
      return(childPosition);
    }

    @Override
    public View getChildView (int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
      String childName=(String)getChild(groupPosition,childPosition);

      LayoutInflater inflater=context.getLayoutInflater();
      if (convertView==null)
        convertView=inflater.inflate(R.layout.navlist_child,parent,false);

      // Zero is kept when no group below matches.
      int imageId=0;
      // The first command gets the add icon; any other command gets the edit icon.
      if (groupPosition==GROUP_COMMANDS)
        imageId=childPosition==COMMAND_FAV_ADD ? R.drawable.ic_small_additem:R.drawable.ic_small_edit;
      else
        if (groupPosition==GROUP_FAVORITES)
        {
          imageId=R.drawable.ic_small_folder_open;
          // The bounds check keeps the folder icon when there are fewer types than favorite
          // strings; types without a case also keep it.
          if (childPosition<groupFavoriteTypes.size())
            switch(groupFavoriteTypes.get(childPosition))
            {
              case FAV_INTCARD:
                imageId=R.drawable.ic_small_internal_memory;
                break;
              case FAV_EXTCARD:
                imageId=R.drawable.ic_small_sdcard;
                break;
              case FAV_USB:
                imageId=R.drawable.ic_small_usb;
                break;
              default:
                break;
            }
        }
        else
          if (groupPosition==GROUP_HISTORY)
            imageId=R.drawable.ic_small_rar;

      ImageView commandImage=convertView.findViewById(R.id.navlist_icon);
      commandImage.setImageResource(imageId);

      TextView childNameText=convertView.findViewById(R.id.navlist_childname);

      childNameText.setText(groupPosition==GROUP_HISTORY ? childName : MixF.fromHtml(childName)); // History holds plain file names.

      return(convertView);
    }

    @Override
    public int getChildrenCount (int groupPosition)
    {
      int groupType=groupList.get(groupPosition);
      List<String> chList=childList.get(groupType);
      // A group with no list gives zero children instead of failing.
      return(chList==null ? 0:chList.size());
    }

    @Override
    public Object getGroup (int groupPosition)
    {
      return(groupList.get(groupPosition));
    }

    @Override
    public int getGroupCount ()
    {
      return(groupList.size());
    }

    @Override
    public long getGroupId (int groupPosition)
    {
      return(groupPosition);
    }

    @Override
    public View getGroupView (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
      if (convertView == null)
        convertView=context.getLayoutInflater().inflate(R.layout.navlist_group, parent,false);

      TextView groupNameText=convertView.findViewById(R.id.navlist_groupname);

      // Only the three list groups get a title; any other value leaves the view's text unchanged.
      switch((Integer)getGroup(groupPosition))
      {
        case GROUP_COMMANDS:
          groupNameText.setText(StrF.st(R.string.navmenu_commands));
          break;
        case GROUP_FAVORITES:
          groupNameText.setText(StrF.st(R.string.navmenu_favorites));
          break;
        case GROUP_HISTORY:
          groupNameText.setText(StrF.st(R.string.navmenu_history));
          break;
      }

      return(convertView);
    }

    @Override
    public boolean hasStableIds ()
    {
      return(true);
    }

    @Override
    public boolean isChildSelectable (int groupPosition, int childPosition)
    {
      return(true);
    }
  }

  /**
   * The history flag is written only when the current list has a third group, so a hidden history
   * group keeps its last saved state.
   */
  private void saveExpandedState()
  {
    SharedPreferences prefs=SystemF.getSharedPref();
    SharedPreferences.Editor editor=prefs.edit();

    editor.putBoolean("NavPanelExpCmd",expListView.isGroupExpanded(GROUP_COMMANDS));
    editor.putBoolean("NavPanelExpFav",expListView.isGroupExpanded(GROUP_FAVORITES));
    if (groupList.size()>GROUP_HISTORY)
      editor.putBoolean("NavPanelExpHst",expListView.isGroupExpanded(GROUP_HISTORY));
    editor.apply();
  }

  /**
   * Defaults when nothing is saved: commands collapsed, favorites expanded, history collapsed.
   */
  private void setExpandedState()
  {
    SharedPreferences prefs=SystemF.getSharedPref();

    if (prefs.getBoolean("NavPanelExpCmd",false))
      expListView.expandGroup(GROUP_COMMANDS);
    if (prefs.getBoolean("NavPanelExpFav",true))
      expListView.expandGroup(GROUP_FAVORITES);
    if (groupList.size()>GROUP_HISTORY)
      if (prefs.getBoolean("NavPanelExpHst",false))
        expListView.expandGroup(GROUP_HISTORY);
  }

  /**
   * The activity passed to the constructor must implement this. groupPosition is a group constant;
   * childPosition is a child index or, for GROUP_TOOLBAR, a menu item id; text is null for toolbar
   * events.
   */
  interface Callback
  {
    public void navigationEvent (int groupPosition, int childPosition, String text);
  }
}
