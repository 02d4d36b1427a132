package com.milenor.runmaster.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import c.a.a.a.a0;
import c.a.a.a.b0;
import c.a.a.a.b_2;
import c.a.a.a.c_2;
import c.a.a.a.d_2;
import c.a.a.a.e0;
import c.a.a.a.e_2;
import c.a.a.a.f0;
import c.a.a.a.f_2;
import c.a.a.a.g_2;
import c.a.a.a.h_2;
import c.a.a.a.i_2;
import c.a.a.a.j;
import c.a.a.a.k;
import c.a.a.a.l;
import c.a.a.a.t;
import c.a.a.a.u;
import c.a.a.a.x;
import c.a.a.a.y;
import c.a.b.a.a_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.milenor.runmaster.App;
import com.milenor.runmaster.db.DatabaseHandlerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class IabHelper {

    private final DatabaseHandlerData db;
    private final App mApp;
    private final String TAG = App.class.getSimpleName();
    private c_2 billingClient;
    public String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IabHelperCallback iabHelperCallback;
    private final String ITEM_SKU_IAAP;
    private final String ITEM_SKU_SUBS;
    private final String ITEM_SKU_SUBS1;
    private final List<SkuDetails> skuDetailsListSubs = new ArrayList<>();
    private final List<SkuDetails> skuDetailsListIapp = new ArrayList<>();
    private int maxerrors;
    private static volatile IabHelper INSTANCE;
    private final j purchasesUpdateListener = new j() {
        @Override
        public void onPurchasesUpdated(g_2 billingResult, List<Purchase> purchases) {

            Log.d(TAG, a_2.e("IAB, onPurchasesUpdated result: ").append(billingResult.a).toString());

            if (billingResult.a == 0
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "IAB, onPurchasesUpdated result: ok");
                    handlePurchase(purchase);
                }
            } else {
                Log.d(TAG, a_2.e("IAB, onPurchasesUpdated result: error code: ").append(billingResult.a).toString());
                if(iabHelperCallback!=null){
                    iabHelperCallback.onAcknowledgePurchaseResponse(billingResult.a);
                }
            }
        }
    };
    public b_2 acknowledgePurchaseResponseListener = new b_2() {
        @Override
        public void onAcknowledgePurchaseResponse(g_2 billingResult) {
            if(iabHelperCallback!=null){
                iabHelperCallback.onAcknowledgePurchaseResponse(billingResult.a);
            }
        }
    };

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
        String purchaseToken = purchase.b();
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        h_2 consumeParams = new h_2();
        consumeParams.a = purchaseToken;

        i_2 consumeResponseListener = new i_2() {
            @Override
            public void onConsumeResponse(g_2 billingResult, String purchaseToken) {
                if (billingResult.a == 0) {
                    Log.d(TAG, "IAB, consumePurchase() BillingClient.BillingResponseCode.OK");
                }
            }
        };

        d_2 client = (d_2) billingClient;
        if (!client.a()) {
            consumeResponseListener.onConsumeResponse(u.l, consumeParams.a);
        } else if ((Future) client.g(new a0(client, consumeParams, consumeResponseListener), 30000L,
                new b0(consumeResponseListener, consumeParams)) == null) {
            consumeResponseListener.onConsumeResponse(client.f(), consumeParams.a);
        }
    }

    private void getSKUdetailsInApp() {
        String skuListId = ITEM_SKU_IAAP;
        List<String> skuList1 = new ArrayList<>();
        skuList1.add(skuListId);
        ArrayList<String> skuList = new ArrayList<>(skuList1);
        k params = new k();
        params.a = "inapp";
        params.b = skuList;

        billingClient.d(params, new l() {
            @Override
            public void onSkuDetailsResponse(g_2 billingResult, List<SkuDetails> skuDetailsList) {

                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");
                        Log.d(TAG, a_2.e("IAB, skuDetails.getTitle(): ").append(skuDetails.b.optString("title")).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getDescription(): ").append(skuDetails.b.optString("description")).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getOriginalPrice(): ").append(skuDetails.b()).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getPrice(): ").append(skuDetails.c()).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getPriceCurrencyCode(): ").append(skuDetails.d()).toString());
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

    private void getSKUdetailsSubs() {
        String skuListId = ITEM_SKU_SUBS;
        String skuListId1 = ITEM_SKU_SUBS1;
        List<String> skuList1 = new ArrayList<>();
        skuList1.add(skuListId);
        skuList1.add(skuListId1);
        ArrayList<String> skuList = new ArrayList<>(skuList1);

        k params = new k();
        params.a = "subs";
        params.b = skuList;

        billingClient.d(params, new l() {
            @Override
            public void onSkuDetailsResponse(g_2 billingResult, List<SkuDetails> skuDetailsList) {

                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");
                        Log.d(TAG, a_2.e("IAB, skuDetails.getTitle(): ").append(skuDetails.b.optString("title")).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getDescription(): ").append(skuDetails.b.optString("description")).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getOriginalPrice(): ").append(skuDetails.b()).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getPrice(): ").append(skuDetails.c()).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getPriceCurrencyCode(): ").append(skuDetails.d()).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getFreeTrialPeriod(): ").append(skuDetails.a()).toString());
                        Log.d(TAG, a_2.e("IAB, skuDetails.getSubscriptionPeriod(): ").append(skuDetails.b.optString("subscriptionPeriod")).toString());
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");

                        skuDetailsListSubs.add(skuDetails);
                    }
                }
                getSKUdetailsInApp();
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "IAB, handlePurchase() start");
        if (purchase.a() == 1) {
            if (!purchase.c()) {

                String purchaseToken = purchase.b();
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                c.a.a.a.a_2 acknowledgePurchaseParams = new c.a.a.a.a_2();
                acknowledgePurchaseParams.a = purchaseToken;

                d_2 client = (d_2) billingClient;
                if (!client.a()) {
                    acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(u.l);
                } else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
                    c.d.a.b.h.l.a_2.b("BillingClient", "Please provide a valid purchase token.");
                    acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(u.i);
                } else if (!client.m) {
                    acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(u.b);
                } else if ((Future) client.g(new e0(client, acknowledgePurchaseParams, acknowledgePurchaseResponseListener), 30000L,
                        new f0(acknowledgePurchaseResponseListener)) == null) {
                    acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(client.f());
                }
            }
        }
    }

    private void initIAB(Context context) {

        if (billingClient == null) {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (purchasesUpdateListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            billingClient = new d_2(null, context, purchasesUpdateListener);
        }

        final e_2 billingClientStateListener = new e_2() {
            @Override
            public void onBillingSetupFinished(g_2 billingResult) {
                if (billingResult.a == 0) {
                    Log.d(TAG, "IAB, onBillingSetupFinished result: BillingClient.BillingResponseCode.OK");

                    if (billingClient.a()) {

                        d_2 readyClient = (d_2) billingClient;
                        boolean subscriptionsSupported = (!readyClient.a() ? u.l : readyClient.h ? u.k : u.h).a == 0;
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
                maxerrors++;
                // retry the connection later, at most 10 times
                handler.postDelayed(new Runnable() {

                    public void run() {
                        if (maxerrors < 10) {
                            initIAB(context);
                        }
                    }
                }, 10000);
            }
        };

        d_2 client = (d_2) billingClient;
        if (client.a()) {
            c.d.a.b.h.l.a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
            billingClientStateListener.onBillingSetupFinished(u.k);
            return;
        }

        int i = client.a;
        if (i == 1) {
            c.d.a.b.h.l.a_2.b("BillingClient", "Client is already in the process of connecting to billing service.");
            billingClientStateListener.onBillingSetupFinished(u.d);
            return;
        }
        if (i == 3) {
            c.d.a.b.h.l.a_2.b("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            billingClientStateListener.onBillingSetupFinished(u.l);
            return;
        }

        client.a = 1;

        y components = client.d;
        x newFilter = components.b;
        Context appContext = components.a;
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        if (!newFilter.b) {
            appContext.registerReceiver(newFilter.c_4.b, filter);
            newFilter.b = true;
        }

        c.d.a.b.h.l.a_2.a("BillingClient", "Starting in-app billing setup.");
        client.g = new t(client, billingClientStateListener);

        Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingServiceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = client.e.getPackageManager().queryIntentServices(billingServiceIntent, 0);
        if (intentServices != null && !intentServices.isEmpty()) {

            ServiceInfo serviceInfo = intentServices.get(0).serviceInfo;
            if (serviceInfo != null) {
                String packageName = serviceInfo.packageName;
                String className = serviceInfo.name;

                if ("com.android.vending".equals(packageName) && className != null) {

                    ComponentName component = new ComponentName(packageName, className);
                    Intent serviceIntent = new Intent(billingServiceIntent);
                    serviceIntent.setComponent(component);
                    serviceIntent.putExtra("playBillingLibraryVersion", client.b);
                    if (client.e.bindService(serviceIntent, client.g, 1)) {
                        c.d.a.b.h.l.a_2.a("BillingClient", "Service was bonded successfully.");
                        return;
                    } else {
                        c.d.a.b.h.l.a_2.b("BillingClient", "Connection to Billing service is blocked.");
                    }
                } else {
                    c.d.a.b.h.l.a_2.b("BillingClient", "The device doesn't have valid Play Store.");
                }
            }
        }
        client.a = 0;
        c.d.a.b.h.l.a_2.a("BillingClient", "Billing service unavailable on device.");
        billingClientStateListener.onBillingSetupFinished(u.c);
    }

    private void queryPurchases(final boolean flag_subscriptionsSupported) {

        Log.d(TAG, "IAB, queryPurchases() start");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                List<Purchase> purchaseList = billingClient.c("inapp").a;

                if(purchaseList!=null){
                    Log.d(TAG, a_2.e("IAB, queryPurchasesINAPP() purchaseList.size(): ").append(purchaseList.size()).toString());

                    if(purchaseList.size()==0){
                        db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 0);// not payed in app
                    }

                    for (Purchase purchase : purchaseList) {
                        Log.d(TAG, a_2.e("IAB, queryPurchasesINAPP() purchase.getPurchaseState(): ").append(purchase.a()).toString());
                        if (purchase.c() && purchase.a() == 1) {
                            Log.d(TAG, a_2.e("IAB, queryPurchasesINAPP() purchasesResult.getPurchasesList() owned: ").append(purchase.c.optString("productId")).toString());

                            db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 1);  // payed in app
                        } else {

                            db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 0);// not payed in app
                        }
                    }
                }else{

                    Log.d(TAG, "IAB, queryPurchases() purchasesResult.getPurchasesList() error");
                }

                if (flag_subscriptionsSupported) {

                    purchaseList = billingClient.c("subs").a;
                    if(purchaseList!=null){
                        Log.d(TAG, a_2.e("IAB, queryPurchasesSUBS() purchaseList.size(): ").append(purchaseList.size()).toString());

                        if(purchaseList.size()==0){
                            db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 0);// not payed in app
                        }

                        for (Purchase purchase : purchaseList) {
                            Log.d(TAG, a_2.e("IAB, queryPurchasesSUBS() purchase.getPurchaseState(): ").append(purchase.a()).toString());
                            if (purchase.c() && purchase.a() == 1) {
                                Log.d(TAG, a_2.e("IAB, queryPurchasesSUBS() purchasesResult.getPurchasesList() owned: ").append(purchase.c.optString("productId")).toString());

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
                    db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 0);  // not allowed
                }
            }
        });
    }

    public boolean isHasSubs() {
        return skuDetailsListSubs.size() > 0;
    }

    public List<SkuDetails> getItemSkuSubs() {
        return skuDetailsListSubs;
    }

    public List<SkuDetails> getItemSkuIapp() {
        return skuDetailsListIapp;
    }

    public void purchaseFlowInAppObject(int pos, Activity activity) {

        if (skuDetailsListIapp.size() == 0) {
            return;
        }
        f_2.a_2 builder = new f_2.a_2();

        SkuDetails skuDetails = skuDetailsListIapp.get(pos);
        ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        skuDetailsList.add(skuDetails);

        builder.a = skuDetailsList;

        f_2 flowParams = builder.a();

        g_2 responseCode = billingClient.b(activity, flowParams);

        a_2.i("IAB, inapp - billingClient.launchBillingFlow() responseCode: ", responseCode.a, TAG);
    }

    public void purchaseFlowSubsObject(int pos, Activity activity) {

        if (skuDetailsListSubs.size() == 0) {
            return;
        }
        f_2.a_2 builder = new f_2.a_2();

        SkuDetails skuDetails = skuDetailsListSubs.get(pos);
        ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        skuDetailsList.add(skuDetails);

        builder.a = skuDetailsList;

        f_2 flowParams = builder.a();

        g_2 responseCode = billingClient.b(activity, flowParams);

        a_2.i("IAB, subs - billingClient.launchBillingFlow() responseCode: ", responseCode.a, TAG);
    }

    public void resetBillingClient() {

        d_2 client = (d_2) billingClient;
        Objects.requireNonNull(client);
        try {
            client.d.a();
            t connection = client.g;
            if (connection != null) {
                synchronized (connection.a) {
                    connection.c_4 = null;
                    connection.b = true;
                }
            }
            if (client.g != null && client.f != null) {
                c.d.a.b.h.l.a_2.a("BillingClient", "Unbinding from service.");
                client.e.unbindService(client.g);
                client.g = null;
            }
            client.f = null;
            ExecutorService clientExecutor = client.t;
            if (clientExecutor != null) {
                clientExecutor.shutdownNow();
                client.t = null;
            }
        } catch (Exception e) {
            String message = String.valueOf(e);
            int capacity = message.length() + 48;
            c.d.a.b.h.l.a_2.b("BillingClient",
                    new StringBuilder(capacity).append("There was an exception while ending connection: ").append(message).toString());
        } finally {
            // the client is closed and can't be reused
            client.a = 3;
        }

        handler.removeCallbacksAndMessages(null);
    }

    public void setListener(IabHelperCallback iabHelperCallback) {
        this.iabHelperCallback = iabHelperCallback;
    }

    public boolean isIABready() {
        return billingClient.a();
    }

}
