/*
 * Binds to the Play in-app billing service, confirms that in-app items are supported, reads the
 * owned purchases, launches the purchase flow for the one product in SKU, and keeps the result as
 * a boolean in private shared preferences. The static entry points create or reuse one shared
 * instance in sManager and replace its listener with the caller's. The bind callback sets mState
 * to INITIALIZED; after that, queryPurchases and makePayment can call mService. A purchase ends in
 * handleActivityResult, which the host activity must call from onActivityResult. Results go to the
 * caller through BillingListener callbacks.
 */
package com.beldenex.timemachine.audio.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.util.ArrayList;

import org.json.JSONException;

@SuppressWarnings("deprecation")
class PlayPurchaseManager implements ServiceConnection {

    /**
     * Package of the Play Store app. It is joined with the next constant to form the bind action,
     * and it is also set as the intent's target package.
     */
    public static final String COM_ANDROID_VENDING = "com.android.vending";

    public static final String BILLING_IN_APP_BILLING_SERVICE_BIND = ".billing.InAppBillingService.BIND";

    /**
     * Item type passed on every billing call, so only one-time in-app products are queried or
     * bought, never subscriptions.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Response result codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Used as the default when a result Bundle has no RESPONSE_CODE, and as the return value of
     * queryPurchases when it fails locally.
     */
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Returned by getBuyIntent when the product is already owned. makePayment then checks
     * ownership again instead of failing.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // Keys for the responses from InAppBillingService
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String TAG = "PlayPurchaseManager";
    /**
     * handleActivityResult treats only results with this request code as its own.
     */
    private static final int REQUEST_CODE = 6123;

    /**
     * The only product this class buys, and the only one that sets the paid flag.
     */
    private static final String SKU = "android.test.purchased";

    /**
     * Key passed to Security.verifyPurchase. A purchase whose signature fails this check is never
     * counted as paid.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhImD9Esggss7CucEF5ky9My7paElGT5arJKH/D7znfxQauqxelxh"
            + "7GfsGZYAvbVQPZN1L3X3MxXGKcFknuYMhiwp5AuuKCl3A5mwULG2iS9Xe4Cx09GiLdD17jUEsvv71JICX2VzubAdKAThXXva70L2Hg/JxqKwAVwKmxk5oIlglmYOHG"
            + "fDCyGVoKFk824ljmPSUYlrCqAeTPY0tKZ3SyUu2PtbivMcYeRbdIv2QE2BUuuFylkpZLw8et5uZfTdYbRw2iGfQ/T6ny61vB9riY0k5depUADlqjZ8TFyFZAngGs"
            + "aBaZzvf+WaH4KU0mzEP7z0EPy9IH5ke5LeWRodFQIDAQAB";

    /**
     * Created lazily by the static entry points and cleared by onDestroy.
     */
    private static PlayPurchaseManager sManager;
    /**
     * Application context, so the singleton holds no activity. It is used for binding, unbinding
     * and preferences.
     */
    private final Context mContext;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or destroyInternal.
     */
    private IInAppBillingService mService;
    /**
     * Replaced on each static entry call, so callbacks go to the most recent caller.
     */
    private BillingListener mListener;
    /**
     * Verified purchases added by queryPurchases. It is created on the first addition and cleared
     * only by destroyInternal.
     */
    private ArrayList<Purchase> mInventory;
    /**
     * Becomes INITIALIZED only after the service is bound and isBillingSupported returns OK.
     */
    private BillingState mState = BillingState.NOT_INITIALIZED;

    private PlayPurchaseManager(Context context, BillingListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * The first call creates the instance and starts binding. A later call only swaps the
     * listener. If binding has already succeeded, it also queries purchases at once; in any other
     * state it does nothing more.
     */
    public static void init(final Context context, final BillingListener listener) {
        if (sManager == null) {
            sManager = new PlayPurchaseManager(context, listener);
        } else {
            sManager.mListener = listener;
        }

        switch (sManager.mState) {
            case NOT_INITIALIZED:
                sManager.init();
                break;

            case INITIALIZED:
                sManager.queryPurchases();
                break;

            default:

                break;
        }
    }

    /**
     * Forces a new binding whatever the current state: it unbinds and drops the old instance, then
     * binds a fresh one.
     */
    public static void reinit(final Context context, final BillingListener listener) {
        onDestroy();
        sManager = new PlayPurchaseManager(context, listener);
        sManager.init();
    }

    /**
     * When not yet initialized, this only starts binding and launches no purchase, so the caller
     * must call buy again after onInited. A new instance stores the activity's application
     * context.
     */
    public static void buy(final Activity act, BillingListener listener) {
        if (sManager == null) {
            sManager = new PlayPurchaseManager(act, listener);
        } else {
            sManager.mListener = listener;
        }

        switch (sManager.mState) {
            case NOT_INITIALIZED:
                sManager.init();
                break;

            case INITIALIZED:
            case QUERYING:
                sManager.makePayment(act, SKU, PAYLOAD);
                break;

            default:

                break;
        }
    }

    /**
     * Binds only if the package manager finds a service for this explicit intent. Otherwise it
     * reports BillingNotSupportedException straight away. The outcome of binding arrives later in
     * onServiceConnected.
     */
    public void init() {
        final Intent serviceIntent = new Intent(COM_ANDROID_VENDING + BILLING_IN_APP_BILLING_SERVICE_BIND);
        // TODO: check for something like intent-filter?
        serviceIntent.setPackage(COM_ANDROID_VENDING);
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            // service available to handle that Intent
            mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } else {
            // no service available to handle that Intent
            mListener.onInitError(new BillingNotSupportedException());
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        final String packageName = mContext.getPackageName();
        try {
            // Asks whether billing API version 3 supports in-app items for this app. Any code
            // other than OK is reported as not supported, and the state stays NOT_INITIALIZED.
            final int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                mListener.onInitError(new BillingNotSupportedException());
            } else {
                mState = BillingState.INITIALIZED;
                mListener.onInited();
            }
        } catch (RemoteException e) {
            mListener.onInitError(new BillingException(e));
            SysLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Pages through owned items by continuation token. Each verified entry is added to mInventory,
     * and paid is set when its SKU equals SKU. Afterwards it compares paid with the stored flag,
     * saves it if different and calls onStatusGot. Example: the stored flag is true and no
     * verified entry matches, so paid is false, the change is true, the flag is saved as false and
     * onStatusGot(false, true) fires. If the state is not INITIALIZED, it returns ERROR without
     * calling the service.
     */
    public int queryPurchases() {
        if (mState == BillingState.INITIALIZED) {
            int response;
            boolean paid = false;
            String continueToken = null;
            do {
                Bundle ownedItems;
                try {
                    ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                } catch (RemoteException e) {
                    SysLog.e(TAG, e.getMessage(), e);
                    mListener.onGetStatusError();
                    return BILLING_RESPONSE_RESULT_ERROR;
                }
                // A missing response code is treated as ERROR.
                response = ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // All three parallel lists must be present. Otherwise the query ends with
                    // ERROR and onStatusGot is not called.
                    if (ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                            && ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                            && ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                        final ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                        final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        final ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                        // Index i refers to the same purchase in the SKU, data and signature
                        // lists.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            final String purchaseData = purchaseDataList.get(i);
                            final String signature = signatureList.get(i);
                            final String sku = ownedSkus.get(i);
                            SysLog.d(TAG, sku);

                            // An entry that fails verification is logged and reported through
                            // onGetStatusError, the loop moves on, and that entry never sets paid.
                            if (Security.verifyPurchase(PUBLIC_KEY, purchaseData, signature)) {

                                try {
                                    final Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                                    if (sku.equals(SKU)) {
                                        paid = true;
                                    }
                                    // An empty token is only logged; the purchase still counts.
                                    if (TextUtils.isEmpty(purchase.getToken())) {
                                        SysLog.e(TAG, "empty token in purchase, sku: " + sku);
                                    }
                                    if (mInventory == null) {
                                        mInventory = new ArrayList<Purchase>();
                                    }
                                    mInventory.add(purchase);
                                } catch (JSONException e) {
                                    SysLog.e(TAG, e.getMessage(), e);
                                    mListener.onGetStatusError();
                                }

                            } else {
                                SysLog.e(TAG, "verify signature fail, sku: " + sku);
                                mListener.onGetStatusError();
                            }

                        }
                        // A null or empty token ends the loop after this page.
                        continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
                    } else {
                        return BILLING_RESPONSE_RESULT_ERROR;
                    }
                } else {
                    // A page that is not OK returns its code at once, without onStatusGot.
                    return response;
                }
            } while (!TextUtils.isEmpty(continueToken));

            // Comparing with the saved flag tells the listener whether the local state flipped,
            // not just the current value.
            final boolean isPurchaseChanged = isPurchased(mContext) != paid;

            if (isPurchaseChanged) {
                setPurchased(mContext, paid);
            }

            mListener.onStatusGot(paid, isPurchaseChanged);
            return response;
        } else {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
    }

    /**
     * On OK, it starts the Play purchase screen with startIntentSenderForResult, so the result
     * arrives in act's onActivityResult. On ITEM_ALREADY_OWNED, it checks the owned list for a
     * verified match, then reports onPaid or onBuyError. Any other code, or any caught exception,
     * ends in onBuyError.
     */
    public void makePayment(final Activity act, final String sku, final String payload) {
        Bundle buyIntentBundle;
        try {
            buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);

            if (response != BILLING_RESPONSE_RESULT_OK) {

                if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    // TODO check logic move to init
                    if (ownsVerifiedPurchase(sku)) {
                        if (!isPurchased(mContext)) {
                            // The activity and the application context open the same named
                            // preferences file.
                            setPurchased(act, true);
                        }
                        mListener.onPaid();
                    } else {
                        mListener.onBuyError();
                    }
                } else {
                    mListener.onBuyError();
                }
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
            }
        } catch (IntentSender.SendIntentException e) {
            mListener.onBuyError();
        } catch (RemoteException e) {
            mListener.onBuyError();
        } catch (NullPointerException e) {
            // Also covers an mService that is still null before binding, and a missing BUY_INTENT.
            mListener.onBuyError();
        }

    }

    /**
     * Returns true at the first owned entry whose signature verifies and whose parsed SKU equals
     * sku. It returns false on a page that is not OK, on missing lists, or once the pages run out.
     * Each page is walked up to the length of the shorter list. A RemoteException is passed up to
     * makePayment, which reports onBuyError.
     */
    private boolean ownsVerifiedPurchase(final String sku) throws RemoteException {
        String continueToken = null;
        do {
            final Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            if (ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR) != BILLING_RESPONSE_RESULT_OK) {
                return false;
            }
            final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            final ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                return false;
            }
            for (int i = 0; i < purchaseDataList.size() && i < signatureList.size(); ++i) {
                final String purchaseData = purchaseDataList.get(i);
                final String signature = signatureList.get(i);
                if (Security.verifyPurchase(PUBLIC_KEY, purchaseData, signature)) {
                    try {
                        if (sku.equals(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature).getSku())) {
                            return true;
                        }
                    } catch (JSONException e) {
                        SysLog.e(TAG, e.getMessage(), e);
                    }
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return false;
    }

    /**
     * Returns true when the request code is REQUEST_CODE, meaning the result was handled, and
     * false otherwise. A purchase is paid only when the result is RESULT_OK, the response is OK,
     * both data and signature are present, the signature verifies and the SKU matches. It then
     * saves the flag and calls onPaid. A verified purchase of another SKU triggers no callback.
     * Every other path calls onBuyError on the listener that was passed in.
     */
    public static boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data, BillingListener listener) {
        if (sManager != null) {
            sManager.mListener = listener;
        }
        if (requestCode == REQUEST_CODE) {
            if (data == null) {
                listener.onBuyError();
            } else {
                final int responseCode = data.getExtras().getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
                final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                final String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

                if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                    if (purchaseData != null && dataSignature != null) {
                        try {
                            final Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                            if (Security.verifyPurchase(PUBLIC_KEY, purchaseData, dataSignature)) {
                                if (purchase.getSku().equals(SKU)) {
                                    setPurchased(sManager.mContext, true);
                                    listener.onPaid();
                                }
                            } else {
                                listener.onBuyError();
                                return true;
                            }
                        } catch (JSONException e) {
                            listener.onBuyError();
                            SysLog.e(TAG, "handleActivityResult", e);
                            return true;
                        }

                    } else {
                        listener.onBuyError();
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    listener.onBuyError();
                } else {
                    listener.onBuyError();
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    /**
     * Unbinds and drops the singleton, so the next init or buy starts from NOT_INITIALIZED.
     */
    public static void onDestroy() {
        if (sManager != null) {
            sManager.destroyInternal();
            sManager = null;
        }
    }

    /**
     * Resets every field the state machine reads. It also clears sManager, so calling it alone
     * still detaches the singleton.
     */
    private void destroyInternal() {
        mContext.unbindService(this);
        mInventory = null;
        mListener = null;
        mService = null;
        mState = BillingState.NOT_INITIALIZED;
        sManager = null;
    }

    /**
     * Consumes the owned SKU so it can be bought again. If the stored flag was set, it clears it
     * and calls onStatusGot(false, true).
     */
    public static void consumeTestPurchase() {
        if (sManager != null) {
            sManager.consumeInternal();
        }
    }

    private void consumeInternal() {
        try {
            mService.consumePurchase(3, mContext.getPackageName(),
                    ITEM_TYPE_INAPP + ":" + "com.beldenex.timemachine" + ":" + SKU);

            if (isPurchased(mContext)) {
                setPurchased(mContext, false);
                mListener.onStatusGot(false, true);
            }
        } catch (RemoteException e) {
            SysLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Developer payload passed to getBuyIntent.
     */
    private static final String PAYLOAD = "My12Cust12omL23ong5ayloa521d";

    private static final String PURCHASE_PREFS = "PurchasePrefs";
    private static final String PREF_PURCHASED = "prefPurchased";

    /**
     * Local record of whether the product is paid; false until setPurchased writes it.
     */
    public static boolean isPurchased(final Context context) {
        return context.getSharedPreferences(PURCHASE_PREFS, Context.MODE_PRIVATE).getBoolean(PREF_PURCHASED, false);
    }

    static void setPurchased(final Context context, final boolean value) {
        // commit writes synchronously, so the flag is stored before the callback that follows.
        context.getSharedPreferences(PURCHASE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_PURCHASED, value).commit();
    }

    /**
     * init and buy switch on this value. Only buy treats QUERYING the same as INITIALIZED.
     */
    private enum BillingState {
        NOT_INITIALIZED, INITIALIZED, QUERYING, BUYING
    }
}
