/*
 * Lets the user select or clear files in a list, either by a wildcard mask typed into a small
 * dialog activity or by bulk actions from a long-press popup. The popup built by setListener
 * either changes the selected flag on the shared list items directly or starts this activity for
 * result with request code 29 and a "maskselect" flag. The activity returns the typed mask as
 * "resstr" together with the same flag, and maskSelect then applies it. Every path skips dummy
 * items and ends by refreshing the adapter and the status line.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class SelectionMenu extends AppCompatActivity {

	private static final String PREF_LASTMASK = "last_mask";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme mode 3 picks a dialog style; it has to be applied before super.onCreate for the
		// window to use it.
		SystemF.setTheme(this, 3);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_string);

		// Defaults to selecting; false turns this dialog into unselect-by-mask.
		final boolean maskSelect = getIntent().getBooleanExtra("maskselect", true);
		setTitle(maskSelect ? R.string.menu_select_select_by_mask : R.string.menu_select_unselect_by_mask);

		TextView tv = (TextView)findViewById(R.id.getstring_info);
		tv.setText(R.string.file_mask_info);

		SharedPreferences pref = SystemF.getSharedPref();
		// Prefills the last mask used, or "*" on first use, so the box matches every name by
		// default.
		String s = pref.getString(PREF_LASTMASK, "*");
		EditText et = (EditText)findViewById(R.id.getstring_string);
		// Using append rather than setText leaves the cursor after the prefilled text.
		et.append(s);
	}

	public void btnok_clicked(View v) {
		EditText et = (EditText)findViewById(R.id.getstring_string);
		String mask = et.getText().toString();
		// The flag is echoed back in the result so the caller knows whether to select or unselect
		// by the returned mask.
		final boolean maskSelect = getIntent().getBooleanExtra("maskselect", true);
		SharedPreferences.Editor pref = SystemF.getSharedPref().edit();
		pref.putString(PREF_LASTMASK, mask);
		pref.apply(); // save the last edited mask
		Intent intent = new Intent();
		intent.putExtra("resstr", mask);
		intent.putExtra("maskselect", maskSelect);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void btncancel_clicked(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Attaches a long-press popup to tv; fileList must be the same list the adapter shows, because
	 * items are changed in place before notifyDataSetChanged.
	 */
	public static void setListener(View tv, final FileListAdapter adapter, final Activity hostActivity, final Status status, final List<ListItem> fileList)
	{
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View mi) {

				PopupMenu popup = new PopupMenu(hostActivity, mi);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.select, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_select_select_by_mask:
						case R.id.menu_select_unselect_by_mask:
							Intent intent = new Intent(hostActivity, SelectionMenu.class);
							intent.putExtra("maskselect", item.getItemId() == R.id.menu_select_select_by_mask);
							// The mask is applied later by the host activity once this activity
							// returns RESULT_OK.
							hostActivity.startActivityForResult(intent, 29);
							break;
						case R.id.menu_select_select_all:
							for (ListItem li : fileList) {
								if (!li.isDummy())
									li.selected = true;
							}
							adapter.notifyDataSetChanged();
							status.setSelected();
							break;
						case R.id.menu_select_unselect_all: {
							for (ListItem li : fileList) {
								if (!li.isDummy())
									li.selected = false;
							}
							adapter.notifyDataSetChanged();
							status.setSelected();
							break;
						}
						case R.id.menu_select_invert: {
							for (ListItem li : fileList) {
								if (!li.isDummy())
									li.selected = !li.selected;
							}
							adapter.notifyDataSetChanged();
							status.setSelected();
							break;
						}
						}

						return true;
					}
				});
				popup.show();
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
	} // setListener

	/**
	 * Turns a wildcard mask into a case-insensitive regex and sets every non-dummy item whose
	 * whole name matches to maskSelect, while non-matching items keep their state. For "*.txt" the
	 * dot is escaped to "*\.txt", then "*" becomes ".*", giving "(?i).*\.txt", which matches
	 * "Notes.TXT" but not "notes.txt.bak".
	 */
	public static void maskSelect(FileListViewer fileListViewer, String mask, boolean maskSelect) {
		// Escapes regex metacharacters so they match literally; "?" and "*" are left alone for the
		// wildcard steps below.
		mask = mask.replaceAll("\\.|\\+|\\^|\\\\|\\[|\\]|\\(|\\)|\\{|\\}|\\$|&|\\|", "\\\\$0");
		mask = mask.replace("?", ".");
		mask = "(?i)"+mask.replace("*", ".*"); // After '?' is replaced, so the flag stays intact.

		for (ListItem li : fileListViewer.fileList)
			if (!li.isDummy()) {
				// String.matches needs the whole name to match, so "a*" does not match "ba".
				if (li.name.matches(mask))
					li.selected = maskSelect;
			}
		((FileListAdapter)fileListViewer.listView.getAdapter()).notifyDataSetChanged();

		fileListViewer.status.setSelected();
	}

}
