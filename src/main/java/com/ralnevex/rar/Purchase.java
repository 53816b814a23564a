/*
 * Tracks whether the no-ads item is owned through a bound billing service, and starts its
 * purchase. init binds to the service. Once connected, it checks billing support for both in-app
 * and subscription types, queries owned items and moves Advert's purchaseState from UNKNOWN to
 * MISSING or PRESENT, loading adverts when ownership is not found. makePurchase needs the
 * connection made by init and launches the buy flow, and close unbinds it. The error helpers turn
 * billing response codes into user messages, both for a failed buy request and for the result
 * Intent returned to the activity.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.a.a.a.BillingService;

import java.util.ArrayList;
import java.util.List;

public enum Purchase 
{
  INSTANCE;

  private String packageName;
  private BillingService mService;
  /**
   * Set true on connect. The support check then replaces it when the ownership state is UNKNOWN or
   * MISSING; in any other state it stays true without being checked.
   */
  private boolean serviceAvailable;

  private ServiceConnection mServiceConn;
  
  public final static boolean PURCHASE_DEBUG=false;
  
  public final static String PURCHASE_NOADS_SUBS="no_ads_sub";
  public final static String PURCHASE_NOADS_2="no_ads";
  /**
   * Selects the subscription SKU and type in makePurchase; with false, the in-app item
   * PURCHASE_NOADS_2 would be requested instead.
   */
  public final static boolean SUBSCRIPTIONS=true;
  public final static String ITEM_TYPE_INAPP = "inapp";
  public final static String ITEM_TYPE_SUBS = "subs";
  
  public final static String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
  public final static String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
  public final static String RESPONSE_CODE = "RESPONSE_CODE";
  public final static String RESPONSE_BUY_INTENT = "BUY_INTENT";
  public final static String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  public final static String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  public final static String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
  public final static String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"; 
  public final static String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
        
  public final static int BILLING_RESPONSE_RESULT_OK = 0;
  public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
  public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
  public final static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
  
  public static Purchase getInstance() 
  {
    return( INSTANCE );
  }
  
  public void init(final Activity activity)
  {
    final Advert advert=Advert.getInstance();
    packageName=activity.getPackageName();

    mServiceConn=new ServiceConnection() 
    {
      public void onServiceDisconnected(ComponentName name) 
      {
        mService = null;
      }

      public void onServiceConnected(ComponentName name, IBinder service) 
      {
        serviceAvailable=true;
        mService = BillingService.stubFactory.fromBinder(service);
        
        // Only undecided or missing states are checked; any other state is kept without querying
        // the service.
        if (advert.purchaseState==Advert.PURCHASE_NOADS.UNKNOWN ||
            advert.purchaseState==Advert.PURCHASE_NOADS.MISSING)
        {
          int responseCode; 
          int responseCode_subs;

          try
          {
            responseCode= mService.isBillingSupported(3, activity.getPackageName(), ITEM_TYPE_INAPP);
            responseCode_subs= mService.isBillingSupported(3, activity.getPackageName(), ITEM_TYPE_SUBS);
          }
          catch (RemoteException e)
          {
            responseCode=BILLING_RESPONSE_RESULT_ERROR;
            responseCode_subs=BILLING_RESPONSE_RESULT_ERROR;
          }
          // Both in-app and subscription billing (API version 3) must report OK. A RemoteException
          // counts as ERROR and so makes the service unavailable.
          serviceAvailable= (responseCode==BILLING_RESPONSE_RESULT_OK && responseCode_subs==BILLING_RESPONSE_RESULT_OK);

          if (serviceAvailable && isPurchased())
            advert.purchaseState=Advert.PURCHASE_NOADS.PRESENT;
          else
          {
            // A state that is already MISSING is left as is, with no new advert load; only the
            // first decision away from UNKNOWN triggers advert.load.
            if (advert.purchaseState==Advert.PURCHASE_NOADS.UNKNOWN)
            {
              advert.purchaseState=Advert.PURCHASE_NOADS.MISSING;
              activity.runOnUiThread(new Runnable(){public void run(){advert.load(activity);}});
            }
          }
        }
      }
    };
    Intent tempServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    tempServiceIntent.setPackage("com.android.vending");
    
    // When no billing service resolves, binding is skipped and an UNKNOWN state becomes MISSING at
    // once, loading adverts directly.
    List<ResolveInfo> servicesList=activity.getPackageManager().queryIntentServices(tempServiceIntent,0);
    if (servicesList!=null && !servicesList.isEmpty())
      activity.bindService(tempServiceIntent, mServiceConn,Context.BIND_AUTO_CREATE);
    else if (advert.purchaseState==Advert.PURCHASE_NOADS.UNKNOWN)
    {
      advert.purchaseState=Advert.PURCHASE_NOADS.MISSING;
      advert.load(activity);
    }
  }
  
  public void close(Context context)
  {  
    // mService is null before connecting and after onServiceDisconnected, so unbinding is skipped
    // in both cases. An IllegalArgumentException from unbinding a connection that is not
    // registered is ignored.
    if (mService!=null)
    {
      try
      {
        context.unbindService(mServiceConn);
      }
      catch (IllegalArgumentException e){}
      mService=null;
    }
  }
  public boolean isServiceAvailable(){return serviceAvailable;}
  
  private boolean isPurchased()
  {
    Bundle ownedItems;
    Bundle ownedItems_subs;
    try 
    {
      // Each query passes a null continuation token and any returned continuation is not followed,
      // so only the first batch of owned SKUs is searched.
      ownedItems = mService.getPurchases(3, packageName, ITEM_TYPE_INAPP, null);
      ownedItems_subs = mService.getPurchases(3, packageName, ITEM_TYPE_SUBS, null);
    }
    catch (RemoteException e) {return(false);}

    // Either source is enough: an owned PURCHASE_NOADS_2 item or an owned PURCHASE_NOADS_SUBS
    // subscription returns true. A missing bundle, a non-OK code or a null list just falls
    // through.
    if (ownedItems != null && ownedItems.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK)
    {
      ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
      if (ownedSkus != null && ownedSkus.contains(PURCHASE_NOADS_2))
        return true;
    }
    if (ownedItems_subs != null && ownedItems_subs.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK)
    {
      ArrayList<String> ownedSkus_subs = ownedItems_subs.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
      if (ownedSkus_subs != null && ownedSkus_subs.contains(PURCHASE_NOADS_SUBS))
        return true;
    }
    return(false);
  }
  
  public void makePurchase(Activity activity) 
  {
    if (mService == null)
      return;
    Bundle buyIntentBundle;    
    try
    {
      // Requests a buy intent for the subscription SKU, since SUBSCRIPTIONS is true, with an empty
      // developer payload. A RemoteException or a null bundle ends the call silently.
      buyIntentBundle = mService.getBuyIntent(3,packageName, SUBSCRIPTIONS?PURCHASE_NOADS_SUBS:PURCHASE_NOADS_2, SUBSCRIPTIONS?ITEM_TYPE_SUBS:ITEM_TYPE_INAPP,"");
    }
    catch (RemoteException e){return;}
    
    if (buyIntentBundle == null)
      return;
    int response=getResponseCodeFromBundle(buyIntentBundle);
    if (response!=BILLING_RESPONSE_RESULT_OK)
    {
      String message=StrF.st(R.string.purchase_failed);
      String errorString=getErrorString(response);
      // For example, code 7 gives the already-purchased text, then ". ", then the failure text and
      // a final period. A user cancel has an empty error string, so only the failure text is
      // shown.
      if (errorString.length()>0)
        message=errorString+". "+message+".";
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
    else
    {
      PendingIntent pendingIntent=(PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
      try 
      {
        // Starts the billing UI; its outcome returns to the activity's onActivityResult under
        // request code 37, and getErrorStringFromIntent reads that result Intent.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 37, new Intent(), 0, 0, 0);
      } 
      catch (IntentSender.SendIntentException e) {}
    }
  }

  private int getResponseCodeFromBundle(Bundle bundle)
  {
    // An absent code counts as OK, a Long is narrowed to int, and any other type is treated as
    // ERROR.
    Object code = bundle.get(RESPONSE_CODE);
    if (code == null) 
      return(BILLING_RESPONSE_RESULT_OK);
    else if (code instanceof Integer) 
      return ((Integer) code).intValue();
    else if (code instanceof Long) 
      return ((int) ((Long) code).longValue());
    else 
      return(BILLING_RESPONSE_RESULT_ERROR);
  }
  
  /**
   * Decodes like getResponseCodeFromBundle, except that missing extras and an unrecognized type
   * both count as OK rather than ERROR.
   */
  private static int getResponseCodeFromIntent(Intent data)
  {
    Bundle extras = data.getExtras();
    if (extras == null)
      return BILLING_RESPONSE_RESULT_OK;
    Object code = extras.get(RESPONSE_CODE);
    if (code == null) 
      return BILLING_RESPONSE_RESULT_OK;
    else if (code instanceof Integer) 
      return( ((Integer) code).intValue() );
    else if (code instanceof Long) 
      return( (int) ((Long) code).longValue() );
    else
      return( BILLING_RESPONSE_RESULT_OK );
  }
  
  /**
   * OK and user cancel yield an empty string, which callers read as nothing to prefix. Codes 7 and
   * 2 have their own texts, and any other code, such as 5, is formatted into the error_code_value
   * template.
   */
  private static String getErrorString(int responseCode)
  {
    if (responseCode==BILLING_RESPONSE_RESULT_USER_CANCELED)
      return("");
    else if (responseCode==BILLING_RESPONSE_RESULT_OK)
      return("");
    else if (responseCode==BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
      return(StrF.st(R.string.purchase_already_done));
    else if (responseCode==BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE)
      return(StrF.st(R.string.network_down));
    else
      return(String.format(StrF.st(R.string.error_code_value),responseCode));
  }
  
  public static String getErrorStringFromIntent(Intent data)
  {
    String message=StrF.st(R.string.purchase_failed);
    // A null result Intent gives only the generic failure text. A user cancel returns an empty
    // string, so nothing is reported.
    if (data==null)
      return(message);
    int code=getResponseCodeFromIntent(data);
    if (code==BILLING_RESPONSE_RESULT_USER_CANCELED)
      return("");
    String errorString=getErrorString(code);
    return(errorString.length()>0 ? errorString+". "+message+"." : message);
  }
}
