/*
 * Builds the general page of the archive-options screen: the archive name field, the format radio
 * group, the solid and delete-files checkboxes, and buttons for browsing, setting a password and
 * cycling the destination folder. When the view is created, it proposes a name from the "selnames"
 * extra and applies the host's loaded options. It then wires listeners that write the format
 * choice back into the host's shared ArchivingOptions and keep the name's extension in step with
 * that format. The static setFromProfile and setControlState let the host reapply a profile or
 * enable state without a fragment instance. Browse and password results come back through
 * onActivityResult under request codes 3 and 10, and the password is stored in host fields.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class GetArcGeneralFragment extends Fragment
{
  /**
   * Index into the destination list built by btnarcname_clicked. It starts at 0, which is the
   * bare-name entry, so the first press moves to entry 1.
   */
  private int arcNameType;
  /**
   * Kept so that a new press can cancel the previous toast instead of stacking messages.
   */
  private Toast arcNameTypeToast;
  /**
   * Destination folder from the "destpath" extra. It feeds the name autocomplete and is the browse
   * start folder when the typed name has no folder part.
   */
  String listDir;
  GetArcNameActivity hostActivity;

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // Any Activity host is cast to GetArcNameActivity. onCreateView dereferences hostActivity
    // without a check, so it must be set here.
    if (context instanceof Activity)
    {
      hostActivity = (GetArcNameActivity) context;
    }
  }

  /**
   * The pager marks the current page menu-visible, so showing this page points the help button at
   * the general topic. The null check covers calls made before attach.
   */
  public void setMenuVisibility(final boolean visible)
  {
    super.setMenuVisibility(visible);
    if (visible && hostActivity != null)
    {
      hostActivity.setHelpTopic("arcopt_general.html");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    final View rootView = inflater.inflate(R.layout.fragment_getarcname_general, container, false);
    final Intent intent = hostActivity.getIntent();
    final String[] selNames = intent.getStringArrayExtra("selnames");

    // A null saved state means the first creation, so the home-folder notice inside
    // setProposedArcName is shown only then and not again after recreation.
    setProposedArcName(rootView, selNames, savedInstanceState == null);
    // Runs after the name is proposed, so setArcExt inside setFromProfile gives that name the
    // profile's extension.
    setFromProfile(rootView, hostActivity.opt);
    final RadioGroup rgFormat=(RadioGroup)rootView.findViewById(R.id.getarc_format_group);
    rgFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        // RAR and RAR4 both map to arcFormat 0 and ZIP maps to 1, with RAR4 kept apart in the rar4
        // flag. The host then re-enables format-dependent controls on all pages, and the extension
        // is rewritten.
        final boolean rarSelected=checkedId==R.id.getarc_format_rar || checkedId==R.id.getarc_format_rar4;
        hostActivity.opt.arcFormat=(rarSelected ? 0 : 1);
        hostActivity.opt.rar4=checkedId==R.id.getarc_format_rar4;
        hostActivity.setControlState();
        setArcExt(rootView);
      }
    });

    Button btnbrowse=(Button) rootView.findViewById(R.id.btnbrowse);
    btnbrowse.setOnClickListener(new View.OnClickListener()
        {

          @Override
          public void onClick(View view)
          {
            btnbrowse_clicked(view);
          }
        });
    Button btnSetPsw=(Button) rootView.findViewById(R.id.getarc_setpsw);
    btnSetPsw.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View view)
      {
        btnsetpsw_clicked(view);
      }
    });
    final EditText editArcName=(EditText)rootView.findViewById(R.id.getarc_name);
    Button btnarcname=(Button)rootView.findViewById(R.id.getarc_arcnamebtn);
    btnarcname.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            final String editText=editArcName.getText().toString();
            // Only the name part is passed, so cycling replaces any folder prefix the user typed.
            btnarcname_clicked(rootView,PathF.pointToName(editText),selNames);
          }
        });
    editArcName.addTextChangedListener(new TextWatcher()
        {
          @Override
          public void afterTextChanged(Editable s)
          {
            // Typing an extension that contradicts the checked format flips the radio, which fires
            // the format listener and rewrites the text. The rewritten text then ends with the
            // matching extension, so the re-entered check does nothing. The test is
            // case-sensitive: "a.ZIP" does not switch.
            String arcName=s.toString();
            RadioGroup gFormat=(RadioGroup)rootView.findViewById(R.id.getarc_format_group);
            int checked=gFormat.getCheckedRadioButtonId();
            if (checked==R.id.getarc_format_zip)
            {
              if (arcName.endsWith(".rar"))
              {
                gFormat.check(R.id.getarc_format_rar);
              }
            }
            else
            {
              if (arcName.endsWith(".zip"))
              {
                gFormat.check(R.id.getarc_format_zip);
              }
            }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start,
              int count, int after)
          {
          }

          @Override
          public void onTextChanged(CharSequence s, int start,
              int before, int count)
          {
          }
        });

    listDir=intent.getStringExtra("destpath");
    setArcNameAutocomplete(rootView,listDir);

    setNameSelection(rootView);
    return rootView;
  }

  /**
   * Only the solid checkbox depends on format here. Callers pass arcFormat==0, so it is enabled
   * just for RAR.
   */
  public static void setControlState(final View view, boolean flExtEnabled)
  {
    final int[] ids={R.id.getarc_solid};

    for(int id : ids)
    {
      View control=view.findViewById(id);
      control.setEnabled(flExtEnabled);
    }
  }

  /**
   * arcFormat 1 selects ZIP; otherwise the rar4 flag chooses between RAR4 and RAR. The checkboxes
   * are then set, the extension is fixed, and the format-dependent state is applied.
   */
  public static void setFromProfile(final View view, GetArcNameActivity.ArchivingOptions opt)
    {
      RadioGroup rgFormat=(RadioGroup)view.findViewById(R.id.getarc_format_group);
      if (opt.arcFormat == 1)
      {
        rgFormat.check(R.id.getarc_format_zip);
      }
      else if (opt.rar4)
      {
        rgFormat.check(R.id.getarc_format_rar4);
      }
      else
      {
        rgFormat.check(R.id.getarc_format_rar);
      }

      CheckBox cbDelFiles = (CheckBox) view.findViewById(R.id.getarc_delfiles);
      cbDelFiles.setChecked(opt.delFiles);
      CheckBox cbSolid = (CheckBox) view.findViewById(R.id.getarc_solid);
      cbSolid.setChecked(opt.solid);
      setArcExt(view);
      setControlState(view, opt.arcFormat == 0);
    }

  /**
   * Replaces the name's extension to match the ZIP radio and keeps the user's selection. The old
   * selection bounds are clamped with Math.min so that a shorter result cannot leave them past the
   * end of the text.
   */
  private static void setArcExt(final View view)
  {
    RadioButton rbZIP = (RadioButton) view.findViewById(R.id.getarc_format_zip);
    String ext=rbZIP.isChecked() ? "zip" : "rar";
    EditText etArcName = (EditText) view.findViewById(R.id.getarc_name);
    int selStart=etArcName.getSelectionStart();
    int selEnd=etArcName.getSelectionEnd();
    String arcName = etArcName.getText().toString();
    arcName=PathF.setExt(arcName, ext);
    etArcName.setText(arcName);
    int arcNameLen=arcName.length();
    // Without the clamp, setSelection would throw IndexOutOfBoundsException when the old cursor
    // lies beyond the new text.
    etArcName.setSelection(Math.min(arcNameLen,selStart),Math.min(arcNameLen,selEnd));
  }

  /**
   * One non-wildcard selection yields its own name. Several entries or a wildcard yield the name
   * of the first entry's parent folder, and "archive" when that is empty. The result is prefixed
   * with a storage root when the source location is not writable.
   */
  private void setProposedArcName(final View view, final String[] selNames, boolean flOpAllowed)
  {
    // An empty selection leaves the field as it is.
    if (selNames.length==0)
      return;
    EditText etArcName = (EditText) view.findViewById(R.id.getarc_name);
    String proposedArcName;
    if (selNames.length==1 && !PathF.isWildcard(selNames[0]))
    {
      proposedArcName=PathF.pointToName(selNames[0]);
      File fNam=new File(selNames[0]);
      // A folder gets a placeholder extension, so the extension change in setArcExt acts on that
      // placeholder rather than on a dot already in the folder name.
      if (fNam.isDirectory())
        proposedArcName += ".ext";
    }
    else
    {
      proposedArcName=PathF.pointToName(PathF.removeNameFromPath(selNames[0]));
      if (proposedArcName.isEmpty())
      {
        proposedArcName="archive";
      }
    }
    // When the archive cannot be written next to the sources, it is redirected into the root
    // returned by ExternalCard.getPath(true).
    if (!ExternalCard.isPathWritable(selNames[0]))
    {

      String rootPath=ExternalCard.getPath(true);
      proposedArcName=PathF.addEndSlash(rootPath)+proposedArcName;
      if (flOpAllowed)
        ExternalCard.homeUsedInfo(getActivity());
    }
    etArcName.setText(proposedArcName);
    setArcExt(view);
    etArcName.setSelection(etArcName.getText().length());
  }

  /**
   * Offers the plain files in listDir whose names end in .rar or .zip, ignoring case, as
   * completions. When listFiles returns null, for a missing or unreadable folder, the list is
   * empty.
   */
  private void setArcNameAutocomplete(View rootView, String listDir) {
    ArrayList<String> arcNames=new ArrayList<String>();

    File ffiles[] = new File(listDir).listFiles();
    if (ffiles!=null)
    {
      for (File f : ffiles)
      {
        if (!f.isDirectory())
        {
          String path=f.getName();
          // Locale.US keeps the lowercase mapping independent of the device language, as in
          // Turkish, where "I" lowercases differently.
          String pathLC=path.toLowerCase(Locale.US);
          if (pathLC.endsWith(".rar") || pathLC.endsWith(".zip"))
          {
            arcNames.add(path);
          }
        }
      }
    }
    // Natural String order sorts uppercase names before lowercase ones.
    Collections.sort(arcNames);

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(hostActivity,
        android.R.layout.simple_dropdown_item_1line, arcNames);
    AutoCompleteTextView textView;
    textView=(AutoCompleteTextView)rootView.findViewById(R.id.getarc_name);
    textView.setAdapter(adapter);
  }

  void setNameSelection(View rootView)
  {
    final EditText nameEdit=(EditText) rootView.findViewById(R.id.getarc_name);
    nameEdit.setSelectAllOnFocus(true);
    nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus)
        {
          selectNameOnly(nameEdit);
        }
      }
    });
  }

  /**
   * Selects from the start of the file name up to its last dot, so typing replaces the name and
   * keeps the extension. For example, "/sd/a.rar" gives a dot at 5, selecting "a". ext>0 skips
   * text with no dot (-1) and a leading dot (0).
   */
  static void selectNameOnly(EditText editText)
  {
    String text=editText.getText().toString();
    int ext=text.lastIndexOf('.');
    if (ext>0)
      editText.setSelection(PathF.getNamePos(text),ext);

  }

  /**
   * Opens the file browser at the folder of the typed path, or at listDir when the name has no
   * folder. The result returns to onActivityResult as request 3.
   */
  public void btnbrowse_clicked(View view)
  {
    Intent i=new Intent(hostActivity,Browse.class);
    i.putExtra("browseflonly", false);
    i.putExtra("browsetitle", R.string.browse_for_archive);
    EditText etArcName = (EditText) getView().findViewById(R.id.getarc_name);
    String arcName=etArcName.getText().toString();
    arcName=PathF.removeNameFromPath(arcName);
    i.putExtra("browsesrc", arcName.isEmpty() ? listDir : arcName);
    i.putExtra("browseflt", new String[] {".rar",".zip"});
    startActivityForResult(i,3);
  }

  /**
   * Asks for a password for the current format. The reply arrives as request 10.
   */
  public void btnsetpsw_clicked(View view)
  {
    Intent i=new Intent(hostActivity,GetPassword.class);
    i.putExtra("arcfmt", hostActivity.opt.arcFormat);
    i.putExtra("cmdoptype", 1);
    i.putExtra("pswtype", Def.UIPASSWORD_TYPE.UIPASSWORD_GLOBAL.ordinal());
    startActivityForResult(i,10);
  }

  /**
   * Builds an ordered map of candidate paths to labels: the bare name (current folder), then each
   * external dir with both roots known, then the internal storage root. Each press advances one
   * entry and shows its label. With one SD card, presses go to card, internal, bare name, and so
   * on. Equal paths collapse into one map entry.
   */
  public void btnarcname_clicked(View view,String arcName,String[] selNames)
  {
    final Map<String,String> dirList = new LinkedHashMap<>();
    String intRoot= Environment.getExternalStorageDirectory().getAbsolutePath();
    final String intPath=PathF.addEndSlash(intRoot)+arcName;
    dirList.put(arcName,StrF.st(R.string.arc_current_folder));
    for(ExternalCard.ExDirItem item:ExternalCard.getDirList())
    {
      if (item.rootDir!=null && item.fileDir!=null)
      {
        boolean entireCard = ExternalCard.isEntireCardWritable() || item.usb;
        // USB drives, and cards writable as a whole, use their root; otherwise the app's own
        // folder on the card is used.
        String itemDir=PathF.addEndSlash(entireCard ? item.rootDir : item.fileDir);
        dirList.put(itemDir + arcName, StrF.st(item.usb ? R.string.arc_extusb_root : entireCard ? R.string.arc_extsd_root : R.string.arc_extsd_home));
      }
    }
    dirList.put(intPath,StrF.st(R.string.arc_intsd_root));

    arcNameType++;
    // The list can change size between presses, and the modulo keeps the index within it.
    arcNameType %= dirList.size();

    final String msgText=new ArrayList<String>(dirList.values()).get(arcNameType);
    String arcPath =new ArrayList<String>(dirList.keySet()).get(arcNameType);
    EditText etArcName = (EditText) view.findViewById(R.id.getarc_name);
    etArcName.setText("");
    etArcName.append(arcPath);
    if (arcNameTypeToast!=null)
      arcNameTypeToast.cancel();
    arcNameTypeToast=Toast.makeText(getActivity(), msgText, Toast.LENGTH_SHORT);
    arcNameTypeToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    arcNameTypeToast.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    View view=getView();
    switch(requestCode)
    {
      case 3:
        if (resultCode!=Activity.RESULT_OK)
          break;
        String arcName=data.getStringExtra("browseres");
        AutoCompleteTextView etArcName = (AutoCompleteTextView) view.findViewById(R.id.getarc_name);
        // A result ending in "/" is a folder, so the current name is kept inside it: "/sd/docs/"
        // and "a.rar" give "/sd/docs/a.rar". A chosen file replaces the whole field.
        arcName=arcName.endsWith("/")?arcName+PathF.pointToName(etArcName.getText().toString()):arcName;
        etArcName.setText(arcName);
        etArcName.setSelection(etArcName.getText().length());
        break;
      case 10:
        if (resultCode==Activity.RESULT_OK)
        {
          // Stored on the host because getArchivingOptions copies them from there and the host
          // saves them across recreation. A cancelled dialog clears only pswCode.
          hostActivity.pswResult=data.getCharArrayExtra("respsw");
          hostActivity.pswCode=data.getStringExtra("resstr");
        }
        else
          hostActivity.pswCode=null;
        break;
    }
  }
}
