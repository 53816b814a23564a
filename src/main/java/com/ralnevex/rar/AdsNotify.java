/*
 * Shows a one-time notice about ads as a dialog and reports the user's choice to MainActivity as
 * command 47. While the host is paused, show() only sets a pending flag, and activityResumed()
 * shows the dialog later, so the host must call activityPaused() and activityResumed() from its
 * own lifecycle. The time of the first display is kept in shared preferences for alreadyShown().
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

public class AdsNotify extends DialogFragment
{
	private static final String PREF_LAST_SHOWN="adsnotify_lastshown";
	/**
	 * These static flags are shared by all callers, and pendingMessage is cleared each time
	 * showMessage runs.
	 */
	static boolean activityPaused,pendingMessage;

	static void show(Activity parent)
	{
		if (activityPaused)
		  pendingMessage=true;
		else
		  showMessage(parent);
	}
	
	static void showMessage(Activity parent)
	{
		pendingMessage=false;
		DialogFragment dialog=new AdsNotify();
		
		try
		{
		  dialog.show(parent.getFragmentManager(),"adsNotifyTag");
		}
		catch (IllegalStateException ex)
		{
		  // Showing the dialog may fail if the activity state is already saved.
		}
	}

	public static boolean alreadyShown()
	{
		// Zero is the default for a missing key, so any stored timestamp counts as shown.
		return SystemF.getSharedPref().getLong(PREF_LAST_SHOWN,0)!=0;
	}
		
	private void setShown()
	{
		SharedPreferences sp=SystemF.getSharedPref();
		SharedPreferences.Editor ed=sp.edit();
		ed.putLong(PREF_LAST_SHOWN,System.currentTimeMillis());
		ed.apply();
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The time is recorded when the dialog is built, so the notice counts as shown even if the
		// user leaves without choosing.
		setShown();
		final Activity parent=getActivity();
		AlertDialog.Builder builder=new AlertDialog.Builder(parent);
		builder.setMessage(R.string.ads_notification);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				result(false);
		      }
		});

		builder.setNegativeButton(R.string.btn_removeads, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id)
			  {
				dialog.dismiss();
				result(true);
			  }
		});

		return builder.create();
	}	
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		result(false);
	}

	private void result(boolean removeAds)
	{
		Activity activity=getActivity();
		if (activity instanceof MainActivity)
		  ((MainActivity)activity).onCommandResult(47,removeAds ? Activity.RESULT_OK : Activity.RESULT_CANCELED,null);
	}


	public static void activityPaused()
	{
		activityPaused=true;
	}

	public static void activityResumed(Activity parent)
	{
		activityPaused=false;
		if (pendingMessage)
		  showMessage(parent);
	}

}
