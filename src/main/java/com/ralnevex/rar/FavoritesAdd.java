/*
 * Lets the user add or edit one favorite folder (a display name plus a location) and holds static
 * helpers that keep the favorites list in shared preferences as two parallel string lists,
 * "FavNames" and "FavLocations". onCreate fills both fields from the intent extras, and
 * btnok_clicked reads the saved list, merges the entry in and writes the list back. getFavStrings
 * can prepend fixed storage roots to the saved entries, and it drops and re-saves any saved entry
 * that repeats a fixed location. getLocation maps a position in that merged list to a directory.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;

public class FavoritesAdd extends AppCompatActivity {
	/**
	 * FAV_DIR tags saved favorites; the other three tag the fixed entries built by
	 * getFixedStrings.
	 */
	enum FAV_TYPES {FAV_DIR, FAV_INTCARD, FAV_EXTCARD, FAV_USB};
	/**
	 * A location equal to this marker string is dropped from the merged lists in getFavStrings.
	 */
	private static final String EXT_CARD_PATH_CODE = "ext_card_path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SystemF.setTheme(this, 2);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites_add);

		Intent intent = getIntent();
		String name=intent.getStringExtra("favname");
		EditText etName=(EditText) findViewById(R.id.favadd_name);
		etName.append(name);

		String loc=intent.getStringExtra("favloc");
		EditText etLoc=(EditText) findViewById(R.id.favadd_location);
		etLoc.append(loc);
		MixF.disableOkIfEmpty(this,R.id.favadd_location,R.id.btnok);
	}

	public void btnok_clicked(View v) {
		EditText etName=(EditText) findViewById(R.id.favadd_name);
		String name=etName.getText().toString();
		EditText etLoc=(EditText) findViewById(R.id.favadd_location);
		String loc=etLoc.getText().toString();

		ArrayList<String> favNames=new ArrayList<String>();
		ArrayList<String> favLocations=new ArrayList<String>();
		// Only saved entries are read (no fixed roots), so indexes here match those sent as
		// "favpos" by the organize screen, which reads the list the same way.
		getFavStrings(favNames,favLocations,null,false);

		// By default the new favorite is appended at the end.
		int newPos=favNames.size();

		Intent intent = getIntent();
		boolean replace=intent.getBooleanExtra("favreplace", false);
		// In replace mode the entry at "favpos" is removed and the new one goes back at that
		// index; an out-of-range index removes nothing and is clamped below.
		if (replace) {
			int pos=intent.getIntExtra("favpos", 0);
			newPos=pos;
			if (pos >= 0 && pos < favNames.size()) {
				favNames.remove(pos);
				favLocations.remove(pos);
			}
		}

		int pos;
		while ((pos=favNames.indexOf(name)) >= 0 && pos < favNames.size()) {
			favNames.remove(pos);
			favLocations.remove(pos);
		}
		// Removals can shrink the list below newPos; in the example above newPos 1 becomes 0.
		if (newPos > favNames.size())
			newPos=favNames.size();
		favNames.add(newPos,name);
		favLocations.add(newPos,loc);
		saveFavStrings(favNames,favLocations);

		setResult(RESULT_OK);
		finish();
	}

	public void btncancel_clicked(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void btnhelp_clicked(View v) {
		Intent intent = new Intent(this, Help.class);
		intent.putExtra("helptopic","favorites_add.html");
		startActivity(intent);
	}

	/**
	 * favPos indexes the merged list, with fixed roots first. Returns null when favPos is past the
	 * end, or when the location is not a directory, in which case an error box is also shown.
	 */
	public static String getLocation(AppCompatActivity activity,int favPos) {
	    ArrayList<String> favLocations=new ArrayList<String>();
	    FavoritesAdd.getFavStrings(null,favLocations,null,true);
	    String loc=null;
	    if (favPos < favLocations.size())
	    	loc=favLocations.get(favPos);
	    if (loc != null && !new File(loc).isDirectory()) {
			String text=String.format(StrF.st(R.string.error_file_open),loc);
			MessageBox.show(activity, MessageBox.MB_OK, StrF.st(R.string.error_title), text, 43);
			loc=null;
	    }
		return loc;
	}

	/**
	 * When the whole card is not writable, adds an italic second line in HTML markup; addRW
	 * selects the "writable" text instead of "read only".
	 */
	private static String extCardRootName(boolean addRW) {
		String name=StrF.st(R.string.navmenu_extsdcard);
		if (!ExternalCard.isEntireCardWritable()) {
			int read_only_message;
			if (addRW)
				read_only_message=R.string.writable;
			else
				read_only_message=R.string.read_only;
			name+="<br><i>"+StrF.st(read_only_message)+"</i>";
		}
		return name;
	}

	/**
	 * Internal storage comes first, then each external directory that has a root, labelled as USB
	 * drive or SD card with its shortened name (20 characters) on a small second line. The three
	 * lists grow in step.
	 */
	private static void getFixedStrings(ArrayList<String> favNames,ArrayList<String> favLocations,ArrayList<FAV_TYPES> types) {
		favNames.add(StrF.st(R.string.navmenu_device_storage));
		favLocations.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		types.add(FAV_TYPES.FAV_INTCARD);
		for (ExternalCard.ExDirItem dir:ExternalCard.getDirList()) {
			if (dir.rootDir != null) {
				int extCard = dir.usb ? R.string.navmenu_usb_drive : R.string.navmenu_extsdcard;
				favNames.add(StrF.st(extCard)+"<br><small>"+StrF.truncate(PathF.pointToName(dir.rootDir),20)+"</small>");
				favLocations.add(dir.rootDir);
				types.add(dir.usb ? FAV_TYPES.FAV_USB : FAV_TYPES.FAV_EXTCARD);
			}
		}
	}

	/**
	 * Any output list may be null to skip it; non-null lists are cleared and refilled. With
	 * fixedNamesAndLocations false the result is just the saved entries.
	 */
	public static void getFavStrings(ArrayList<String> favNames,ArrayList<String> favLocations,
										ArrayList<FAV_TYPES> types,boolean fixedNamesAndLocations) {
		SharedPreferences sp= SystemF.getSharedPref();
		ArrayList<String> fixedNames=new ArrayList<String>();
		ArrayList<String> fixedLocations=new ArrayList<String>();
		ArrayList<FAV_TYPES> tempTypes=new ArrayList<FAV_TYPES>();
		if (fixedNamesAndLocations)
			getFixedStrings(fixedNames,fixedLocations,tempTypes);
		ArrayList<String> savedNames = SystemF.prefStringsRead(sp, "FavNames");
		ArrayList<String> savedLocations = SystemF.prefStringsRead(sp, "FavLocations");
		boolean changed=false;
		for (String loc : fixedLocations) {
			int pos;
			// indexOf finds only the first saved entry matching each fixed location.
			if ((pos=savedLocations.indexOf(loc)) != -1) {
				savedNames.remove(pos);
				savedLocations.remove(pos);
				changed=true;
			}
		}
		for (int i=0; i<savedNames.size(); i++)
			tempTypes.add(FAV_TYPES.FAV_DIR);
		// Store the list again if saved locations matching fixed locations were removed.
		if (changed)
			saveFavStrings(savedNames,savedLocations);
		fixedNames.addAll(savedNames);
		fixedLocations.addAll(savedLocations);
		// Only the first entry holding the marker is removed.
		int extCardIndex=fixedLocations.indexOf(EXT_CARD_PATH_CODE);
		if (extCardIndex != -1 && extCardIndex < fixedNames.size() && extCardIndex < fixedLocations.size()) {
			fixedNames.remove(extCardIndex);
			fixedLocations.remove(extCardIndex);
		}
		if (favNames != null) {
			favNames.clear();
			favNames.addAll(fixedNames);
		}
		if (favLocations != null) {
			favLocations.clear();
			favLocations.addAll(fixedLocations);
		}
		if (types != null) {
			types.clear();
			types.addAll(tempTypes);
		}
	}

	public static void saveFavStrings(ArrayList<String> favNames,ArrayList<String> favLocations) {
		SharedPreferences sp=SystemF.getSharedPref();
		SharedPreferences.Editor ed=sp.edit();
		SystemF.prefStringsSave(ed,"FavNames",favNames);
		SystemF.prefStringsSave(ed,"FavLocations",favLocations);			
		ed.apply();
	}
	
	public static void initFavList() {
	}
}
