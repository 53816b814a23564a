/*
 * Profile names and option data are read as two parallel lists from shared preferences, or from
 * the saved instance state after recreation, and wrapped in ProfItem objects shown with
 * checkboxes. Delete drops checked items, and edit sends the first checked one to ProfilesAdd,
 * applying the returned name and default flag when the result arrives. All edits stay in memory
 * until OK writes both lists back, plus a new default if one was chosen. Cancel finishes without
 * writing anything.
 */
package com.ralnevex.rar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

//--------------------------------------------------------------------------------------------------
// Delete and rename the archiving profiles stored by ProfilesAdd.
//--------------------------------------------------------------------------------------------------
public class ProfilesOrganize extends AppCompatActivity
{
  /**
   * The adapter wraps this same list instance, so removing from it and calling
   * notifyDataSetChanged updates the rows.
   */
  ArrayList<ProfItem> profiles=new ArrayList<ProfItem>();
  ProfListAdapter adapter;
  /**
   * Stays null unless a rename asked for the default, and only then does OK write ProfDefault.
   */
  String defaultData; // New default profile options set when renaming.
  /**
   * Index in profiles of the item sent to ProfilesAdd. It is kept in the saved state so a result
   * arriving after recreation goes to the same item.
   */
  int renamePos;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate and setContentView so the layout is inflated with it.
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiles_organize);
    setTitle(R.string.profiles_organize_title);

    SharedPreferences sp=SystemF.getSharedPref();
    ArrayList<String> names=SystemF.prefStringsRead(sp,"ProfNames");
    ArrayList<String> data=SystemF.prefStringsRead(sp,"ProfData");
    if (savedInstanceState!=null) // Recreated: the list as edited so far and the profile being renamed.
    {
      // The saved lists replace the stored ones, so deletions and renames not yet confirmed with
      // OK survive recreation.
      names=savedInstanceState.getStringArrayList("profnames");
      data=savedInstanceState.getStringArrayList("profdata");
      renamePos=savedInstanceState.getInt("renamepos");
      defaultData=savedInstanceState.getString("profdefault");
    }
    // Only index pairs present in both lists are loaded, e.g. 3 names with 2 data strings give 2
    // profiles, and OK then saves just those 2.
    for (int i=0;i<Math.min(names.size(),data.size());i++)
    {
      ProfItem pi=new ProfItem();
      pi.name=names.get(i);
      pi.data=data.get(i);
      profiles.add(pi);
    }
    ListView listView=(ListView)findViewById(R.id.proforg_list);
    adapter=new ProfListAdapter(this,profiles);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> p,View v,int pos,long id)
      {
        // A row click flips the flag and the redraw rebuilds the checkbox from it; the checkbox
        // listener covers direct taps on the box.
        profiles.get(pos).selected^=true;
        adapter.notifyDataSetChanged();
      }
    });
  }


  public void btndelete_clicked(View v)
  {
    // Removing through the iterator avoids a ConcurrentModificationException during the loop;
    // deleting everything leaves an empty list, which OK saves as is.
    for (Iterator<ProfItem> it=profiles.iterator();it.hasNext();)
      if (it.next().selected)
        it.remove();
    adapter.notifyDataSetChanged();
  }


  // Rename the first selected profile.
  public void btnedit_clicked(View v)
  {
    // With nothing checked, nothing happens; with several checked, only the lowest index is
    // renamed.
    for (int i=0;i<profiles.size();i++)
      if (profiles.get(i).selected)
      {
        renamePos=i;
        Intent intent=new Intent(this,ProfilesAdd.class);
        intent.putExtra("profname",profiles.get(i).name);
        startActivityForResult(intent,14);
        break;
      }
  }


  public void btnok_clicked(View v)
  {
    ArrayList<String> names=new ArrayList<String>();
    ArrayList<String> data=new ArrayList<String>();
    for (ProfItem pi:profiles)
    {
      names.add(pi.name);
      data.add(pi.data);
    }
    // Both lists go through one editor and one apply, so names and data stay aligned by index.
    SharedPreferences.Editor ed=SystemF.getSharedPref().edit();
    SystemF.prefStringsSave(ed,"ProfNames",names);
    SystemF.prefStringsSave(ed,"ProfData",data);
    if (defaultData!=null)
      ed.putString("ProfDefault",defaultData);
    ed.apply();
    setResult(RESULT_OK);
    finish();
  }


  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Selection flags are not saved, so checks are cleared when the activity is recreated.
    super.onSaveInstanceState(outState);
    ArrayList<String> names=new ArrayList<String>();
    ArrayList<String> data=new ArrayList<String>();
    for (ProfItem pi:profiles)
    {
      names.add(pi.name);
      data.add(pi.data);
    }
    outState.putStringArrayList("profnames",names);
    outState.putStringArrayList("profdata",data);
    outState.putInt("renamepos",renamePos);
    outState.putString("profdefault",defaultData);
  }


  public void btnhelp_clicked(View v)
  {
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic","profiles_organize.html");
    startActivity(intent);
  }


  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }


  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    if (requestCode==14 && resultCode==RESULT_OK)
    {
      // ProfilesAdd returns the new name and the "set as default" state.
      ProfItem pi=profiles.get(renamePos);
      pi.name=data.getStringExtra("profname");
      // A true flag copies this profile's option data as the new default; false leaves any earlier
      // choice in place.
      if (data.getBooleanExtra("profdef",false))
        defaultData=pi.data;
      adapter.notifyDataSetChanged();
    }
  }


  static class ProfItem
  {
    String name,data;
    boolean selected;
  }


  class ProfListAdapter extends ArrayAdapter<ProfItem>
  {
    public ProfListAdapter(Context context,ArrayList<ProfItem> objects)
    {
      super(context,R.layout.listview_profile,objects);
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent)
    {
      ProfItem item=getItem(position);
      // A new row is inflated on every call instead of reusing convertView, so setChecked below
      // runs before any listener is attached and cannot fire one.
      View row=LayoutInflater.from(getContext()).inflate(R.layout.listview_profile,parent,false);
      ((TextView)row.findViewById(R.id.proflist_name)).setText(item.name);
      CheckBox cb=(CheckBox)row.findViewById(R.id.proflist_checkbox);
      // The tag carries the item so the shared listener writes the new state back to the right
      // ProfItem.
      cb.setTag(item);
      cb.setChecked(item.selected);
      cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(CompoundButton v,boolean checked)
        {
          ((ProfItem)v.getTag()).selected=checked;
        }
      });
      return row;
    }
  }
}
