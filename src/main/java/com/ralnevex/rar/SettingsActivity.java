/*
 * Shows the settings screen, hosting a preference fragment loaded from an XML resource. The two
 * folder preferences open the Browse activity in folder-only mode with request codes 34 and 35,
 * and onActivityResult writes the chosen path back to shared preferences and to the summary. The
 * sort, extraction mode and theme lists show their current entry as summary and keep it current
 * through a change listener. The archive charset list is filled at runtime from CharToWide. The
 * options menu opens help or the about screen.
 */
package com.ralnevex.rar;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate so the theme applies to the window being created.
		SystemF.setTheme(this, 0 /* theme id */);
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		FragmentManager fm = getFragmentManager();
		// Using replace rather than add keeps a recreated activity from stacking a second fragment
		// in the frame.
		fm.beginTransaction().replace(R.id.settings_content_frame, new SettingsFragment()).commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled and unhandled items alike report true.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case R.id.cmd_help: {
			Intent intent = new Intent(this, Help.class);
			intent.putExtra("helptopic", "settings.html");
			startActivity(intent);
			break;
		}
		case R.id.cmd_about:
			Intent intent = new Intent(this, AboutRAR.class);
			startActivity(intent);
			break;
		}

		return true;
	}

	public static class SettingsFragment extends PreferenceFragment {
		private SharedPreferences.OnSharedPreferenceChangeListener listener;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			SharedPreferences sharedPref = SystemF.getSharedPref();
			// Stored start folder, defaulting to the external storage root when none was ever
			// saved.
			final String sStart = sharedPref.getString("prefs_start_folder", Environment.getExternalStorageDirectory().getAbsolutePath());

			Preference prefStart = findPreference("prefs_start_folder");
			prefStart.setSummary(sStart);

			prefStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), Browse.class);
					intent.putExtra("browseflonly", true);
					intent.putExtra("browsetitle", R.string.browse_for_folder);
					// Reads the preference at click time instead of using sStart, so a folder
					// picked earlier in this session is offered as the starting point.
					intent.putExtra("browsesrc", sharedPref.getString("prefs_start_folder", Environment.getExternalStorageDirectory().getAbsolutePath()));
					startActivityForResult(intent, 34);
					return true;
				}
			});

			final String sExtracHome = sharedPref.getString("prefs_def_extr_folder", getInitExtrFolder());

			Preference prefFolder = findPreference("prefs_def_extr_folder");
			prefFolder.setSummary(sExtracHome);

			prefFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), Browse.class);
					intent.putExtra("browseflonly", true);
					intent.putExtra("browsetitle", R.string.browse_for_folder);
					intent.putExtra("browsesrc", sharedPref.getString("prefs_def_extr_folder", getInitExtrFolder()));
					startActivityForResult(intent, 35);
					return true;
				}
			});

			// Sort by list
			
			ListPreference listPref = (ListPreference) findPreference("prefs_sort");
			// getEntry is null when no value is stored or the stored value is not among the
			// entries; selecting index 0 then keeps the getEntry call below from returning null.
			if (listPref.getEntry() == null) {
				// first run
				listPref.setValueIndex(0);
			}
			String sSort = listPref.getEntry().toString();
			listPref.setSummary(sSort);
		
			// Default mode for extraction

			ListPreference listPref2 = (ListPreference) findPreference("prefs_def_extr_mode");
			if (listPref2.getEntry() == null) {
				// first run
				listPref2.setValueIndex(0);
			}
			String sDefExtractMode = listPref2.getEntry().toString();
			listPref2.setSummary(sDefExtractMode);

			ListPreference listPref3 = (ListPreference) findPreference("prefs_theme");
			if (listPref3.getEntry() == null) {
				// first run
				listPref3.setValueIndex(0);
			}
			String sTheme = listPref3.getEntry().toString();
			listPref3.setSummary(sTheme);
			
			// Archive character encoding
			CharToWide ctw = new CharToWide();
			Map<String, String> localeMap = ctw.getLocaleNames();
			Set<String> keySet = localeMap.keySet();
			// Entries and values come from the keySet and values of the same map, so the n-th
			// locale name lines up with the n-th charset.
			CharSequence[] locales = keySet.toArray(new CharSequence[keySet.size()]);
			Collection<String> values = localeMap.values();
			CharSequence[] charsets = values.toArray(new CharSequence[values.size()]);

			ListPreference listPref4 = (ListPreference) findPreference("prefs_arc_charset");
			listPref4.setEntries(locales);
			listPref4.setEntryValues(charsets);
			// The current default locale serves both as the default value and as the first-run
			// choice.
			String currentLocale = ctw.getDefaultLocale();
			listPref4.setDefaultValue(currentLocale);
			if (listPref4.getEntry() == null) {
				// first run
				listPref4.setValue(currentLocale);
			}

			// Only the three fixed lists get summary updates here; the folder summaries are set in
			// onActivityResult instead, and the charset summary is not touched.
			listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					Preference p = findPreference(key);
					if (p instanceof ListPreference) {
						if (key.equals("prefs_sort") || key.equals("prefs_theme") || key.equals("prefs_def_extr_mode")) {
							p.setSummary(((ListPreference) p).getEntry());
						}
					}
				}
			};
			// The listener is kept in a field because SharedPreferences holds registered listeners
			// only weakly, so an anonymous listener could be collected and stop firing.
			sharedPref.registerOnSharedPreferenceChangeListener(listener);

			Preference prefAds = findPreference("prefs_ads");
			// The consent entry stays only while ads are enabled and the user is in the EEA.
			if (Advert.getInstance().areAdsDisabled()
					|| !Advert.getInstance().isInEea()) {
				getPreferenceScreen().removePreference(prefAds);
			}
			prefAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
					public boolean onPreferenceClick(Preference preference) {
					Advert.getInstance().askConsent(getActivity(), false);
					return true;
				}
			});
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);

			// Request codes match the two folder click listeners: 34 for the start folder, 35 for
			// the default extraction folder. Any result other than RESULT_OK leaves the preference
			// unchanged.
			switch (requestCode) {
			case 34:
				if (resultCode == RESULT_OK) {
					// Browse returns the picked folder path in "browseres".
					String s = intent.getStringExtra("browseres");
					Preference prefStart = findPreference("prefs_start_folder");
					prefStart.setSummary(s);
					SharedPreferences sharedPref = SystemF.getSharedPref();
					SharedPreferences.Editor edt = sharedPref.edit();
					edt.putString("prefs_start_folder", s);
					edt.apply();
				}
				break;
			case 35:
				if (resultCode == RESULT_OK) {
					String s = intent.getStringExtra("browseres");
					Preference prefStart = findPreference("prefs_def_extr_folder");
					prefStart.setSummary(s);
					SharedPreferences sharedPref = SystemF.getSharedPref();
					SharedPreferences.Editor edt = sharedPref.edit();
					edt.putString("prefs_def_extr_folder", s);
					edt.apply();
				}
				break;
			}
		} // onActivityResult

	} // SettingsFragment

	/**
	 * Default extraction folder: a "rar" folder under the external storage root, also used as the
	 * fallback value of prefs_def_extr_folder.
	 */
	public static String getInitExtrFolder() {
		return PathF.addEndSlash(Environment.getExternalStorageDirectory().getAbsolutePath()) + "rar";
	}

} // SettingsActivity
