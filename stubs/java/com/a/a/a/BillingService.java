// Stands in for the in-app billing service interface (the store's billing service can't be had).
// It answers unpaid: billing unavailable, no purchases, no buy intent; only a test's own call to
// stubFactory.setOwned(sku) makes an item owned.
package com.a.a.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface BillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class stubFactory implements BillingService {
        private static final int BILLING_UNAVAILABLE = 3;
        private static String owned;

        public static void setOwned(String sku) {
            owned = sku;
        }

        public static BillingService fromBinder(IBinder binder) {
            return new stubFactory();
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return owned == null ? BILLING_UNAVAILABLE : 0;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            if (owned != null)
                items.add(owned);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            return b;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return b;
        }
    }
}
