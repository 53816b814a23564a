/*
 * Manages interstitial ads through a single enum instance, but only while the no-ads purchase is
 * known to be MISSING. load() asks the consent SDK for the user's status, then shows the consent
 * form, shows the one-time AdsNotify notice outside the EEA, or preloads an ad. doInterstitial()
 * later shows the preloaded ad if enough time has passed and, once the ad closes, hands the
 * caller's activity result back through onResult. Both paths share the LastAdTime preference,
 * where the value SPECIAL1 stops ads.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.MalformedURLException;
import java.net.URL;

public enum Advert
{
	INSTANCE;

	public static Advert getInstance() {return INSTANCE;}


	public static final boolean PRO_VERSION=false;

	public static final boolean ALLOW_ADS=true;

	private static final boolean FORCE_GEOGRAPHY_EEA=false;
	private static final boolean TEST_ADS=false;

	// Stored as the last ad time, this value disables ads.
	public static final long SPECIAL1=0x76543210;



	private InterstitialAd interstitial;
	private ConsentForm consentForm;
	private boolean inEea=false;

	/**
	 * This records when the current interstitial started loading, so a load that stalls past
	 * MAX_PRELOAD_TIME can be replaced.
	 */
	private long startLoadTime;
	private static final int MAX_PRELOAD_TIME=10000; // 10s max desired interstitial preloading time. 

	private static final int MIN_TIME_BETWEEN_ADS=30*60*1000; 
	private static final boolean ADS_EVERY_TIME=false;

	public enum PURCHASE_NOADS {PRESENT,MISSING,UNKNOWN};
	public PURCHASE_NOADS purchaseState=PURCHASE_NOADS.UNKNOWN;

	interface onResult {
	  void onCommandResult(int command,int res,Intent i);
	}

	public void init()
	{
		consentForm=null;
	}

	public void load(Activity activity)
	{
		if (!PRO_VERSION)
		  if (purchaseState==PURCHASE_NOADS.MISSING)
		  {
			if (consentForm==null) // Preserve the created form for restored activities.
			  checkConsent(activity);
		  }
	}
	
	
	private void checkConsent(final Activity activity)
	{
	  String[] webAddr={"pub-0000000000000000"};
	  
	  final ConsentInformation consentInformation=ConsentInformation.getInstance(activity);
	  consentInformation.requestConsentInfoUpdate(webAddr,new ConsentInfoUpdateListener()
	  {
        @Override
        public void onConsentInfoUpdated(ConsentStatus consentStatus)
        {
          inEea=consentInformation.isRequestLocationInEeaOrUnknown();
          // Inside the EEA with no recorded choice, the consent form is shown, with the ad-free
          // choice offered. Otherwise EEA users who did not pick personalized ads get
          // non-personalized ones.
          if (inEea && consentStatus==ConsentStatus.UNKNOWN)
			 askConsent(activity,true);
		  else
		  {
			// Outside EEA show the note about ads once before loading ads.
			if (!inEea && !AdsNotify.alreadyShown())
			  AdsNotify.show(activity);
			else
			  loadAd(inEea && consentStatus!=ConsentStatus.PERSONALIZED);
		  }
		}
		@Override
        public void onFailedToUpdateConsentInfo(String s)
		{
		}
      });
	}
	
	public void askConsent(final Activity activity,final boolean askAdFree)
	{ 
	  URL url=null;
	  try {
		url=new URL("http://www.privacy-policy.example/android_privacy.htm");
	  } catch (MalformedURLException e) {
	  }

	  // Offer the ad free option only if the purchase service is available.
	  ConsentForm.Builder builder=new ConsentForm.Builder(activity,url);
      if (askAdFree && Purchase.getInstance().isServiceAvailable())
		builder=builder.withAdFreeOption();
	  consentForm=builder.withListener(new ConsentFormListener() {
          @Override
          public void onConsentFormLoaded()
		  {
			// consentForm can be already reset to null by onConsentFormClosed().
			if (!activity.isFinishing() && consentForm!=null)
              consentForm.show();
		  }
          @Override
          public void onConsentFormOpened()
		  {
		  }
          @Override
          public void onConsentFormClosed(ConsentStatus consentStatus,Boolean userPrefersAdFree)
		  {
			// Clearing the form lets a later load() check consent again, and dropping the
			// interstitial makes the next loadAd request a fresh ad under the new consent.
			consentForm=null;
			interstitial=null;

			// Choosing ad-free starts the purchase, and only the two consent statuses lead to
			// loading an ad.
			if (userPrefersAdFree)
			{
				Purchase.getInstance().makePurchase(activity);
			}
			else if (consentStatus==ConsentStatus.PERSONALIZED || consentStatus==ConsentStatus.NON_PERSONALIZED)
			{
			  ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);

			  activity.runOnUiThread(new Runnable(){public void run(){loadAd(consentStatus!=ConsentStatus.PERSONALIZED);}});
			}
		  }
		  @Override
		  public void onConsentFormError(String s)
		  {
		  }
        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
	  consentForm.load();
	}

	private void loadAd(boolean nonPersonalized)
	{
	  App app=App.ctx();
	  long TimeCurr,TimeLast;
	  boolean reloadRequired;

	  TimeLast=SystemF.getSharedPref().getLong("LastAdTime",0);
	  TimeCurr=System.currentTimeMillis();
	  TimeCurr-=TimeLast;

	  // TimeCurr now holds the elapsed time. At 1,000,000 ms after the last ad, 800,000 ms remain,
	  // which is more than 10,000, so nothing loads; at 1,795,000 ms only 5,000 remain and
	  // preloading starts. Zero or negative elapsed time never returns here unless TimeLast is
	  // SPECIAL1.
	  if (TimeCurr>0 && MIN_TIME_BETWEEN_ADS-TimeCurr>MAX_PRELOAD_TIME || TimeLast==SPECIAL1 && !ADS_EVERY_TIME)
		return; // Too soon, wait before trying to preload the ad.

	  reloadRequired=false;
	  // A loaded ad, or one still within its 10 s load window, is kept, and only a stalled load is
	  // replaced.
	  if (interstitial!=null)
		if (!interstitial.isLoaded())
		  if (System.currentTimeMillis()-startLoadTime>MAX_PRELOAD_TIME)
		    reloadRequired=true;
	  
	  if (interstitial==null || reloadRequired)
	  {
		interstitial=new InterstitialAd(app);
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest.Builder builder=new AdRequest.Builder();
		if (nonPersonalized)
		{
		  // Request non-personalized ads.
		  final Bundle NonPersonalizedData=new Bundle();
		  NonPersonalizedData.putString("npa","1");
		  builder=builder.addNetworkExtrasBundle(AdMobAdapter.class,NonPersonalizedData); 
		}

		try {
		  interstitial.loadAd(builder.build());
		} catch (Exception ex) {
		  // Ignore ad loading failures.
		}
	    startLoadTime=System.currentTimeMillis();
	  }
	}

	// When an ad is shown, launch onResult.onCommandResult(requestCode,resultCode,hostData);
	public boolean doInterstitial(Activity hostActivity,int requestCode,int resultCode,Intent hostData)
	{
	  // False means no ad was shown and the caller handles its result itself. True means
	  // onCommandResult follows when the ad closes, but only if hostData is not null.
	  if (purchaseState!=PURCHASE_NOADS.MISSING)
        return false;

	  if (interstitial==null)
		return false;

	  // A result already marked adsprocessed is one this method passed back after an ad, so it
	  // never triggers a second ad.
	  if (hostData!=null)
		if (hostData.getBooleanExtra("adsprocessed",false))
		  return false;

	  if (!interstitial.isLoaded())
		return false;

	  // Show the ad no more often than MIN_TIME_BETWEEN_ADS.
	  long TimeCurr=System.currentTimeMillis();
	  SharedPreferences prefs=SystemF.getSharedPref();
	  long TimeLast=prefs.getLong("LastAdTime",0);

	  long TimeDiff=TimeCurr-TimeLast;
	  // Elapsed time from 1 to 1,799,999 ms blocks the ad, while zero or negative elapsed time, as
	  // after a clock change, lets it through.
	  if (TimeDiff>0 && TimeDiff<MIN_TIME_BETWEEN_ADS || TimeLast==SPECIAL1 && !ADS_EVERY_TIME)
		return false;
	  // The time is saved when the ad is shown, not when it closes.
	  SharedPreferences.Editor editor=prefs.edit();
	  editor.putLong("LastAdTime",TimeCurr);
	  editor.apply();
	
	  if (hostData!=null)
		hostData.putExtra("adsprocessed",true);
      interstitial.setAdListener(new AdListener(){
		@Override
		public void onAdClosed()
		{
		  interstitial=null;
		  if (hostData!=null && hostActivity instanceof onResult)
			((onResult)hostActivity).onCommandResult(requestCode,resultCode,hostData);			  
		}
      });
      interstitial.show();
	  return true;
	}

	public boolean isInEea() {return inEea;}

	public boolean areAdsDisabled() {return true;}
}
