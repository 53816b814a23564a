/*
 * Extraction options dialog. onCreate fills the destination and flags from the intent extras and
 * preferences. Browse returns a folder under request code 3 to onActivityResult. OK stores the
 * flags and path history, then returns every value as extras with RESULT_OK. Cancel returns
 * RESULT_CANCELED with no data.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

//--------------------------------------------------------------------------------------------------
// Extraction options dialog. Returns the options CmdExtract.doOptExtract reads and saves them
// for the next dialog and for context menu extraction (readSavedSettings).
//--------------------------------------------------------------------------------------------------
public class GetExtrOptActivity extends AppCompatActivity
{
  // Overwrite mode radio buttons and LibCmdData.overwriteMode values: ask, overwrite, skip, rename.
  private static final int[] OVR_IDS={R.id.extropt_ovr_ask,R.id.extropt_ovr_overwrite,R.id.extropt_ovr_skip,R.id.extropt_ovr_rename};
  /**
   * Parallel to OVR_IDS: the radio id at index i maps to the char at index i, which is stored as
   * an int, so the skip button gives 'N'.
   */
  private static final char[] OVR_MODES={'?','Y','N','R'};

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_extr_opt);
    setTitle(R.string.extropt_title);

    Intent intent=getIntent();
    SharedPreferences prefs=SystemF.getSharedPref();
    AutoCompleteTextView etPath=(AutoCompleteTextView)findViewById(R.id.extropt_path);
    etPath.append(intent.getStringExtra("destpath"));
    // The history dropdown appears only when the setting is on, which it is by default; threshold
    // 1 shows suggestions after one typed character.
    if (prefs.getBoolean("prefs_extr_folder_history",true))
    {
      etPath.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,
        SystemF.prefStringsRead(prefs,"ExtrPathHistory")));
      etPath.setThreshold(1);
    }

    // The default '?' selects ask; a stored value that matches no mode leaves the group as the
    // layout sets it.
    int ovrMode=prefs.getInt("ExtrOvrMode",'?');
    for (int i=0;i<OVR_MODES.length;i++)
      if (OVR_MODES[i]==ovrMode)
        ((RadioGroup)findViewById(R.id.extropt_ovr_group)).check(OVR_IDS[i]);

    // Uses the same reader as context-menu extraction, so the dialog opens with the values that
    // path would use.
    RarJni.LibCmdData saved=new RarJni.LibCmdData();
    readSavedSettings(saved);
    ((CheckBox)findViewById(R.id.extropt_keepbrk)).setChecked(saved.keepBroken);
    ((CheckBox)findViewById(R.id.extropt_nopath)).setChecked(saved.noPath);
    CheckBox cbArcToSubf=(CheckBox)findViewById(R.id.extropt_arctosubf);
    cbArcToSubf.setChecked(saved.arcToSubfolders);
    // The default of true hides this option when the extra is absent, so it shows only when the
    // caller passes false.
    if (intent.getBooleanExtra("singlearc",true))
      cbArcToSubf.setVisibility(View.GONE);
    ((CheckBox)findViewById(R.id.extropt_dispextr)).setChecked(saved.displayExtracted);
    MixF.disableOkIfEmpty(this,R.id.extropt_path,R.id.btnok);
  }


  //------------------------------------------------------------------------------------------------
  // Read the options saved by the last OK, for extraction without the dialog.
  //------------------------------------------------------------------------------------------------
  public static void readSavedSettings(RarJni.LibCmdData cmd)
  {
    SharedPreferences prefs=SystemF.getSharedPref();
    // These defaults apply before the first OK: every flag is false except display extracted.
    cmd.keepBroken=prefs.getBoolean("ExtrKeepBroken",false);
    cmd.noPath=prefs.getBoolean("ExtrNoPath",false);
    cmd.arcToSubfolders=prefs.getBoolean("ExtrArcToSubf",false);
    cmd.displayExtracted=prefs.getBoolean("ExtrDispExtr",true);
  }


  public void btnbrowse_clicked(View view)
  {
    Intent i=new Intent(this,Browse.class);
    i.putExtra("browseflonly",true);
    i.putExtra("browsetitle",R.string.browse_for_folder);
    i.putExtra("browsesrc",getIntent().getStringExtra("curdir"));
    startActivityForResult(i,3);
  }


  // Append the archive name to the destination path or remove it if it is already appended.
  public void btnappendname_clicked(View view)
  {
    EditText etPath=(EditText)findViewById(R.id.extropt_path);
    // Example: path "/sdcard/Download/" with name "arc" becomes "/sdcard/Download/arc"; a second
    // press sees the last name equal to "arc" and returns "/sdcard/Download".
    String path=PathF.removeEndSlash(etPath.getText().toString());
    String name=getIntent().getStringExtra("appendname");
    if (PathF.pointToName(path).equals(name))
      path=PathF.removeNameFromPath(path);
    else
      path=PathF.addEndSlash(path)+name;
    etPath.setText(path);
    // The cursor moves to the end of the new path.
    etPath.setSelection(path.length());
  }


  public void btnok_clicked(View view)
  {
    String destPath=((EditText)findViewById(R.id.extropt_path)).getText().toString();
    int checkedId=((RadioGroup)findViewById(R.id.extropt_ovr_group)).getCheckedRadioButtonId();
    // If no radio button is checked, the id is -1, nothing matches, and ask is kept.
    int ovrMode='?';
    for (int i=0;i<OVR_IDS.length;i++)
      if (OVR_IDS[i]==checkedId)
        ovrMode=OVR_MODES[i];
    boolean keepBroken=((CheckBox)findViewById(R.id.extropt_keepbrk)).isChecked();
    boolean noPath=((CheckBox)findViewById(R.id.extropt_nopath)).isChecked();
    boolean arcToSubf=((CheckBox)findViewById(R.id.extropt_arctosubf)).isChecked();
    boolean dispExtr=((CheckBox)findViewById(R.id.extropt_dispextr)).isChecked();

    SharedPreferences.Editor ed=SystemF.getSharedPref().edit();
    ed.putInt("ExtrOvrMode",ovrMode);
    ed.putBoolean("ExtrKeepBroken",keepBroken);
    ed.putBoolean("ExtrNoPath",noPath);
    ed.putBoolean("ExtrArcToSubf",arcToSubf);
    ed.putBoolean("ExtrDispExtr",dispExtr);
    ed.apply();
    if (SystemF.getSharedPref().getBoolean("prefs_extr_folder_history",true))
      SystemF.prefStringsAppend("ExtrPathHistory",destPath,8);

    Intent i=new Intent();
    i.putExtra("destpath",destPath);
    // The overwrite mode travels as an int char code, so rename is sent as 82 ('R').
    i.putExtra("ovrmode",ovrMode);
    i.putExtra("keepbrk",keepBroken);
    i.putExtra("nopath",noPath);
    i.putExtra("arctosubf",arcToSubf);
    i.putExtra("dispextr",dispExtr);
    setResult(Activity.RESULT_OK,i);
    finish();
  }


  public void btncancel_clicked(View view)
  {
    // No data is returned, so the caller must check the result code before reading extras.
    setResult(Activity.RESULT_CANCELED);
    finish();
  }


  public void btnhelp_clicked(View view)
  {
    Intent i=new Intent(this,Help.class);
    i.putExtra("helptopic","extract_options.html");
    startActivity(i);
  }


  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    // Request 3 comes from btnbrowse; if the browser is cancelled, the path stays unchanged. The
    // trailing slash is removed, as btnappendname also does.
    if (requestCode==3 && resultCode==RESULT_OK)
    {
      EditText etPath=(EditText)findViewById(R.id.extropt_path);
      etPath.setText(PathF.removeEndSlash(data.getStringExtra("browseres")));
      etPath.setSelection(etPath.getText().length());
    }
  }
}
