/*
 * Converts volume sizes between a text field plus a unit spinner and a byte count, and keeps a
 * most-recent-first list of used sizes in shared preferences. fillVolItemList fills the spinner
 * with byte, KB, MB and GB in the order of the BYTE..GIB constants. getVolSize, setVolSizeValue
 * and the dropdown handler rely on those spinner positions. saveVolSize stores a size, and
 * fillVolSizeList shows the stored sizes as text through volSizeToString and maps a chosen entry
 * back to the number and the spinner unit.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class VolumeSize {

  /**
   * Preference key for the stored sizes, kept as decimal byte counts.
   */
  static final String KEY_VOL_LIST="vollist";
  /**
   * Spinner positions for each unit. The spinner lists only BYTE through GIB.
   */
  final static int BYTE=0,KIB=1,MIB=2,GIB=3,TIB=4;

  public static long getVolSize(EditText volEdit,Spinner volItem)
  {
    String sizeStr=volEdit.getText().toString();
    int item=volItem.getSelectedItemPosition();

    long value=0;

    boolean mult=false;
    // Reads digits into value and skips other non-letter characters. The first letter picks a
    // multiplier and ends parsing.
    for(int a=0;a<sizeStr.length();a++)
    {
      char ch=sizeStr.charAt(a);
      if(Character.isDigit(ch))
        value=value*10+(ch-'0');
      else
      if(Character.isLetter(ch))
      {
        // A letter followed by 'B' or 'b' is lower-cased to mean binary units, so "10KB" and
        // "10kb" give 10240. A bare upper-case letter means decimal, so "10K" gives 10000.
        if(Character.toUpperCase(a+1<sizeStr.length() ? sizeStr.charAt(a+1):(char)0)=='B')
          ch=Character.toLowerCase(ch);
        // If the whole text ends with a localized unit string, that unit overrides the letter.
        // Later checks win when several match.
        if(sizeStr.endsWith(StrF.st(R.string.b)))
          ch='b';
        if(sizeStr.endsWith(StrF.st(R.string.kb)))
          ch='k';
        if(sizeStr.endsWith(StrF.st(R.string.mb)))
          ch='m';
        if(sizeStr.endsWith(StrF.st(R.string.gb)))
          ch='g';
        switch(ch)
        {
          case 'b':
            mult = true;
            break;
          case 'k':
            value *= 1024;
            mult = true;
            break;
          case 'm':
            value *= 1024 * 1024;
            mult = true;
            break;
          case 'g':
            value *= 1024l * 1024 * 1024;
            mult = true;
            break;
          case 'K':
            value *= 1000;
            mult = true;
            break;
          case 'M':
            value *= 1000 * 1000;
            mult = true;
            break;
          case 'G':
            value *= 1000l * 1000 * 1000;
            mult = true;
            break;
          case 'B':
            mult = true;
            break;
        }
        // Parsing stops at the first letter
        break;
      }
    }
    // The spinner unit applies only when no recognized letter set mult. With position MIB, "5"
    // becomes 5*1024*1024 = 5242880. An unknown letter such as "5x" also falls through to the
    // spinner unit.
    if(!mult && item<=GIB)
      for(int a=0;a<item;a++)
        value*=1024;

    return value;
  }

  public static void fillVolSizeList(Activity activity, AutoCompleteTextView volEdit, Spinner volItem)
  {
    SharedPreferences pref=SystemF.getSharedPref();
    ArrayList<String> volList=SystemF.prefStringsRead(pref,KEY_VOL_LIST);
    ArrayList<String> volStrlist=new ArrayList<>();
    // Stored entries that do not parse as longs are dropped from the dropdown rather than failing.
    for(String volume : volList)
    {
      try
      {
        long longval=Long.valueOf(volume);
        volStrlist.add(volSizeToString(longval));
      }
      catch(NumberFormatException ignored)
      {
      }
    }

    ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_dropdown_item_1line,volStrlist);
    volEdit.setAdapter(adapter);

    volEdit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        volEdit.showDropDown();
      }
    });

    volEdit.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent,View v,int pos,long id)
      {
        String selectedItem=adapter.getItem(pos);
        int[] stridlist={R.string.b,R.string.kb,R.string.mb,R.string.gb};
        // Splits a chosen entry such as "10 " plus the MB string into the number and the unit. The
        // array order matches the spinner positions, so volType can be used directly as the
        // selection.
        for(int volType=0;volType<stridlist.length;volType++)
        {
          String byteStr=StrF.st(stridlist[volType]);
          if(selectedItem.endsWith(" "+byteStr))
          {
            volItem.setSelection(volType);
            String volNumberStr=selectedItem.substring(0,selectedItem.length()-byteStr.length()-1);
            volEdit.setText("");
            volEdit.append(volNumberStr);
            break;
          }
        }
      }
    });
  }

  public static void fillVolItemList(Activity activity,Spinner volItem)
  {
    ArrayList<String> byteList=new ArrayList<>();
    byteList.add(StrF.st(R.string.b));
    byteList.add(StrF.st(R.string.kb));
    byteList.add(StrF.st(R.string.mb));
    byteList.add(StrF.st(R.string.gb));

    ArrayAdapter<String> adapterbyte=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,byteList);
    adapterbyte.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    volItem.setAdapter(adapterbyte);
    // Defaults the spinner to megabytes.
    volItem.setSelection(MIB); // set MB default
  }

  public static String volSizeToString(long volSize)
  {
    int[] stridlist={R.string.b,R.string.kb,R.string.mb,R.string.gb}; // The units the size spinner offers.
    int volType=BYTE;
    // Divides by 1024 while the size stays divisible, up to GB. For example, 10485760 becomes 10
    // with the MB string. A size of 0 is always divisible, so it ends up as 0 GB.
    while((volSize%1024)==0 && volType<stridlist.length-1)
    {
      volSize/=1024;
      volType++;
    }
    return volSize+" "+StrF.st(stridlist[volType]);
  }

  public static void setVolSizeValue(EditText volEdit,Spinner volItem,long volumeSize)
  {
    int volType=BYTE;
    // Same reduction as volSizeToString, but the result fills the edit field and the spinner. The
    // bound GIB matches the last spinner entry.
    while((volumeSize%1024)==0 && volType<GIB)
    {
      volumeSize/=1024;
      volType++;
    }
    volEdit.setText("");
    volEdit.append(String.valueOf(volumeSize));
    volItem.setSelection(volType);
  }

  public static void saveVolSize(long volsize)
  {
    // Non-positive sizes are not recorded.
    if(volsize<=0) return;
    SharedPreferences pref=SystemF.getSharedPref();
    ArrayList<String> volList=SystemF.prefStringsRead(pref,KEY_VOL_LIST);
    String volstr=String.valueOf(volsize);
    while(volList.remove(volstr));
    volList.add(0,volstr);
    // Drops the oldest entry once the list grows past 8.
    if(volList.size()>8)
      volList.remove(volList.size()-1);
    SharedPreferences.Editor edt=pref.edit();
    SystemF.prefStringsSave(edt,KEY_VOL_LIST,volList);
    edt.apply();
  }
}
