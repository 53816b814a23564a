/*
 * Options page of the archive name activity: it fills the checkboxes and the name mask field from
 * the host activity's options, and sets the help topic when the page becomes visible.
 * setControlState enables the time option only for format 0, and the BLAKE2 option only for format
 * 0 without rar4.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

public class GetArcOptionsFragment extends Fragment
{
  /**
   * Set in onAttach, and onCreateView reads opt through it; the cast there expects the host to be
   * a GetArcNameActivity.
   */
  GetArcNameActivity hostActivity = null;


  public void onAttach(Context context)
  {
    super.onAttach(context);
    if (context instanceof Activity)
      hostActivity=(GetArcNameActivity)context;
  }


  public void setMenuVisibility(boolean menuVisible)
  {
    super.setMenuVisibility(menuVisible);
    // A visible menu marks this page as current, so help points to the options topic; before
    // onAttach runs, hostActivity is null and the call is skipped.
    if (menuVisible && hostActivity!=null)
      hostActivity.setHelpTopic("arcopt_options.html");
  }


  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
  {
    View rootView=inflater.inflate(R.layout.fragment_getarcname_options,container,false);
    setFromProfile(rootView,hostActivity.opt);
    return rootView;
  }


  public static void setControlState(View layout,boolean flExtEnabled,boolean rar4)
  {
    // Precise file time is stored only in RAR, BLAKE2 checksums only in RAR 5.0.
    View e=layout.findViewById(R.id.getarc_showtime);
    // The null checks let this method serve layouts that lack either control.
    if (e!=null)
      e.setEnabled(flExtEnabled);
    e=layout.findViewById(R.id.getarc_blake2);
    if (e!=null)
      e.setEnabled(flExtEnabled && !rar4);
  }


  public static void setFromProfile(View layout,GetArcNameActivity.ArchivingOptions opt)
  {
    ((CheckBox)layout.findViewById(R.id.getarc_testarchived)).setChecked(opt.testArchived);
    ((CheckBox)layout.findViewById(R.id.getarc_separatearc)).setChecked(opt.separateArc);
    ((CheckBox)layout.findViewById(R.id.getarc_blake2)).setChecked(opt.blake2);
    ((CheckBox)layout.findViewById(R.id.getarc_showtime)).setChecked(opt.showTime);
    ((CheckBox)layout.findViewById(R.id.getarc_genarcname)).setChecked(opt.genArcName);
    ((EditText)layout.findViewById(R.id.getarc_arcnamemask)).setText(opt.arcNameMask);
    // Example: arcFormat 0 with rar4 true enables showtime and disables blake2; any other format
    // disables both.
    setControlState(layout,opt.arcFormat==0,opt.rar4);
  }
}
