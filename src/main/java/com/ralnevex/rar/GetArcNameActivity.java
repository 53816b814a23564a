/*
 * Hosts the three-page archive options screen (general, advanced, options) in a ViewPager and
 * returns the choices to the caller. All pages share one ArchivingOptions. It is loaded from the
 * default profile in onCreate, read by each page as it builds its views, and refilled from every
 * widget by getArchivingOptions on OK or when a profile is saved. Because the offscreen limit
 * keeps every page alive, activity-level findViewById reaches widgets on all pages. The password
 * from the general page is held in pswResult and pswCode, saved across recreation, copied into the
 * options, and zero-filled on OK or cancel.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Arrays;

public class GetArcNameActivity extends AppCompatActivity
{

  SectionsPagerAdapter mSectionsPagerAdapter;
  ViewPager mViewPager;
  /**
   * Shared with the pages through hostActivity.opt. The format listener writes into it directly,
   * and profile loads overwrite it.
   */
  ArchivingOptions opt=new ArchivingOptions();
  /**
   * Set by the general page's password result. pswCode null means no password was confirmed.
   */
  String pswCode;
  char[] pswResult;
  /**
   * Defaults to the general page. Each page replaces it when it becomes visible, so help opens the
   * topic for the page on screen.
   */
  private String helpTopic="arcopt_general.html";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Applied before super.onCreate so that the theme is in force when views are created.
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    if (savedInstanceState!=null)
    {
      pswResult=savedInstanceState.getCharArray("respsw");
      pswCode=savedInstanceState.getString("resstr");
    }
    // Loaded before the pager exists, so each page reads the default profile in onCreateView.
    ProfilesAdd.loadDefaultProfile(opt);
    setContentView(R.layout.activity_getarcname);

    mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    mViewPager = (ViewPager) findViewById(R.id.getarc_pager);
    // A limit of 10 exceeds the three pages, so no page's views are destroyed. getArchivingOptions
    // and setControlState look up widgets of all pages from here and rely on that.
    mViewPager.setOffscreenPageLimit(10);
    mViewPager.setAdapter(mSectionsPagerAdapter);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putCharArray("respsw",pswResult);
    outState.putString("resstr",pswCode);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      // The Up arrow behaves like Cancel, which also wipes the password.
      case android.R.id.home:
        doCancel();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public class SectionsPagerAdapter extends FragmentPagerAdapter
  {
    public SectionsPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
      switch(position)
      {
        case 0:
          return new GetArcGeneralFragment();
        case 1:
          return new GetArcAdvancedFragment();
        case 2:
          return new GetArcOptionsFragment();
      }
      return null;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      switch (position)
      {
        case 0:
          return getString(R.string.page_general);
        case 1:
          return getString(R.string.page_advanced);
        case 2:
          return getString(R.string.page_options);
      }
      return null;
    }

    @Override
    public int getCount()
    {
      return 3;
    }
  }

  /**
   * Starts the file browser at the folder of the typed name, or at "/" when the name has none.
   */
  public void btnbrowse_clicked(View view)
  {
    Intent i=new Intent(this,Browse.class);
    i.putExtra("browseflonly", false);
    i.putExtra("browsetitle", R.string.browse_for_archive);
    EditText etArcName = (EditText) findViewById(R.id.getarc_name);
    String arcName=etArcName.getText().toString();
    arcName=PathF.removeNameFromPath(arcName);
    i.putExtra("browsesrc", arcName.isEmpty() ? "/" : arcName);
    i.putExtra("browseflt", new String[] {".rar",".zip"});
    startActivityForResult(i,3);
    
  }

  /**
   * Reads every widget on all three pages into opt, so all pages must have their views created.
   */
  public void getArchivingOptions(final ArchivingOptions opt)
  {
    EditText etArcName=(EditText)findViewById(R.id.getarc_name);
    opt.arcName=etArcName.getText().toString();
    RadioButton rbRAR=(RadioButton)findViewById(R.id.getarc_format_rar);
    RadioButton rbRAR4=(RadioButton)findViewById(R.id.getarc_format_rar4);
    opt.arcFormat=(rbRAR.isChecked() || rbRAR4.isChecked()) ? 0 : 1;
    opt.rar4=rbRAR4.isChecked();
    CheckBox cbDelFiles=(CheckBox)findViewById(R.id.getarc_delfiles);
    opt.delFiles=cbDelFiles.isChecked();
    CheckBox cbSolid=(CheckBox)findViewById(R.id.getarc_solid);
    opt.solid=cbSolid.isChecked();
    if (pswResult!=null)
    {
      // A copy is made so that opt.Clean() and the activity's own wipe each zero a separate array.
      opt.pswResult=Arrays.copyOf(pswResult,pswResult.length);
    }
    else
      opt.pswResult=null;
    opt.pswCode=pswCode;
    Spinner compSpinner=(Spinner)findViewById(R.id.getarc_compressionspinner);
    opt.compMethod= compSpinner.getSelectedItemPosition();
    Spinner dictSpinner=(Spinner)findViewById(R.id.getarc_dictsizespinner);
    int selectedDictSize=dictSpinner.getSelectedItemPosition();
    // Position -1 means no dictionary entry is selected, so the profile range's default applies.
    // Otherwise each position doubles the minimum. With minDictMB 1 and position 3, the result is
    // 8 MB, or 8*1024*1024 = 8388608 bytes.
    if (selectedDictSize==-1)
    {
      opt.dictSize = opt.dictRange.defaultDictSizeMB * 1024 * 1024;
    }
    else
    {
      opt.dictSize = (opt.dictRange.minDictMB * (1 << selectedDictSize)) * 1024 * 1024;
    }
    // Preset to 0 so that an empty or non-numeric field leaves no recovery record. The empty catch
    // relies on this.
    opt.recoverySize=0;
    EditText etRecoverySize=(EditText)findViewById(R.id.getarc_recrecnum);
    String sRecoverySize=etRecoverySize.getText().toString();
    try
    {
      opt.recoverySize=Integer.parseInt(sRecoverySize);
    }
    catch (NumberFormatException e)
    {
    }
    EditText etVolSize=(EditText)findViewById(R.id.getarc_volsize);
    Spinner spVolSize=(Spinner)findViewById(R.id.getarc_volsizeitem);
    // Combines the size field with the unit spinner into one long value.
    opt.volSize=VolumeSize.getVolSize(etVolSize,spVolSize);
    CheckBox cbVolPause=(CheckBox)findViewById(R.id.getarc_volpause);
    opt.volPause=cbVolPause.isChecked();
    EditText etRecVolNum=(EditText)findViewById(R.id.getarc_recvolnum);
    String sRecVolNum=etRecVolNum.getText().toString();
    // As with recoverySize, unparsable text leaves 0.
    opt.recVolNum=0;
    try
    {
      opt.recVolNum=Integer.parseInt(sRecVolNum);
    }
    catch (NumberFormatException e)
    {
    }
    CheckBox cbTestArchived=(CheckBox)findViewById(R.id.getarc_testarchived);
    opt.testArchived=cbTestArchived.isChecked();
    CheckBox cbSeparArc=(CheckBox)findViewById(R.id.getarc_separatearc);
    opt.separateArc=cbSeparArc.isChecked();
    CheckBox cbUseBLAKE2=(CheckBox)findViewById(R.id.getarc_blake2);
    opt.blake2=cbUseBLAKE2.isChecked();
    CheckBox cbShowTime=(CheckBox)findViewById(R.id.getarc_showtime);
    opt.showTime=cbShowTime.isChecked();
    CheckBox cbGenArcName=(CheckBox)findViewById(R.id.getarc_genarcname);
    opt.genArcName=cbGenArcName.isChecked();
    EditText etArcNameMask=(EditText)findViewById(R.id.getarc_arcnamemask);
    opt.arcNameMask=etArcNameMask.getText().toString();
  }

  /**
   * Recomputes format-dependent enable state on every page from opt. RAR-only controls are enabled
   * when arcFormat is 0, and the options page also receives rar4. The content root is used so that
   * widgets on all pages are found.
   */
  public void setControlState()
  {
    View view=findViewById(android.R.id.content);
    boolean flExtEnabled=(opt.arcFormat==0);
    GetArcGeneralFragment.setControlState(view,flExtEnabled);
    GetArcAdvancedFragment.setControlState(this,view);
    GetArcOptionsFragment.setControlState(view, flExtEnabled, opt.rar4);
  }

  /**
   * Collects all widgets into opt and returns them as extras. The last volume size is remembered
   * for next time. Both password arrays are zero-filled once the result is set.
   */
  public void btnok_clicked(View view)
  {
    Intent i=new Intent();
    getArchivingOptions(opt);
    i.putExtra("arcname",opt.arcName);
    i.putExtra("arcfmt",opt.arcFormat);
    i.putExtra("rar4",opt.rar4);
    i.putExtra("delfiles", opt.delFiles);
    i.putExtra("solid", opt.solid);
    i.putExtra("respsw", opt.pswResult);
    i.putExtra("resstr", opt.pswCode);
    i.putExtra("compmethod", opt.compMethod);
    i.putExtra("dictsize", opt.dictSize);
    i.putExtra("rrsize", opt.recoverySize);
    i.putExtra("volsize", opt.volSize);
    i.putExtra("volpause", opt.volPause);
    i.putExtra("recvolnum", opt.recVolNum);
    i.putExtra("testarchived", opt.testArchived);
    i.putExtra("separc", opt.separateArc);
    i.putExtra("useblake2",opt.blake2);
    i.putExtra("showtime",opt.showTime);
    i.putExtra("genaname",opt.genArcName);
    i.putExtra("anamemask",opt.arcNameMask);
    VolumeSize.saveVolSize(opt.volSize);
    setResult(Activity.RESULT_OK, i);
    finish();
    opt.Clean();
    if (pswResult!=null)
      Arrays.fill(pswResult,'\0');
  }

  void setHelpTopic(String helpTopic)
  {
    this.helpTopic=helpTopic;
  }

  public void btnhelp_clicked(View view)
  {
    Intent i=new Intent(this,Help.class);
    i.putExtra("helptopic",helpTopic);
    startActivity(i);
  }

  /**
   * Shows a profiles popup. "Default" saves the current widgets as the default profile, "add" asks
   * ProfilesAdd for a name (request 13), and "organize" opens ProfilesOrganize. Ids 0 to 1000 are
   * profile entries, which are loaded into opt and pushed into all three pages.
   */
  public void btnprofiles_clicked(View view)
  {
    Button btnProfiles=(Button)findViewById(R.id.btnprofiles);
    final PopupMenu profPopup=new PopupMenu(this,btnProfiles);
    MenuInflater menuInfl= profPopup.getMenuInflater();
    menuInfl.inflate(R.menu.profiles,profPopup.getMenu());
    ProfilesAdd.FillProfileMenu(profPopup.getMenu());
    profPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem item)
      {
        int itemId = item.getItemId();
        if (itemId == R.id.profmenu_default)
        {
          getArchivingOptions(opt);
          ProfilesAdd.saveProfile(StrF.st(R.string.default_profile), true,opt);
          // Wipes the password copy that getArchivingOptions placed in opt after it has been
          // saved.
          opt.Clean();
        }
        if (itemId == R.id.profmenu_add)
        {
          Intent profIntent = new Intent(GetArcNameActivity.this, ProfilesAdd.class);
          startActivityForResult(profIntent, 13);
        }
        if (itemId == R.id.profmenu_organize)
        {
          Intent profIntent = new Intent(GetArcNameActivity.this, ProfilesOrganize.class);
          startActivity(profIntent);
        }
        if (itemId >= 0 && itemId <= 1000)
        {
          ProfilesAdd.LoadProfileById(itemId, opt);
          View view = findViewById(android.R.id.content);
          GetArcGeneralFragment.setFromProfile(view,opt);
          GetArcAdvancedFragment.setFromProfile(GetArcNameActivity.this,view,opt);
          GetArcOptionsFragment.setFromProfile(view,opt);
        }
        return true;
      }
    });
    profPopup.show();
  }


  /**
   * The values exchanged between the pages, profiles and the caller. arcFormat is 0 for RAR, with
   * rar4 choosing RAR4, and 1 for ZIP. volSize is a long, while dictSize holds bytes in an int.
   */
  static public class ArchivingOptions
  {
    String arcName;
    int arcFormat;
    boolean rar4;
    boolean delFiles;
    boolean solid;
    char[] pswResult;
    String pswCode;
    int compMethod;
    int dictSize;
    GetArcAdvancedFragment.DictRange dictRange=new GetArcAdvancedFragment.DictRange();
    int recoverySize;
    long volSize;
    boolean volPause;
    int recVolNum;
    boolean testArchived;
    boolean separateArc;
    boolean blake2;
    boolean showTime;
    boolean genArcName;
    String arcNameMask;

    /**
     * Zeroes only the password characters. Every other field keeps its value.
     */
    public void Clean()
    {
      if (pswResult!=null)
        Arrays.fill(pswResult,'\0');

    }
  }

  public void btncancel_clicked(View view)
  {
    doCancel();
  }

  /**
   * Wipes both password arrays before finishing, so a cancelled dialog leaves no password in
   * memory.
   */
  private void doCancel()
  {
    opt.Clean();
    if (pswResult!=null)
      Arrays.fill(pswResult,'\0');
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch(requestCode)
    {
      // ProfilesAdd returns the profile name and a make-default flag. The current widgets are
      // captured and saved under that name, and the password copy is wiped afterwards.
      case 13:
        if (resultCode==Activity.RESULT_OK)
        {
          String profileName=data.getStringExtra("profname");
          boolean makeDefault=data.getBooleanExtra("profdef", false);
          getArchivingOptions(opt);
          ProfilesAdd.saveProfile(profileName,makeDefault,opt);
          opt.Clean();
        }
    }
  }
}
