/*
 * Wraps the Google Play Billing client so the app can find out whether premium was bought and can
 * start new purchases. On connection it checks subscription support, then queries owned purchases
 * on a background thread and records a paid flag in the database. It also fetches subscription
 * product details and then in-app product details into two lists, signalling onInitSuccess after
 * the in-app query returns. Purchases made through launchBillingFlow come back through
 * purchasesUpdateListener, get acknowledged, and their result codes reach the callback registered
 * with setListener. Lost connections are retried from a main-thread handler.
 */
package com.milenor.runmaster.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.milenor.runmaster.App;
import com.milenor.runmaster.db.DatabaseHandlerData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IabHelper {

    private final DatabaseHandlerData db;
    private final App mApp;
    private final String TAG = App.class.getSimpleName();
    private BillingClient billingClient;
    public String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Main-looper handler that holds the delayed reconnect runnables, so resetBillingClient can
     * cancel them all at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IabHelperCallback iabHelperCallback;
    private final String ITEM_SKU_IAAP;
    private final String ITEM_SKU_SUBS;
    private final String ITEM_SKU_SUBS1;
    /**
     * Filled by the subscription details query and read by isHasSubs, getItemSkuSubs and
     * purchaseFlowSubsObject; empty until that asynchronous query answers.
     */
    private final List<SkuDetails> skuDetailsListSubs = new ArrayList<>();
    private final List<SkuDetails> skuDetailsListIapp = new ArrayList<>();
    /**
     * Counts service disconnects; once it reaches 10, scheduled reconnects stop running initIAB.
     */
    private int maxerrors;
    private static volatile IabHelper INSTANCE;
    /**
     * Receives the outcome of every launchBillingFlow call; response code 0 is the library's OK
     * code, and each returned purchase then goes to handlePurchase.
     */
    private final PurchasesUpdatedListener purchasesUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            Log.d(TAG, "IAB, onPurchasesUpdated result: " + billingResult.getResponseCode());

            if (billingResult.getResponseCode() == 0
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "IAB, onPurchasesUpdated result: ok");
                    handlePurchase(purchase);
                }
            } else {
                // Failed or cancelled billing flows are reported through the same callback method
                // as acknowledgement results, so the receiver gets only the raw response code to
                // tell them apart.
                Log.d(TAG, "IAB, onPurchasesUpdated result: error code: " + billingResult.getResponseCode());
                if(iabHelperCallback!=null){
                    iabHelperCallback.onAcknowledgePurchaseResponse(billingResult.getResponseCode());
                }
            }
        }
    };
    /**
     * Forwards the acknowledgement result code from handlePurchase; purchases that are pending or
     * already acknowledged produce no call here.
     */
    public AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if(iabHelperCallback!=null){
                iabHelperCallback.onAcknowledgePurchaseResponse(billingResult.getResponseCode());
            }
        }
    };

    /**
     * Product ids are the package name plus a suffix, e.g. package com.example gives
     * com.example.premium.type.iapp and com.example.premium.type.subs. Setup runs asynchronously,
     * and the callback is still null at this point, so init events arriving before setListener is
     * called are dropped.
     */
    public IabHelper(Context context, DatabaseHandlerData dbHandler) {
        db = dbHandler;

        mApp = App.getInstance();
        ITEM_SKU_IAAP = mApp.get_PACKAGE_NAME()+".premium.type.iapp";
        ITEM_SKU_SUBS  = mApp.get_PACKAGE_NAME()+".premium.type.subs";
        ITEM_SKU_SUBS1 = mApp.get_PACKAGE_NAME()+".premium.type.subs1";
        initIAB(context);

        INSTANCE = this;
    }

    private void consumePurchase(Purchase purchase) {
        Log.d(TAG, "IAB, consumePurchase() start");
        String purchaseToken = purchase.getPurchaseToken();
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "IAB, consumePurchase() BillingClient.BillingResponseCode.OK");
                }
            }
        };

        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    private void getSKUdetailsInApp() {
        String skuListId = ITEM_SKU_IAAP;
        List<String> skuList1 = new ArrayList<>();
        skuList1.add(skuListId);
        ArrayList<String> skuList = new ArrayList<>(skuList1);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();

        // The response may arrive on another thread; the callback fires whether or not the query
        // succeeded.
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                // A failed query can give a null list, which adds nothing to the list but still
                // reaches onInitSuccess.
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");
                        Log.d(TAG, "IAB, skuDetails.getTitle(): " + skuDetails.getTitle());
                        Log.d(TAG, "IAB, skuDetails.getDescription(): " + skuDetails.getDescription());
                        Log.d(TAG, "IAB, skuDetails.getOriginalPrice(): " + skuDetails.getOriginalPrice());
                        Log.d(TAG, "IAB, skuDetails.getPrice(): " + skuDetails.getPrice());
                        Log.d(TAG, "IAB, skuDetails.getPriceCurrencyCode(): " + skuDetails.getPriceCurrencyCode());
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");

                        skuDetailsListIapp.add(skuDetails);
                    }
                }
                if (iabHelperCallback != null) {
                    iabHelperCallback.onInitSuccess();
                }
            }
        });
    }

    /**
     * Asks for both subscription ids in one query, then chains to the in-app query. On devices
     * with subscriptions, onInitSuccess therefore comes only after both product lists have been
     * answered.
     */
    private void getSKUdetailsSubs() {
        String skuListId = ITEM_SKU_SUBS;
        String skuListId1 = ITEM_SKU_SUBS1;
        List<String> skuList1 = new ArrayList<>();
        skuList1.add(skuListId);
        skuList1.add(skuListId1);
        ArrayList<String> skuList = new ArrayList<>(skuList1);

        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");
                        Log.d(TAG, "IAB, skuDetails.getTitle(): " + skuDetails.getTitle());
                        Log.d(TAG, "IAB, skuDetails.getDescription(): " + skuDetails.getDescription());
                        Log.d(TAG, "IAB, skuDetails.getOriginalPrice(): " + skuDetails.getOriginalPrice());
                        Log.d(TAG, "IAB, skuDetails.getPrice(): " + skuDetails.getPrice());
                        Log.d(TAG, "IAB, skuDetails.getPriceCurrencyCode(): " + skuDetails.getPriceCurrencyCode());
                        Log.d(TAG, "IAB, skuDetails.getFreeTrialPeriod(): " + skuDetails.getFreeTrialPeriod());
                        Log.d(TAG, "IAB, skuDetails.getSubscriptionPeriod(): " + skuDetails.getSubscriptionPeriod());
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");

                        skuDetailsListSubs.add(skuDetails);
                    }
                }
                // Runs from inside the subscription response, so the two detail queries never
                // overlap.
                getSKUdetailsInApp();
            }
        });
    }

    /**
     * Only state 1 (purchased) purchases not yet acknowledged are acknowledged; pending ones are
     * left for a later update. A null token throws on the listener's thread.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "IAB, handlePurchase() start");
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {

                String purchaseToken = purchase.getPurchaseToken();
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Creates the client only on first use; reconnect attempts reuse it and only call
     * startConnection again.
     */
    private void initIAB(Context context) {

        if (billingClient == null) {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (purchasesUpdateListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdateListener)
                    .enablePendingPurchases().build();
        }

        final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-zero setup code falls through with no callback and no retry.
                if (billingResult.getResponseCode() == 0) {
                    Log.d(TAG, "IAB, onBillingSetupFinished result: BillingClient.BillingResponseCode.OK");

                    if (billingClient.isReady()) {

                        // The subscription check picks both which purchase types are queried and
                        // whether the subscription details chain runs.
                        boolean subscriptionsSupported = billingClient.isFeatureSupported(
                                BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
                        // Runs on its own thread, concurrently with the product detail queries
                        // that follow.
                        queryPurchases(subscriptionsSupported);

                        if (subscriptionsSupported) {
                            getSKUdetailsSubs();
                        } else {
                            getSKUdetailsInApp();
                        }
                    } else {
                        if(iabHelperCallback!=null){
                            iabHelperCallback.onInitError();
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "IAB, onBillingServiceDisconnected");
                // Trace: the first nine disconnects each schedule a reconnect; the tenth raises
                // the counter to 10, so its scheduled run skips initIAB.
                maxerrors++;
                // retry the connection later, at most 10 times
                handler.postDelayed(new Runnable() {

                    public void run() {
                        // Checked when the runnable fires 10000 ms after the disconnect, not when
                        // it is posted.
                        if (maxerrors < 10) {
                            initIAB(context);
                        }
                    }
                }, 10000);
            }
        };

        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Uses the blocking queryPurchases call, so the work is moved off the calling thread. Writes
     * go to one shared flag in order: in-app purchases first, then subscriptions, and each write
     * replaces the one before.
     */
    private void queryPurchases(final boolean flag_subscriptionsSupported) {

        Log.d(TAG, "IAB, queryPurchases() start");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

                if(purchaseList!=null){
                    Log.d(TAG, "IAB, queryPurchasesINAPP() purchaseList.size(): " + purchaseList.size());

                    // An empty result clears the flag, since nothing of this type is owned.
                    if(purchaseList.size()==0){
                        db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 0);// not payed in app
                    }

                    for (Purchase purchase : purchaseList) {
                        Log.d(TAG, "IAB, queryPurchasesINAPP() purchase.getPurchaseState(): " + purchase.getPurchaseState());
                        // Counts as paid only when the purchase is both purchased (state 1) and
                        // acknowledged; anything else writes 0.
                        if (purchase.isAcknowledged() && purchase.getPurchaseState() == 1) {
                            Log.d(TAG, "IAB, queryPurchasesINAPP() purchasesResult.getPurchasesList() owned: " + purchase.getSkus());

                            db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 1);  // payed in app
                        } else {

                            db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 0);// not payed in app
                        }
                    }
                }else{

                    Log.d(TAG, "IAB, queryPurchases() purchasesResult.getPurchasesList() error");
                }

                if (flag_subscriptionsSupported) {

                    // Same checks as the in-app pass, applied to subscriptions.
                    purchaseList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                    if(purchaseList!=null){
                        Log.d(TAG, "IAB, queryPurchasesSUBS() purchaseList.size(): " + purchaseList.size());

                        if(purchaseList.size()==0){
                            db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 0);// not payed in app
                        }

                        for (Purchase purchase : purchaseList) {
                            Log.d(TAG, "IAB, queryPurchasesSUBS() purchase.getPurchaseState(): " + purchase.getPurchaseState());
                            if (purchase.isAcknowledged() && purchase.getPurchaseState() == 1) {
                                Log.d(TAG, "IAB, queryPurchasesSUBS() purchasesResult.getPurchasesList() owned: " + purchase.getSkus());

                                db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 1);  // payed in app
                            } else {

                                db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 0);// not payed in app
                            }
                        }
                    }else{

                        Log.d(TAG, "IAB, queryPurchases() purchasesResult.getPurchasesList() error");
                    }
                }

                // without a purchase, only the free map styles are allowed
                if(db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0)==0 &&
                        db.getDBValue(mApp.get_VALUE_MAPS_STYLE(), 0)>2){
                    // Runs after both passes, so it sees the final flag. E.g. flag 0 with style 3
                    // resets the style to 0, while style 2 is kept.
                    db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 0);  // not allowed
                }
            }
        });
    }

    /**
     * False until subscription details arrive, and it stays false when subscriptions are
     * unsupported, because that query is then never made.
     */
    public boolean isHasSubs() {
        return skuDetailsListSubs.size() > 0;
    }

    /**
     * Returns the live list filled by the billing callback, not a snapshot.
     */
    public List<SkuDetails> getItemSkuSubs() {
        return skuDetailsListSubs;
    }

    public List<SkuDetails> getItemSkuIapp() {
        return skuDetailsListIapp;
    }

    /**
     * pos indexes the in-app details list; an empty list returns silently, while an out-of-range
     * pos throws. The purchase result arrives later in purchasesUpdateListener, not here.
     */
    public void purchaseFlowInAppObject(int pos, Activity activity) {

        if (skuDetailsListIapp.size() == 0) {
            return;
        }
        SkuDetails skuDetails = skuDetailsListIapp.get(pos);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

        Log.d(TAG, "IAB, inapp - billingClient.launchBillingFlow() responseCode: " + responseCode.getResponseCode());
    }

    /**
     * Same as the in-app flow, but indexes the subscription details list.
     */
    public void purchaseFlowSubsObject(int pos, Activity activity) {

        if (skuDetailsListSubs.size() == 0) {
            return;
        }
        SkuDetails skuDetails = skuDetailsListSubs.get(pos);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

        Log.d(TAG, "IAB, subs - billingClient.launchBillingFlow() responseCode: " + responseCode.getResponseCode());
    }

    public void resetBillingClient() {

        // the client is closed and can't be reused
        billingClient.endConnection();

        // Drops pending reconnect runnables so a delayed initIAB cannot start the ended client
        // again.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces any earlier callback; passing null silences all notifications, since every call
     * site checks for null.
     */
    public void setListener(IabHelperCallback iabHelperCallback) {
        this.iabHelperCallback = iabHelperCallback;
    }

    /**
     * The client is set in the constructor through initIAB, which throws instead of leaving it
     * null.
     */
    public boolean isIABready() {
        return billingClient.isReady();
    }

}
