/*
 * Builds the advanced archiving options page: compression method, dictionary size, recovery record
 * and volume controls. onCreateView fills the spinners, copies values from the host activity's opt
 * into the controls with setFromProfile, then setControlState enables or disables the controls by
 * archive format. The dictionary choices are recomputed from free memory and the rar4 flag each
 * time setDictList runs, and the result is stored in opt.dictRange, which setFromProfile then
 * reads.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class GetArcAdvancedFragment extends Fragment
{
  /**
   * Dictionary sizes are powers of two in MB, so spinner position i stands for minDictMB<<i.
   */
  public static class DictRange
  {
    int minDictMB; // Minimum dictionary size, 1/32 of maximum, but not less than 1 MB.
    int maxDictMB; // Maximum dictionary size depending on free memory.
    int defaultDictSizeMB; // Default user compression UI dictionary size.
    int defaultDictPos;    // Default dictionary size relative position (from minimum) in selection list.
  }
  
  GetArcNameActivity hostActivity = null;


  public void onAttach(Context context)
  {
    super.onAttach(context);
    // hostActivity stays null for a non-Activity context, which setMenuVisibility checks for.
    if (context instanceof Activity)
      hostActivity=(GetArcNameActivity)context;
  }
  
  
  public void setMenuVisibility(boolean menuVisible) 
  {
    super.setMenuVisibility(menuVisible);
    if (menuVisible && hostActivity!=null)
      hostActivity.setHelpTopic("arcopt_advanced.html");
  }



  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
  {
    View rootView=inflater.inflate(R.layout.fragment_getarcname_advanced,container,false);

    setCompressionList(rootView);

    AutoCompleteTextView et=(AutoCompleteTextView)rootView.findViewById(R.id.getarc_volsize);
    Spinner s=(Spinner)rootView.findViewById(R.id.getarc_volsizeitem);
    VolumeSize.fillVolSizeList(hostActivity,et,s);
    VolumeSize.fillVolItemList(hostActivity,(Spinner)rootView.findViewById(R.id.getarc_volsizeitem));

    // setControlState rebuilds the dictionary list and resets its selection to the default, so
    // setFromProfile posts its selection to run afterwards and restore the profile size.
    setFromProfile(hostActivity,rootView,hostActivity.opt);
    setControlState(hostActivity,rootView);
    return rootView;
  }


  public static void setControlState(GetArcNameActivity hostActivity,View layout)
  {
    // These controls are enabled only for archive format 0.
    boolean enable=hostActivity.opt.arcFormat==0;

    // The null check below lets layouts without some of these views still use this method.
    int[] ids={R.id.getarc_dictsizespinner,
               R.id.getarc_recrec,R.id.getarc_recrecnum,R.id.getarc_recrecpercent,
               R.id.getarc_volsizetitle,R.id.getarc_volsize,R.id.getarc_volsizeitem,
               R.id.getarc_volpause,
               R.id.getarc_recvolnumtitle,R.id.getarc_recvolnum,
              };

    for (int id : ids)
    {
      View e=layout.findViewById(id);
      if (e!=null)
        e.setEnabled(enable);
    }

    setDictList(hostActivity,layout);
  }


  
  public static void setFromProfile(GetArcNameActivity hostActivity,View layout,GetArcNameActivity.ArchivingOptions opt)
  {
    ((Spinner)layout.findViewById(R.id.getarc_compressionspinner)).setSelection(opt.compMethod);

    setDictList(hostActivity,layout);

    Spinner dictSpin=(Spinner)layout.findViewById(R.id.getarc_dictsizespinner);
    Adapter ad=dictSpin.getAdapter();
    for (int i=0;i<ad.getCount();i++)
    {
      DictRange currRange=opt.dictRange;
      // dictSize is in bytes: with minDictMB 4 and i=2 this is 16 MB, 16777216. If no size
      // matches, the spinner keeps defaultDictPos from setDictList.
      int currSize=(currRange.minDictMB<<i)*1024*1024;
      if (opt.dictSize==currSize)
      {
        final int selection=i;
        final Spinner dictSpinner=dictSpin; // final required for run(), not for spinner.setSelection().
        dictSpinner.post(new Runnable()
        {
          public void run()
          {
            // Select the dictionary size after the spinner is processed.
            dictSpinner.setSelection(selection);
          }
        });
      }
    }
  
    EditText et=(EditText)layout.findViewById(R.id.getarc_recrecnum);
    if (opt.recoverySize>0)
      et.setText(Integer.toString(opt.recoverySize));
    else
      et.setText("");

    et=(EditText)layout.findViewById(R.id.getarc_volsize);
    if (opt.volSize>0)
      VolumeSize.setVolSizeValue(et,(Spinner)layout.findViewById(R.id.getarc_volsizeitem),opt.volSize);
    else
      et.setText("");

    ((CheckBox)layout.findViewById(R.id.getarc_volpause)).setChecked(opt.volPause);

    et=(EditText)layout.findViewById(R.id.getarc_recvolnum);
    if (opt.recVolNum>0)
     et.setText(Integer.toString(opt.recVolNum));
    else
     et.setText("");
  }


  private void setCompressionList(View layout)
  {
    ArrayList<String> compressionList=new ArrayList<String>();
    compressionList.add(StrF.st(R.string.comp_store));
    compressionList.add(StrF.st(R.string.comp_fastest));
    compressionList.add(StrF.st(R.string.comp_fast));
    compressionList.add(StrF.st(R.string.comp_normal));
    compressionList.add(StrF.st(R.string.comp_good));
    compressionList.add(StrF.st(R.string.comp_best));
    
    ArrayAdapter<String> adapter=new ArrayAdapter<String>(hostActivity,android.R.layout.simple_spinner_item,compressionList);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    Spinner spinnerView=(Spinner)layout.findViewById(R.id.getarc_compressionspinner);
    spinnerView.setAdapter(adapter);
    // Position 3 is the fourth entry, the normal method, shown until setFromProfile applies
    // opt.compMethod.
    spinnerView.setSelection(3);
  }


  // Compute dictionary size range for compression UI based on free memory.
  public static void getDictRange(DictRange range,boolean rar4)
  {
    // The maximum doubles once for each threshold that free memory exceeds. With 600 MB free, five
    // thresholds up to 512 are exceeded, so maxDictMB is 32, minDictMB 1, count 6 and the default
    // is position 2, 4 MB. Exceeding all eight gives 256 MB, a minimum of 8 and a default of 32
    // MB.
    long freeMB=SystemF.getFreeMem()/1024/1024;
    final int memUse[]={96,160,256,320,512,640,1024,2048};
    range.maxDictMB=1;
    for (int i=0;i< memUse.length;i++)
      if (freeMB> memUse[i])
        range.maxDictMB*=2;

    if (rar4) // Limit for RAR4.
      if (range.maxDictMB>4)
        range.maxDictMB=4;

    // With rar4 the maximum is 4 and 4/32 is 0, so the floor of 1 MB applies: the range is 1 to 4
    // MB.
    range.minDictMB=Math.max(range.maxDictMB/32,1);

    int count=0;
    for (int i=range.minDictMB;i<=range.maxDictMB;i*=2)
      count++;

    // count is at least 1 because minDictMB never exceeds maxDictMB, so the position is never
    // negative.
    range.defaultDictPos=Math.min(count-1,2); // Default position, not above 2.
    range.defaultDictSizeMB=range.minDictMB<<range.defaultDictPos;
  }
  
  
  private static void setDictList(GetArcNameActivity hostActivity,View layout)
  {
    // opt.dictRange is overwritten on every call, so a later rar4 change narrows the list the next
    // time this runs.
    DictRange range=hostActivity.opt.dictRange;
    getDictRange(range,hostActivity.opt.rar4);

    ArrayList<String> dictList=new ArrayList<String>();
    // Entries follow the same doubling as getDictRange, so list positions match the shift used in
    // setFromProfile.
    for (int i=range.minDictMB;i<=range.maxDictMB;i*=2)
      dictList.add(String.format(StrF.st(R.string.arcopt_dictionary),i));
    
    ArrayAdapter<String> adapter=new ArrayAdapter<String>(hostActivity,android.R.layout.simple_spinner_item,dictList);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    Spinner spinnerView=(Spinner)layout.findViewById(R.id.getarc_dictsizespinner);
    if (spinnerView!=null)
    {
      spinnerView.setAdapter(adapter);
      spinnerView.setSelection(range.defaultDictPos);
    }
  }
}
