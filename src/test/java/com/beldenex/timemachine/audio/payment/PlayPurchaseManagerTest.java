/*
 * Tests PlayPurchaseManager, whose state is static, as it binds to the in-app billing service and
 * reports through a BillingListener, with Robolectric standing in for the store. Recorder logs
 * each callback by name, so the order of calls can be compared as one list. One test registers no
 * billing service at all. The other registers ForgedStore behind the bind intent, so init
 * connects, status queries see owned items and buy is answered with "already owned". tearDown
 * calls onDestroy after each test so that one test's connection does not carry into the next.
 */
package com.beldenex.timemachine.audio.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;


import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayPurchaseManagerTest {

    /**
     * The bind action; the second test registers ForgedStore under it in the com.android.vending
     * package, so the manager's bind reaches it.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String SKU = "android.test.purchased";

    /** Records the callbacks the manager makes. */
    static class Recorder implements BillingListener {
        final List<String> calls = new ArrayList<>();
        BillingException initError;

        @Override public void onPaid() { calls.add("paid"); }
        @Override public void onInited() { calls.add("inited"); }
        @Override public void onInitError(BillingException ex) { calls.add("initError"); initError = ex; }
        @Override public void onBuyError() { calls.add("buyError"); }
        @Override public void onGetStatusError() { calls.add("statusError"); }
        @Override public void onStatusGot(boolean isSupported, boolean isBought) { calls.add("status " + isSupported + " " + isBought); }
    }

    /** A store that owns the pro item, with purchase data signed by nobody. */
    static class ForgedStore extends IInAppBillingService.Stub {
        @Override public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }
        @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 7); // already owned
            return b;
        }
        @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            String data = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t1\",\"packageName\":\"" + packageName + "\"}";
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Two owned entries with identical purchase data, one with an empty signature and one
            // with a signature not made by the app's key; the test expects each to fail
            // verification.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list(SKU, SKU));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(data, data));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list("", "c2lnbmVkIGJ5IG5vYm9keQ=="));
            return b;
        }
        @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) { return 0; }

        private static ArrayList<String> list(String... s) {
            ArrayList<String> l = new ArrayList<>();
            for (String x : s) l.add(x);
            return l;
        }
    }

    @After
    public void tearDown() {
        PlayPurchaseManager.onDestroy();
    }

    @Test
    public void buyWithoutStoreReportsNotSupportedAndStaysUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();

        PlayPurchaseManager.buy(activity, recorder);
        // Idle the main looper so the bind attempt and any callback it posts run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // With no billing service registered, the only callback is onInitError, carrying a
        // BillingNotSupportedException, and the app is not marked as purchased.
        assertEquals(List.of("initError"), recorder.calls);
        assertTrue(recorder.initError instanceof BillingNotSupportedException);
        assertFalse(PlayPurchaseManager.isPurchased(activity));
    }

    @Test
    public void purchasesWithEmptyOrWrongSignatureDoNotMakeThePaidState() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Register the service component, a filter for BIND, and the binder that bindService
        // returns for a BIND intent in the vending package; together these let the manager's bind
        // connect to ForgedStore.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), store, new ForgedStore());
        Recorder recorder = new Recorder();

        PlayPurchaseManager.init(app, recorder);
        shadowOf(Looper.getMainLooper()).idle();
        // The first init only connects; no purchase query is made yet.
        assertEquals(List.of("inited"), recorder.calls);

        // second init of an initialized manager queries the owned purchases
        PlayPurchaseManager.init(app, recorder);
        // One statusError for each owned entry whose signature fails, then onStatusGot with both
        // flags false.
        assertEquals(List.of("inited", "statusError", "statusError", "status false false"), recorder.calls);

        // the store says "already owned", but no owned purchase verifies
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ForgedStore answers getBuyIntent with RESPONSE_CODE 7; because no owned purchase
        // verifies, the last callback is onBuyError and isPurchased stays false.
        PlayPurchaseManager.buy(activity, recorder);
        assertEquals("buyError", recorder.calls.get(recorder.calls.size() - 1));
        assertFalse(PlayPurchaseManager.isPurchased(app));
    }
}
