/*
 * Static device, preference and locale helpers used across the app. Several go through
 * getSharedPref to the app's default shared preferences, including JSON-encoded string lists that
 * prefStringsAppend keeps most-recent-first. Others apply the chosen theme or locale to an
 * activity and query the CPU count, memory and text direction. The rest keep a key/value settings
 * file in the app folder of an external card, where strings are stored with a "(s)" prefix that
 * the reader requires.
 */
package com.ralnevex.rar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;

public class SystemF {

	/**
	 * Counts cpuN entries under sysfs and takes the larger of that and availableProcessors,
	 * returning at least 1; if listing the folder fails, the sysfs count stays at 0.
	 */
	public static int getCpuNumber() {
	    int nCores = 0;
	    try {
	        File[] files = (new File("/sys/devices/system/cpu")).listFiles();
	        for (File file : files)
	            if (file.getName().matches("cpu[0-9]+"))
	            	nCores++;
	    } catch (Exception e) {
	    }
	    int num = Math.max(nCores, Runtime.getRuntime().availableProcessors());
	    return num <= 0 ? 1 : num;
	}    
	
	@SuppressLint("ObsoleteSdkInt")
	public static long getFreeMem() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) App.ctx().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// On Jelly Bean and later uses total memory minus the low-memory threshold, otherwise
		// available memory minus it; results below 64 MiB are raised to 64 MiB.
		long free = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mi.totalMem - mi.threshold : mi.availMem - mi.threshold;
		if (free < 64 * 1024 * 1024)
            free = 64 * 1024 * 1024;
		return free;
	}

	public static boolean isSymlink(File file) {
		String symPath = file.getAbsolutePath();
		String realPath;
		try {
			realPath = file.getCanonicalPath();
		} catch (IOException e) {
			return false;
		}
		// Any difference between the absolute and canonical path gives true; if the canonical path
		// cannot be resolved, the file counts as not a link.
		return !symPath.equals(realPath);
	}

	public static ArrayList<String> prefStringsRead(SharedPreferences pref, String key) {
		ArrayList<String> array = new ArrayList<>();
		try {
			// Lists are stored as a JSON array string; a missing key reads as "[]" and gives an
			// empty list, and a parse failure returns whatever was read before it.
			JSONArray a = new JSONArray(pref.getString(key, "[]"));
			for (int i = 0; i < a.length(); i++) {
				String str = a.getString(i);
				array.add(str);
			}
		} catch (Exception ignored) {}
		return array;
	}

	public static void prefStringsSave(SharedPreferences.Editor pref, String key, List<String> values) {
		// Only puts the value; the caller must still apply or commit the editor.
		pref.putString(key, new JSONArray(values).toString());
	}

	// prefAppend is for string lists with limited size and no duplicates
    public static void prefStringsAppend(String pref, String value, int maxsize)
    {
        SharedPreferences shPref = SystemF.getSharedPref();
		List<String> list = SystemF.prefStringsRead(shPref, pref);

        // remove every existing occurrence of this string
        while (list.remove(value));

        // move this value to top
        list.add(0, value);

        // Remove too old records
        if (list.size() > maxsize) {
            // Example with maxsize 2: [b, a, c] plus "a" becomes [a, b, c] after removal and
            // insert, then [a, b].
            list = list.subList(0, maxsize);
        }

        SharedPreferences.Editor prefEd = shPref.edit();
		SystemF.prefStringsSave(prefEd, pref, list);
        prefEd.apply();
    }

	public static void alarm() {
		boolean hasSound;
		SharedPreferences pref = SystemF.getSharedPref();
		hasSound = pref.getBoolean("prefs_sound", false);
		// Plays nothing unless the sound preference is on, which defaults to off; errors from the
		// ringtone service are ignored.
		if (!hasSound)
			return;

		try {
			Uri not = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(App.ctx(), not);
			r.play();
		} catch (Exception ignored) {}
	}

	public static boolean isLightTheme() {
	    String sTheme = getSharedPref().getString("prefs_theme", "");
		return sTheme.equals("HoloLight") || sTheme.equals("Light");
	}

	/**
	 * Maps mode to a style in the light or dark family: 1 no action bar, 2 dialog when large, 3
	 * dialog, 4 dialog without action bar, anything else the plain theme. Call it before the
	 * activity's super.onCreate for it to take effect.
	 */
	public static void setTheme(AppCompatActivity activity, int mode) {
        final boolean bLight = isLightTheme();

		int themeId;

		switch (mode) {
			case 1:
				themeId = bLight ? R.style.LightThemeNoActionBar :  R.style.DarkThemeNoActionBar;
				break; case 3:
				themeId = bLight ? R.style.LightTheme_Dialog :  R.style.DarkTheme_Dialog;
				break; case 2:
				themeId = bLight ? R.style.LightTheme_DialogWhenLarge :  R.style.DarkTheme_DialogWhenLarge;
				break; case 4:
				themeId = bLight ? R.style.LightTheme_Dialog_NoActionBar :  R.style.DarkTheme_Dialog_NoActionBar;
				break; default:
				themeId = bLight ? R.style.LightTheme :  R.style.DarkTheme;
		}

		activity.setTheme(themeId);
	}

	public static void setLocale(Activity act, String lang) {
		// "pt_BR" gives Locale("pt", "BR") and "de" gives Locale("de"); parts after the second are
		// ignored.
		String[] lc = lang.split("_");
		Locale loc;
		if (lc.length < 2)
			loc = new Locale(lang);
		else
			loc = new Locale(lc[0], lc[1]);

		// Also changes the process default, so callers of Locale.getDefault, such as isRTL, see
		// the new language.
		Locale.setDefault(loc);
        Configuration config = new Configuration();
        config.locale = loc;

        DisplayMetrics dm = act.getBaseContext().getResources().getDisplayMetrics();
        act.getBaseContext().getResources().updateConfiguration(config, dm);
    }

	public static String[] getLocales() {
		Locale[] locales = Locale.getAvailableLocales();
		ArrayList<String> list = new ArrayList<>();
	 
		for (Locale l: locales) {
			// Adds one display language per available locale, so a language repeats when several
			// countries share it.
			list.add(l.getDisplayLanguage());
		}
		return list.toArray(new String[0]);
	}

	// Path must pass the external card check and be writable by the file system
	public static boolean isPathWritable(String path) {
		if (!ExternalCard.isPathWritable(path))
			return false;
		File f = new File(path);
		return f.canWrite();
	}

	public static void copyToClipboard(String msg) {
		ClipboardManager clipboard = (ClipboardManager) App.ctx().getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return;

		// The clip label is the first ten characters of the text, or the whole text when it is
		// shorter.
		ClipData clip = ClipData.newPlainText(msg.substring(0, Math.min(10, msg.length())) // label
				, msg);
		clipboard.setPrimaryClip(clip);
	}

	public static boolean isRTL() {
		// Judges direction from the first character of the default locale's display name.
		return Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) != Character.DIRECTIONALITY_LEFT_TO_RIGHT;
    }

	public static SharedPreferences getSharedPref() {
	    return PreferenceManager.getDefaultSharedPreferences(App.ctx());
    }


	// Settings file in the app folder of the external card holding nameOnCard, or null
    public static String getExtCardSettingsName(String nameOnCard) {
        String sExtDir = ExternalCard.getFileDirByPath(nameOnCard);
        // Returns null when no card folder is found for nameOnCard.
        return sExtDir == null ? null : PathF.addEndSlash(sExtDir) + ".settings";
    }

	private final static String PREFIX_STR = "(s)";
	private final static int    PREFIX_STR_LENGTH = PREFIX_STR.length();

    /**
     * Returns null when no card folder is found, and an empty map when the settings file is
     * missing or unreadable.
     */
    private static HashMap<String, String> getExtCardSettings(String nameOnCard) {
        String sSettingsName = SystemF.getExtCardSettingsName(nameOnCard);
        if (sSettingsName == null)
            return null;

		HashMap<String, String> mapValues = new HashMap<>();
        try {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(sSettingsName)) { props.load(in); }

            Set<String> keys = props.stringPropertyNames();
            for(String key: keys)
                mapValues.put(key, props.get(key).toString());

        } catch (Exception ignore) { }
        return mapValues;
    }

    public static void addExtCardSettingsString(String nameOnCard, String name, String val) {
        HashMap<String, String> mapValues = getExtCardSettings(nameOnCard);
        if (mapValues == null)
        	return;

        // Strings get the "(s)" prefix, while null is stored as the bare text "null", which
        // getExtCardSettingsString then reads back as null.
        mapValues.put(name, val == null ? "null" : PREFIX_STR + val);

        String sSettingsName = SystemF.getExtCardSettingsName(nameOnCard);
        if (sSettingsName == null)
            return;

		try {
			Properties properties = new Properties();
			properties.putAll(mapValues);
			// The whole map, including entries already read from the file, is rewritten; write
			// errors are dropped silently.
			try (FileOutputStream out = new FileOutputStream(sSettingsName)) { properties.store(out, null); }
		} catch (Exception ignoredException) {
		}
	}

	public static String getExtCardSettingsString(String nameOnCard, String name) {
		HashMap<String, String> mapValues = getExtCardSettings(nameOnCard);
		if (mapValues == null)
            return null;

        String val = mapValues.get(name);

		if (val == null)
			return null;
		// Only prefixed values count: "(s)/data" returns "/data", and any value without the prefix
		// returns null.
		if (val.startsWith(PREFIX_STR))
        	return val.substring(PREFIX_STR_LENGTH);

        return null;
	}

}
