/*
 * Asks the user for a profile name and whether to make it the default, and returns both to the
 * calling activity as the "profname" and "profdef" result extras. The static helpers turn
 * archiving options into a JSON array in a fixed order and back again. saveProfile keeps ProfNames
 * and ProfData aligned by index, so a profile's position in one list finds its options in the
 * other. LoadProfileById and FillProfileMenu depend on that alignment.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;

//--------------------------------------------------------------------------------------------------
// Archiving profile name dialog and the profile storage. Named profiles are kept in preferences
// as the list of names ProfNames and the list of their options ProfData, the default profile
// options as ProfDefault.
//--------------------------------------------------------------------------------------------------
public class ProfilesAdd extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiles_add);
    setTitle(R.string.profiles_add_title);

    String name=getIntent().getStringExtra("profname"); // Present when renaming.
    EditText etName=(EditText)findViewById(R.id.profadd_name);
    if (name!=null)
      etName.append(name);
    MixF.disableOkIfEmpty(this,R.id.profadd_name,R.id.btnok);
    // Sets the OK state for the prefilled text straight away, so a rename starts with OK enabled
    // and a new profile starts with it disabled.
    findViewById(R.id.btnok).setEnabled(etName.length()>0);
  }


  public void btnok_clicked(View view)
  {
    Intent i=new Intent();
    // The caller receives the trimmed-or-not text exactly as typed; the OK state keeps it
    // non-empty when this button can be pressed.
    i.putExtra("profname",((EditText)findViewById(R.id.profadd_name)).getText().toString());
    i.putExtra("profdef",((CheckBox)findViewById(R.id.profadd_default)).isChecked());
    setResult(RESULT_OK,i);
    finish();
  }


  public void btncancel_clicked(View view)
  {
    setResult(RESULT_CANCELED);
    finish();
  }


  public void btnhelp_clicked(View view)
  {
    Intent i=new Intent(this,Help.class);
    i.putExtra("helptopic","profiles_add.html");
    startActivity(i);
  }


  // Options stored in a profile. Archive name and password are not stored.
  static String optToString(GetArcNameActivity.ArchivingOptions opt)
  {
    // Element order is the index order optFromString reads. New options must be appended at the
    // end so strings stored earlier still parse up to their last element.
    return new JSONArray(Arrays.asList(opt.arcFormat,opt.rar4,opt.delFiles,opt.solid,opt.compMethod,
      opt.dictSize,opt.recoverySize,opt.volSize,opt.volPause,opt.recVolNum,opt.testArchived,
      opt.separateArc,opt.blake2,opt.showTime,opt.genArcName,opt.arcNameMask)).toString();
  }


  static void optFromString(String str,GetArcNameActivity.ArchivingOptions opt)
  {
    // Built-in defaults: RAR, normal compression, automatic dictionary size.
    opt.compMethod=3;
    opt.arcNameMask="YYYYMMDDHHMMSS";
    // Parsing stops at the first failing index. Fields read before that keep their parsed values,
    // and later ones keep what the caller or the defaults above put there. An empty string, as
    // when no ProfDefault is saved, fails at once and leaves only the two defaults set.
    try
    {
      JSONArray a=new JSONArray(str);
      opt.arcFormat=a.getInt(0);
      opt.rar4=a.getBoolean(1);
      opt.delFiles=a.getBoolean(2);
      opt.solid=a.getBoolean(3);
      opt.compMethod=a.getInt(4);
      opt.dictSize=a.getInt(5);
      opt.recoverySize=a.getInt(6);
      opt.volSize=a.getLong(7);
      opt.volPause=a.getBoolean(8);
      opt.recVolNum=a.getInt(9);
      opt.testArchived=a.getBoolean(10);
      opt.separateArc=a.getBoolean(11);
      opt.blake2=a.getBoolean(12);
      opt.showTime=a.getBoolean(13);
      opt.genArcName=a.getBoolean(14);
      opt.arcNameMask=a.getString(15);
    }
    catch (JSONException e)
    {
    }
  }


  public static void loadDefaultProfile(GetArcNameActivity.ArchivingOptions opt)
  {
    optFromString(SystemF.getSharedPref().getString("ProfDefault",""),opt);
  }


  // Save under a name, replacing a profile of the same name, and as default if asked.
  public static void saveProfile(String name,boolean makeDefault,GetArcNameActivity.ArchivingOptions opt)
  {
    SharedPreferences sp=SystemF.getSharedPref();
    ArrayList<String> names=SystemF.prefStringsRead(sp,"ProfNames");
    ArrayList<String> data=SystemF.prefStringsRead(sp,"ProfData");
    String optStr=optToString(opt);
    // Names match by exact, case-sensitive equality, so saving "Backup" again overwrites that
    // entry's options in place, keeping its index.
    int pos=names.indexOf(name);
    if (pos==-1)
    {
      names.add(name);
      data.add(optStr);
    }
    else
      data.set(pos,optStr);
    SharedPreferences.Editor ed=sp.edit();
    SystemF.prefStringsSave(ed,"ProfNames",names);
    SystemF.prefStringsSave(ed,"ProfData",data);
    if (makeDefault)
      ed.putString("ProfDefault",optStr);
    ed.apply();
  }


  public static void LoadProfileById(int id,GetArcNameActivity.ArchivingOptions opt)
  {
    ArrayList<String> data=SystemF.prefStringsRead(SystemF.getSharedPref(),"ProfData");
    // An id past the end of the list, for example 5 with three profiles, leaves opt untouched.
    if (id<data.size())
      optFromString(data.get(id),opt);
  }


  // Add named profiles to the profiles menu, item id is the profile position.
  public static void FillProfileMenu(Menu menu)
  {
    ArrayList<String> names=SystemF.prefStringsRead(SystemF.getSharedPref(),"ProfNames");
    // Menu item ids 0, 1, 2… are the same indexes LoadProfileById reads from ProfData.
    for (int i=0;i<names.size();i++)
      menu.add(Menu.NONE,i,Menu.NONE,names.get(i));
  }
}
