/*
 * Connects to the Play billing service, reports whether the premium product is owned, loads
 * product details and starts purchase flows, telling an IabHelperCallback about each outcome.
 * After setListener and init, control runs through callbacks: the connection result reaches
 * onBillingSetupFinished, which calls queryPurchases, then getSKUdetailsINAPP, then
 * getSKUdetailsSUBS when hasSubs is true, and finally callBackInitSuccess. The client, the two
 * product-detail lists, the retry counter and the main-thread handler are shared across these
 * steps. Purchase updates go through handlePurchase, which acknowledges new purchases and reports
 * the result through callbackPurchase. The purchase flows read the lists that setup filled, and
 * resetBillingClient closes the connection and cancels pending retries.
 */
package com.milenor.runmaster.iab;

import billing.AcknowledgePurchaseResponseListener;
import billing.BillingClient;
import billing.BillingClientImpl;
import billing.BillingClientStateListener;
import billing.BillingFlowParams;
import billing.BillingLogs;
import billing.BillingReceiver;
import billing.BillingResult;
import billing.BillingResults;
import billing.BillingServiceConnection;
import billing.BillingTask;
import billing.ConsumeResponseListener;
import billing.PricingPhase;
import billing.PricingPhases;
import billing.Product;
import billing.ProductDetails;
import billing.ProductDetailsParams;
import billing.ProductDetailsResponseListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.RequestBuilder;
import billing.RequestParams;
import billing.SubscriptionOfferDetails;
import billing.SubscriptionUpdateBuilder;

import broadcast.BroadcastManager;

import callbacks.CallbackTask;

import clientconfig.ClientConfig;

import consumetasks.ConsumeTimeout;

import flowbuilder.FlowParamsBuilder;

import lists.FixedList;
import lists.ListFactory;

import productbuilder.ProductBuilder;

import productparams.ProductQuery;

import productquery.ProductQueryBuilder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.measurement.N1_2;
import com.google.android.gms.internal.play_billing.B0_2;
import com.google.android.gms.internal.play_billing.D0_2;
import com.google.android.gms.internal.play_billing.D_2;
import com.google.android.gms.internal.play_billing.L0_2;
import com.google.android.gms.internal.play_billing.o_2;
import com.google.android.gms.internal.play_billing.y0_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Keeps one billing client per instance; init must run before isIABready or any purchase flow,
 * because those read client without a null check.
 */
public class IabHelper_V6 {

    private final String TAG = IabHelper_V6.class.getSimpleName();

    /**
     * Receives every result; each callBack method checks it for null, so results produced before
     * setListener are dropped.
     */
    private IabHelperCallback iabHelperCallback;
    /**
     * Created on the first init call and reused by later calls, including reconnection retries and
     * calls after resetBillingClient.
     */
    private BillingClient client;

    /**
     * Bound to the main looper so reconnection retries run on the UI thread; resetBillingClient
     * clears everything it has queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Filled by the subscription details response and handed to onIABinitSuccess;
     * purchaseFlow_SUBS indexes it by idx. Nothing in this class clears it, so each completed
     * setup appends its results again.
     */
    private final List<ProductDetails> skuDetailsListSUBS = new ArrayList<>();

    /**
     * Filled by the one-time product details response and indexed by idx in purchaseFlow_IAPP;
     * like the subscription list it only grows.
     */
    private final List<ProductDetails> skuDetailsListINAPP = new ArrayList<>();

    /**
     * Counts disconnects over the lifetime of this object; nothing in this class resets it, not
     * even a successful setup.
     */
    private int maxerrors;


    /**
     * Creates the client if needed, then either reports an existing connection at once or binds to
     * the Play Store billing service; every outcome ends in
     * billingClientStateListener.onBillingSetupFinished, either directly here or, after a
     * successful bind, through the BillingServiceConnection it was given.
     */
    public void init(Context context) {

        // The purchases listener is bound to the client only here, so later calls keep the first
        // listener.
        if (client == null) {
            // A success code with a null purchase list falls into the else branch and is reported
            // as a purchase callback with code 0.
            PurchasesUpdatedListener purchasesUpdateListener
                    = (billingResult, purchases) -> {
                        Log.d(TAG, "IAB, onPurchasesUpdated billingResult.getResponseCode(): " + billingResult.responseCode);
                        // Response code 0 is the success code, matching the OK label in the log
                        // text.
                        if (billingResult.responseCode == 0 && purchases != null) {
                            Log.d(TAG, "IAB, onPurchasesUpdated result: BillingClient.BillingResponseCode.OK");
                            for (Purchase purchase : purchases) {
                                // Each purchase is handled separately, so a batch of two
                                // unacknowledged purchases produces two acknowledge calls and two
                                // callbackPurchase reports.
                                handlePurchase(purchase);
                            }
                        } else {
                            Log.d(TAG, "IAB, onPurchasesUpdated result: error code: " + billingResult.responseCode);
                            // Errors, including a user cancel, go straight to the callback with
                            // the raw response code.
                            callbackPurchase(billingResult.responseCode);
                        }
                    };

            // Checked only when the client is first built; later calls with a null context skip
            // this and reach the retry code with that null context.
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (purchasesUpdateListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            // The context and listener are stored in the new client; the 6 passed to ClientConfig
            // is kept as given.
            client = new BillingClientImpl(new ClientConfig(6), context, purchasesUpdateListener);
        }



        // Shared by all three connection outcomes below, so a failed bind, an already-closed
        // client and a successful bind all report through the same setup path.
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any non-zero code ends setup through callBackInitError, and no purchase or
                // product query follows.
                if (billingResult.responseCode == 0) {

                    Log.d(TAG, "IAB, onBillingSetupFinished result: BillingClient.BillingResponseCode.OK");

                    // A success code alone is not enough; the client must also report ready before
                    // purchases are queried.
                    if (client.isReady()) {
                        // INAPP purchases are available.
                        // so check purchases query -> get details values -> update UI
                        //
                        // This is the first metod to be executed after init() is done.
                        // The recursivity of methods is:
                        //
                        // init() ---> onBillingSetupFinished() ---> queryPurchases() ---> getSKUdetailsINAPP() ---> getSKUdetailsSUBS() ---> callBackInitSuccess()

                        boolean hasSubs = false;

                        // The cast assumes client is the BillingClientImpl built above.
                        BillingClientImpl billingClient = (BillingClientImpl) client;

                        // Logs the result of the subscriptions feature check.
                        if (!billingClient.isReady()) {
                            BillingResult disconnected = BillingResults.SERVICE_DISCONNECTED;
                            if (disconnected.responseCode != 0) {
                                billingClient.logFailure(BillingLogs.createFailureEvent(2, 5, disconnected));
                            } else {
                                billingClient.logSuccess(BillingLogs.createSuccessEvent(5));
                            }
                        } else {
                            // The subscription-support result chosen here feeds only the log
                            // events below; queryPurchases receives hasSubs as declared above,
                            // false.
                            BillingResult result = BillingResults.DEFAULT_RESULT;

                            if (billingClient.subscriptionsSupported) {
                                result = BillingResults.OK;
                            } else {
                                result = BillingResults.FEATURE_UNSUPPORTED;
                            }

                            // A supported feature builds and logs a success payload; an
                            // unsupported one builds a failure payload that carries the result
                            // code and debug message.
                            if (result.responseCode == 0) {
                                int logSequence = BillingLogs.sequence;
                                B0_2 successEvent = null;
                                // Payload building is wrapped so an exception is caught and setup
                                // continues, with null then passed to logSuccess.
                                try {
                                    D_2 eventBuilder = B0_2.q();
                                    eventBuilder.c();
                                    B0_2.p((B0_2) eventBuilder.h, 5);
                                    D_2 clientInfoBuilder = L0_2.p();
                                    clientInfoBuilder.c();
                                    L0_2.o((L0_2) clientInfoBuilder.h, 2);
                                    L0_2 clientInfo = (L0_2) clientInfoBuilder.a();
                                    eventBuilder.c();
                                    B0_2.o((B0_2) eventBuilder.h, clientInfo);
                                    successEvent = (B0_2) eventBuilder.a();
                                } catch (Exception e) {
                                    o_2.f("BillingLogger", "Unable to create logging payload", e);
                                }
                                // Runs whether or not the payload was built, so successEvent may
                                // be null here.
                                billingClient.logSuccess(successEvent);
                            } else {
                                // Same pattern as the success branch: any exception leaves
                                // failureEvent null and it is still passed on.
                                int logSequence = BillingLogs.sequence;
                                y0_2 failureEvent = null;
                                try {
                                    D_2 failureBuilder = y0_2.s();
                                    D_2 resultBuilder = D0_2.s();
                                    int responseCode = result.responseCode;
                                    resultBuilder.c();
                                    D0_2.o((D0_2) resultBuilder.h, responseCode);
                                    String debugMessage = result.debugMessage;
                                    resultBuilder.c();
                                    D0_2.p((D0_2) resultBuilder.h, debugMessage);
                                    resultBuilder.c();
                                    D0_2.r((D0_2) resultBuilder.h, 9);
                                    failureBuilder.c();
                                    y0_2.p((y0_2) failureBuilder.h, (D0_2) resultBuilder.a());
                                    failureBuilder.c();
                                    y0_2.r((y0_2) failureBuilder.h, 5);
                                    D_2 clientInfoBuilder = L0_2.p();
                                    clientInfoBuilder.c();
                                    L0_2.o((L0_2) clientInfoBuilder.h, 2);
                                    L0_2 clientInfo2 = (L0_2) clientInfoBuilder.a();
                                    failureBuilder.c();
                                    y0_2.q((y0_2) failureBuilder.h, clientInfo2);
                                    failureEvent = (y0_2) failureBuilder.a();
                                } catch (Exception e2) {
                                    o_2.f("BillingLogger", "Unable to create logging payload", e2);
                                }
                                billingClient.logFailure(failureEvent);
                            }
                        }
                        // Starts the query chain only after a successful, ready setup; with
                        // hasSubs false the chain ends at getSKUdetailsINAPP followed by
                        // callBackInitSuccess.
                        queryPurchases(hasSubs);

                    } else {
                        // A success code with a client that is not ready is reported the same way
                        // as a failed setup.
                        callBackInitError();
                    }
                } else {
                    callBackInitError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Called when the connection to Google Play is lost.
                // Retries init() after a delay, up to 5 attempts.
                Log.d(TAG, "IAB, onBillingServiceDisconnected()");
                // Incremented before the delay, so the check inside the runnable sees the count
                // including this disconnect.
                maxerrors++;
                // Each disconnect schedules one retry 10000 ms later; resetBillingClient removes
                // any that are still waiting.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Disconnects one to four lead to a retry; after the fifth, maxerrors is 5
                        // and no further init runs from here.
                        if (maxerrors < 5) {
                            init(context);
                        }
                    }
                }, 10000);
            }
        };

        // Connects to the Play Store billing service.
        BillingClientImpl billingClient = (BillingClientImpl) client;
        // An already connected client reports OK straight to the state listener, which runs the
        // whole query chain again and appends to the product lists.
        if (billingClient.isReady()) {
            o_2.d("BillingClient", "Service connection is valid. No need to re-initialize.");
            billingClient.logSuccess(BillingLogs.createSuccessEvent(6));
            billingClientStateListener.onBillingSetupFinished(BillingResults.OK);
        } else {
            // The log text marks state 1 as connecting and state 3 as closed; any other value
            // starts a new bind.
            int state = billingClient.connectionState;
            // Stays 1 when the service resolves but has no ServiceInfo, since none of the branches
            // below changes it then.
            int errorCode = 1;
            // A second init while connecting reports CLIENT_CONNECTING, which ends setup through
            // callBackInitError only if that result's code is non-zero.
            if (state == 1) {
                o_2.e("BillingClient", "Client is already in the process of connecting to billing service.");
                BillingResult connecting = BillingResults.CLIENT_CONNECTING;
                billingClient.logFailure(BillingLogs.createFailureEvent(37, 6, connecting));
                billingClientStateListener.onBillingSetupFinished(connecting);
            } else if (billingClient.connectionState == 3) {
                o_2.e("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                BillingResult disconnected = BillingResults.SERVICE_DISCONNECTED;
                billingClient.logFailure(BillingLogs.createFailureEvent(38, 6, disconnected));
                billingClientStateListener.onBillingSetupFinished(disconnected);
            } else {
                // Marked as connecting before the bind so a concurrent init takes the branch
                // above.
                billingClient.connectionState = 1;
                o_2.d("BillingClient", "Starting in-app billing setup.");
                // The state listener goes to the connection object; a successful bind leaves the
                // later setup result to it.
                billingClient.serviceConnection = new BillingServiceConnection(billingClient, billingClientStateListener);
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                // Looks for a service that answers the billing bind action inside the Play Store
                // package; only the first match is used.
                List<ResolveInfo> services = billingClient.context.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    // A null serviceInfo skips the bind and falls through to the unavailable path
                    // with errorCode still 1.
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String name = serviceInfo.name;
                        // The match is bound only if it really belongs to the Play Store package
                        // and has a class name.
                        if ("com.android.vending".equals(packageName) && name != null) {
                            ComponentName componentName = new ComponentName(packageName, name);
                            Intent serviceIntent = new Intent(intent);
                            serviceIntent.setComponent(componentName);
                            serviceIntent.putExtra("playBillingLibraryVersion", billingClient.libraryVersion);
                            // The flag value 1 is Context.BIND_AUTO_CREATE; on success init
                            // returns without calling the state listener itself.
                            if (billingClient.context.bindService(serviceIntent, billingClient.serviceConnection, 1)) {
                                o_2.d("BillingClient", "Service was bonded successfully.");
                                return;
                            }
                            o_2.e("BillingClient", "Connection to Billing service is blocked.");
                            // Each failure sets its own code, 39, 40 or 41, which goes into the
                            // failure log event below.
                            errorCode = 39;
                        } else {
                            o_2.e("BillingClient", "The device doesn't have valid Play Store.");
                            errorCode = 40;
                        }
                    }
                } else {
                    // Reached when no service answers the intent at all.
                    errorCode = 41;
                }
                // Resetting to 0 after a failed bind lets the next init try binding again instead
                // of reporting that a connection is in progress.
                billingClient.connectionState = 0;
                o_2.d("BillingClient", "Billing service unavailable on device.");
                BillingResult unavailable = BillingResults.BILLING_UNAVAILABLE;
                billingClient.logFailure(BillingLogs.createFailureEvent(errorCode, 6, unavailable));
                // Every failed bind ends here, so the setup listener reports BILLING_UNAVAILABLE
                // and, if its code is non-zero, callBackInitError follows.
                billingClientStateListener.onBillingSetupFinished(unavailable);
            }
        }
    }


    /**
     * Sends the in-app purchase query and, when hasSubs is true, the subscription query too; the
     * next step starts from the subscription response, or immediately without waiting for the
     * in-app response when hasSubs is false, so the owned callback and the details callbacks may
     * arrive in either order.
     */
    private void queryPurchases(boolean hasSubs) {

        Log.d(TAG, "IAB, (INAPP) queryPurchases() - start");

        // Reports 1 when any acknowledged, non-pending purchase has the premium one-time product
        // as its first product id, otherwise 0.
        PurchasesResponseListener inappListener =
                (billingResult, purchaseList) -> {
                    Log.d(TAG, "IAB, (INAPP) onQueryPurchasesResponse() purchaseList.size(): " + purchaseList.size());
                    // Stays 0 for an empty list, so an empty result still produces one owned
                    // callback with 0.
                    int productOwned = 0;
                    for (Purchase purchase : purchaseList) {

                        // A purchase without the acknowledged key counts as acknowledged because
                        // of the true default; unacknowledged ones are skipped here and left to
                        // handlePurchase.
                        if (purchase.c.optBoolean("acknowledged", true)) {


                            JSONObject pu = purchase.c;
                            // A missing purchaseState defaults to 1, so such a purchase counts as
                            // purchased; only state 4 is treated as pending.
                            int num = pu.optInt("purchaseState", 1);
                            if (num != 4) {
                                num = 1; // PURCHASED
                            } else {
                                num = 2; // PENDING
                            }

                            if (num == 1) {
                                // Only the first product id of each purchase is compared, so a
                                // purchase whose premium id is not first is not counted.
                                if (purchase.a().get(0).equals("com.milenor.runmaster.premium.type.iapp")) {
                                    productOwned = 1;

                                    Log.d(TAG, "IAB, (INAPP) onQueryPurchasesResponse() purchasesResult.getPurchasesList() owned ID: " + purchase.a().get(0));

                                    // optString returns an empty string for a missing orderId,
                                    // which is turned into null before logging.
                                    String json2 = pu.optString("orderId");
                                    if (TextUtils.isEmpty(json2)) {
                                        json2 = null;
                                    }
                                    Log.d(TAG, "IAB, (INAPP) onQueryPurchasesResponse() purchase.getOrderId(): " + json2);
                                }
                            }
                        }
                    }
                    // update UI (from INAPPS purchases and/or perhaps SUBS purchases if any)
                    callBackProductOwned(productOwned);
                };

        // The query type is passed as the string value; inapp and subs are the two types queried
        // here.
        RequestBuilder inapp = new RequestBuilder(1);
        inapp.value = "inapp";

        // The listener runs later, so code after this line does not see the owned result.
        client.queryPurchasesAsync(new RequestParams(inapp), inappListener);

        // When true, the subscription query's listener continues the chain and reports its own
        // owned value as a second callback.
        if (hasSubs) {

            // Any acknowledged, non-pending subscription counts; unlike the in-app check no
            // product id is compared.
            PurchasesResponseListener subscriptionsListener = (billingResult, purchaseList) -> {
                Log.d(TAG, "IAB, (SUBS) queryPurchasesAsync() purchaseList.size(): " + purchaseList.size());
                int productOwned = 0;

                for (Purchase purchase : purchaseList) {

                    if (purchase.c.optBoolean("acknowledged", true)) {


                        JSONObject pu = purchase.c;
                        int num = pu.optInt("purchaseState", 1);
                        if (num != 4) {
                            num = 1; // PURCHASED
                        } else {
                            num = 2; // PENDING
                        }

                        // Once set, productOwned stays 1 for the rest of the loop, so one active
                        // subscription is enough.
                        if (num == 1) {
                            productOwned = 1;
                        }
                    }
                }
                // Reported before the details query starts, so the subscription owned value
                // arrives before init success on this path.
                callBackProductOwned(productOwned);

                // Recursivity: next method to be executed.
                getSKUdetailsINAPP(hasSubs);
            };


            RequestBuilder subs = new RequestBuilder(1);
            subs.value = "subs";
            client.queryPurchasesAsync(new RequestParams(subs), subscriptionsListener);

        } else {
            // Without subscriptions the details query starts right after the in-app purchase query
            // is sent.
            getSKUdetailsINAPP(hasSubs);
        }
    }


    /**
     * Requests details for the single premium one-time product and appends every returned entry to
     * skuDetailsListINAPP before moving on; the next step runs even when the result code is an
     * error.
     */
    private void getSKUdetailsINAPP(boolean hasSubs) {
        List<Product> productList = new ArrayList<>();

        ProductBuilder oneTimeProductBuilder = new ProductBuilder();
        oneTimeProductBuilder.productId = "com.milenor.runmaster.premium.type.iapp";
        oneTimeProductBuilder.productType = "inapp";
        Product oneTimeProduct = oneTimeProductBuilder.build();

        productList.add(oneTimeProduct);

        // The 6 given to ProductQueryBuilder is kept as given.
        ProductQueryBuilder queryBuilder = new ProductQueryBuilder(6);
        queryBuilder.setProductList(productList);
        ProductQuery queryProductDetailsParams =
                new ProductQuery(queryBuilder);

        // A null list skips the append but still continues the chain, so setup can succeed with an
        // empty one-time list.
        ProductDetailsResponseListener inappListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> SkuDetailsList) {
                // Process the result
                if (SkuDetailsList != null) {
                    int m = 0;
                    Log.d(TAG, "IAB, ---------------------------------------------------------------");
                    Log.d(TAG, "IAB, OneTimePurchases-----------------------------------------------");
                    Log.d(TAG, "IAB, ---------------------------------------------------------------");
                    // m only numbers the log lines; the list order from the response becomes the
                    // idx order used by purchaseFlow_IAPP.
                    for (ProductDetails productDetails : SkuDetailsList) {
                        Log.d(TAG, "IAB, ProductDetails Object number: " + m);
                        Log.d(TAG, "IAB, -------------------");
                        {
                            Log.d(TAG, "IAB, (INAPP) productDetails.getName(): " + productDetails.name);

                            Log.d(TAG, "IAB, (INAPP) productDetails.getProductId(): " + productDetails.productId);

                            Log.d(TAG, "IAB, (INAPP) productDetails.getTitle(): " + productDetails.title);

                            Log.d(TAG, "IAB, (INAPP) productDetails.getDescription(): " + productDetails.description);

                            // Assumes one-time offer details exist for every returned product; the
                            // dereference throws if they are null.
                            Log.d(TAG, "IAB, (INAPP) productDetails.getFormattedPrice(): " + productDetails.getOneTimePurchaseOfferDetails().formattedPrice);

                            Log.d(TAG, "IAB, (INAPP) productDetails.getPriceCurrencyCode(): " + productDetails.getOneTimePurchaseOfferDetails().priceCurrencyCode);

                        }
                        Log.d(TAG, "IAB, -------------------");
                        m++;
                        // Appended after logging, so an exception during logging leaves this
                        // product out of the list.
                        skuDetailsListINAPP.add(productDetails);
                    }
                }
                // hasSubs decides whether init success is reported now or after the subscription
                // details arrive.
                if (hasSubs) {
                    // Recursivity: next method to be executed.
                    getSKUdetailsSUBS();
                } else {
                    callBackInitSuccess();
                }
            }
        };

        // The response arrives later through inappListener.
        client.queryProductDetailsAsync(queryProductDetailsParams, inappListener);
    }


    /**
     * Requests details for the two subscription product ids, logs every offer and pricing phase,
     * appends each product to skuDetailsListSUBS and then reports init success.
     */
    private void getSKUdetailsSUBS() {

        ProductBuilder product1Builder = new ProductBuilder();
        product1Builder.productId = "com.milenor.runmaster.premium.type.subs";
        product1Builder.productType = "subs";
        Product product1 = product1Builder.build();

        ProductBuilder product2Builder = new ProductBuilder();
        product2Builder.productId = "com.milenor.runmaster.premium.type.subs1";
        product2Builder.productType = "subs";
        Product product2 = product2Builder.build();


        // Both products go in one query, so a single response delivers details for either, both or
        // neither.
        List<Product> productList = new ArrayList<>();
        productList.add(product1);
        productList.add(product2);


        ProductQueryBuilder queryBuilder = new ProductQueryBuilder(6);
        queryBuilder.setProductList(productList);
        ProductQuery queryProductDetailsParams =
                new ProductQuery(queryBuilder);

        ProductDetailsResponseListener subsListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> SkuDetailsList) {
                // Process the result
                if (SkuDetailsList != null) {
                    // An exception while walking offers stops the loop; products already appended
                    // stay in the list, the rest are skipped, and init success is still reported.
                    try {
                        int m = 0;
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");
                        Log.d(TAG, "IAB, Subscriptions--------------------------------------------------");
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");

                        for (ProductDetails productDetails : SkuDetailsList) {
                            Log.d(TAG, "IAB, -------------------");
                            Log.d(TAG, "IAB, ProductDetails Object: " + m);
                            Log.d(TAG, "IAB, -------------------");
                            {

                                Log.d(TAG, "IAB, (SUBS) productDetails.getProductId(): " + productDetails.productId);

                                Log.d(TAG, "IAB, (SUBS) productDetails.getDescription(): " + productDetails.description);

                                Log.d(TAG, "IAB, (SUBS) productDetails.getName(): " + productDetails.name);

                                // BASE_PLANS AND OFFERS.
                                String formattedPrice, priceCurrencyCode, billingPeriod, recurrenceMode;
                                int billingCycleCount, n = 0;

                                // A product with a null offer list makes the loop below throw,
                                // which the catch above absorbs.
                                List<SubscriptionOfferDetails> offers = productDetails.subscriptionOfferDetails;

                                for (SubscriptionOfferDetails subscriptionOfferDetails : offers) {

                                    Log.d(TAG, "IAB,    -------------------");
                                    Log.d(TAG, "IAB,    ProductDetails.SubscriptionOfferDetails Object: " + n);
                                    Log.d(TAG, "IAB,    -------------------");

                                    PricingPhases p = subscriptionOfferDetails.pricingPhases;

                                    List<PricingPhase> pricingPhases;
                                    pricingPhases = p.pricingPhaseList;
                                    n++;
                                    int k = 0;
                                    // k counts phases within one offer and n counts offers within
                                    // one product; both only label the log lines.
                                    for (PricingPhase pricingPhase : pricingPhases) {

                                        Log.d(TAG, "IAB,        -------------------");
                                        Log.d(TAG, "IAB,        ProductDetails.PricingPhase Object: " + k);
                                        Log.d(TAG, "IAB,        -------------------");

                                        priceCurrencyCode = pricingPhase.priceCurrencyCode;
                                        Log.d(TAG, "IAB,        (SUBS) pricingPhase.getPriceCurrencyCode(): " + priceCurrencyCode);

                                        formattedPrice = pricingPhase.formattedPrice;
                                        Log.d(TAG, "IAB,        (SUBS) pricingPhase.getFormattedPrice(): " + formattedPrice);

                                        billingPeriod = pricingPhase.billingPeriod;
                                        Log.d(TAG, "IAB,        (SUBS) pricingPhase.getBillingPeriod(): " + billingPeriod);

                                        billingCycleCount = pricingPhase.billingCycleCount;
                                        Log.d(TAG, "IAB,        (SUBS) pricingPhase.getBillingCycleCount(): " + billingCycleCount);

                                        recurrenceMode = String.valueOf(pricingPhase.recurrenceMode);
                                        Log.d(TAG, "IAB,        (SUBS) pricingPhase.getRecurrenceMode(): " + recurrenceMode);

                                        k++;
                                    }
                                }

                            }


                            m++;
                            // Appended after its offers are logged, so the list index matches the
                            // response order used by purchaseFlow_SUBS.
                            skuDetailsListSUBS.add(productDetails);
                        }
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");
                        Log.d(TAG, "IAB, ---------------------------------------------------------------");
                    } catch (Exception e) {
                        Log.d(TAG, "IAB, (SUBS) Exception: " + e.getMessage());
                    }
                }
                // Recursivity: next method to be executed.
                callBackInitSuccess();
            }
        };

        // The response arrives later through subsListener.
        client.queryProductDetailsAsync(queryProductDetailsParams, subsListener);
    }

    /**
     * Hands both lists, not copies, to the callback, so the receiver sees any later appends.
     */
    private void callBackInitSuccess() {
        Log.d(TAG, "IAB, callBackInitSuccess()");
        // Called when client has been initialized.
        if (iabHelperCallback != null) {
            iabHelperCallback.onIABinitSuccess(skuDetailsListSUBS, skuDetailsListINAPP);
        }
    }

    /**
     * Reached from a failed or not-ready setup, including a failed bind.
     */
    private void callBackInitError() {
        Log.d(TAG, "IAB, callBackInitError()");
        // Called when some error occur during costumer initialization.
        if (iabHelperCallback != null) {
            iabHelperCallback.onIABinitError();
        }
    }

    /**
     * Called once per purchase query response, so setup with subscriptions produces two calls,
     * in-app first only if its response arrives first.
     */
    private void callBackProductOwned(int productOwned) {
        Log.d(TAG, "IAB, callBackProductOwned()");
        if (iabHelperCallback != null) {
            iabHelperCallback.onIABownedProduct(productOwned);
        }
    }

    /**
     * Carries either a purchase update error code or an acknowledge result code, so the receiver
     * cannot tell which by value alone.
     */
    private void callbackPurchase(int response) {
        Log.d(TAG, "IAB, callbackPurchase()");
        if (iabHelperCallback != null) {
            iabHelperCallback.onIABpurchase(response);
        }
    }

    /**
     * Ignores pending purchases and purchases already acknowledged; only a non-pending,
     * unacknowledged purchase is acknowledged, and the result reaches callbackPurchase through
     * acknowledgePurchaseResponseListener.
     */
    private void handlePurchase(@NonNull Purchase purchase) {

        Log.d(TAG, "IAB, handlePurchase() start");

        // State 4 is the pending state used in queryPurchases, so a pending purchase produces no
        // callback at all.
        if (purchase.c.optInt("purchaseState", 1) == 4) {
            return;
        }

        // The true default means a purchase without the acknowledged key is treated as
        // acknowledged and produces no callback.
        if (!purchase.c.optBoolean("acknowledged", true)) {
            // W tym przypadku token sprzedawcy odnosi się do tokena zakupu.
            String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
            // optString returns an empty string for missing keys, and that empty token is rejected
            // below as INVALID_TOKEN.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            // The token goes into the request object that the acknowledge task reads.
            RequestParams acknowledgePurchaseParams = new RequestParams(0);
            acknowledgePurchaseParams.token = purchaseToken;

            BillingClientImpl billingClient = (BillingClientImpl) client;
            // Each failed precondition logs a failure event and still calls the acknowledge
            // listener, so the caller always gets a callbackPurchase for an unacknowledged
            // purchase.
            if (!billingClient.isReady()) {
                BillingResult disconnected = BillingResults.SERVICE_DISCONNECTED;
                billingClient.logFailure(BillingLogs.createFailureEvent(2, 3, disconnected));
                acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(disconnected);
            } else if (TextUtils.isEmpty(acknowledgePurchaseParams.token)) {
                o_2.e("BillingClient", "Please provide a valid purchase token.");
                BillingResult invalidToken = BillingResults.INVALID_TOKEN;
                billingClient.logFailure(BillingLogs.createFailureEvent(26, 3, invalidToken));
                acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(invalidToken);
            } else if (!billingClient.acknowledgeSupported) {
                BillingResult unsupported = BillingResults.API_UNSUPPORTED;
                billingClient.logFailure(BillingLogs.createFailureEvent(27, 3, unsupported));
                acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(unsupported);
            } else if (billingClient.runWithTimeout(
                    new BillingTask(billingClient, acknowledgePurchaseParams, acknowledgePurchaseResponseListener, 4),
                    30000L,
                    new CallbackTask(12, billingClient, acknowledgePurchaseResponseListener),
                    billingClient.timeoutHandler()) == null) {
                // A null return from runWithTimeout is treated as failure; the current connection
                // result is logged and reported as the acknowledge result.
                BillingResult result = billingClient.connectionResult();
                billingClient.logFailure(BillingLogs.createFailureEvent(25, 3, result));
                acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(result);
            }
        }
    }

    /**
     * Consumes a purchase by token and logs success; other results are silently ignored by its
     * listener, and no callback reaches iabHelperCallback.
     */
    private void consumePurchase(Purchase purchase) {

        Log.d(TAG, "IAB, consumePurchase() start");

        // Only logs code 0; any other result, including the disconnected or timeout results below,
        // leaves no trace.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                if (billingResult.responseCode == 0) {
                    Log.d(TAG, "IAB, consumePurchase() - BillingClient.BillingResponseCode.OK");
                }
            }
        };

        // Consume the purchase.
        String purchaseToken = (purchase.c.optString("token", purchase.c.optString("purchaseToken")));
        // Same token lookup as handlePurchase; a missing token gives an empty string, not null.
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }

        // The token is stored as the request's value and passed back to the listener on failure.
        RequestBuilder consumeParams = new RequestBuilder(0);
        consumeParams.value = purchaseToken;

        BillingClientImpl billingClient = (BillingClientImpl) client;
        // A disconnected client reports straight to the listener without attempting the consume.
        if (!billingClient.isReady()) {
            BillingResult disconnected = BillingResults.SERVICE_DISCONNECTED;
            billingClient.logFailure(BillingLogs.createFailureEvent(2, 4, disconnected));
            listener.onConsumeResponse(disconnected, consumeParams.value);
        } else if (billingClient.runWithTimeout(
                new BillingTask(billingClient, consumeParams, listener, 0),
                30000L,
                new ConsumeTimeout(billingClient, listener, consumeParams, 3),
                billingClient.timeoutHandler()) == null) {
            // As in handlePurchase, a null return from runWithTimeout is logged and reported with
            // the current connection result.
            BillingResult result = billingClient.connectionResult();
            billingClient.logFailure(BillingLogs.createFailureEvent(25, 4, result));
            listener.onConsumeResponse(result, consumeParams.value);
        }
    }


    // Listener for purchase acknowledgements
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        // Only forwards the response code, so acknowledge success and failure reach the callback
        // as plain codes.
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            callbackPurchase(billingResult.responseCode);
        }

    };

    /**
     * Starts the Play purchase screen for the one-time product at position idx in
     * skuDetailsListINAPP; does nothing when the list is empty, and an idx outside the list throws
     * IndexOutOfBoundsException.
     */
    public void purchaseFlow_IAPP(final int idx, Activity activity) {

        // An empty list means setup has not filled the list yet, or returned no one-time products.
        if (skuDetailsListINAPP.size() == 0) {
            return;
        }

        // idx follows the response order from getSKUdetailsINAPP; with a single premium product
        // only idx 0 is valid.
        ProductDetails k = skuDetailsListINAPP.get(idx);


        // The builder stores the product details and, when the product has one, its one-time offer
        // token; the 3 is kept as given.
        N1_2 productDetailsParamsBuilder = new N1_2(3);
        productDetailsParamsBuilder.h = k;
        // to get an offer token, call ProductDetails.getOfferDetails()
        // for a list of offers that are available to the user
        if (k.getOneTimePurchaseOfferDetails() != null) {
            // Get the token and set it as the offer token
            String offerToken = k.getOneTimePurchaseOfferDetails().offerToken;
            if (offerToken != null) {
                productDetailsParamsBuilder.r = offerToken;
            }
        }

        // The details are read back from the builder so the same null rules apply whichever value
        // was stored.
        ProductDetails details = (ProductDetails) productDetailsParamsBuilder.h;
        if (details == null) {
            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
        }
        // A product that carries subscription offers needs a token here; a one-time product with
        // no subscription offers passes without one.
        if (details.subscriptionOfferDetails != null && (String) productDetailsParamsBuilder.r == null) {
            throw new NullPointerException("offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }
        ProductDetailsParams productDetailsParams =
                new ProductDetailsParams(productDetailsParamsBuilder);

        // Kod obsługuje tylko jeden element Product Detail.
        List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams);

        // The flow request holds exactly one product; the 3 and false are kept as given.
        FlowParamsBuilder builder = new FlowParamsBuilder(3, false);
        SubscriptionUpdateBuilder updateBuilder = new SubscriptionUpdateBuilder();
        updateBuilder.enabled = true;
        builder.subscriptionUpdateBuilder = updateBuilder;
        builder.productDetailsParamsList = new ArrayList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = builder.build();

        // The result is only logged; errors during the flow itself arrive later through
        // onPurchasesUpdated.
        BillingResult billingResult = client.launchBillingFlow(
                activity,
                billingFlowParams);
        Log.d(TAG, "IAB, inapp - billingClient.launchBillingFlow() billingResult: " + billingResult.debugMessage);
    }

    /**
     * Starts the Play purchase screen for a subscription, using idx both to pick the product in
     * skuDetailsListSUBS and to pick the offer within that product.
     */
    public void purchaseFlow_SUBS(final int idx, Activity activity) {

        // An empty list returns without a callback, as in purchaseFlow_IAPP.
        if (skuDetailsListSUBS.size() == 0) {
            return;
        }

        // Same index rules as the one-time flow, but the index is reused for the offer below.
        ProductDetails k = skuDetailsListSUBS.get(idx);

        // With idx 1 this needs at least two subscription products and at least two offers on the
        // second one, otherwise get throws IndexOutOfBoundsException.
        SubscriptionOfferDetails subscriptionOfferDetails = (SubscriptionOfferDetails) k.subscriptionOfferDetails.get(idx);
        String offerToken = subscriptionOfferDetails.offerToken;


        N1_2 productDetailsParamsBuilder = new N1_2(3);
        productDetailsParamsBuilder.h = k;

        // Any one-time token stored here is replaced by the subscription offer token a few lines
        // below.
        if (k.getOneTimePurchaseOfferDetails() != null) {
            // Get the token and set it as the offer token
            String offerToken2 = k.getOneTimePurchaseOfferDetails().offerToken;
            if (offerToken2 != null) {
                productDetailsParamsBuilder.r = offerToken2;
            }
        }

        // An empty or null token from the chosen offer stops the flow with an exception before the
        // screen opens.
        if (TextUtils.isEmpty(offerToken)) {
            throw new IllegalArgumentException("offerToken can not be empty");
        }
        // The chosen subscription offer's token is the one sent with the request.
        productDetailsParamsBuilder.r = offerToken;

        ProductDetails details = (ProductDetails) productDetailsParamsBuilder.h;
        if (details == null) {
            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
        }
        if (details.subscriptionOfferDetails != null && offerToken == null) {
            throw new NullPointerException("offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }
        ProductDetailsParams productDetailsParams =
                new ProductDetailsParams(productDetailsParamsBuilder);

        // Kod obsługuje tylko jeden element Product Detail.
        FixedList singleParamsList = ListFactory.of(productDetailsParams);
        // Copied into an ArrayList so the flow builder gets a plain list holding the one product.
        List<ProductDetailsParams> productDetailsParamsList = new ArrayList(singleParamsList);

        FlowParamsBuilder builder = new FlowParamsBuilder(3, false);
        SubscriptionUpdateBuilder updateBuilder = new SubscriptionUpdateBuilder();
        updateBuilder.enabled = true;
        builder.subscriptionUpdateBuilder = updateBuilder;
        builder.productDetailsParamsList = new ArrayList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = builder.build();

        // As with the one-time flow, only the immediate result is logged; the purchase outcome
        // arrives through onPurchasesUpdated.
        BillingResult billingResult = client.launchBillingFlow(
                activity,
                billingFlowParams);
        Log.d(TAG, "IAB, subs - billingClient.launchBillingFlow() billingResult: " + billingResult.debugMessage);
    }


    /**
     * Throws NullPointerException if called before init, because client is created there.
     */
    public boolean isIABready() {
        return client.isReady();
    }


    /**
     * True once any subscription details have been appended, which requires the subscription
     * details step to have run.
     */
    public boolean isHasSubs() {

        return skuDetailsListSUBS.size() > 0;
    }


    /**
     * Should be called before init so the setup callbacks reach the listener.
     */
    public void setListener(IabHelperCallback callbackIab) {
        this.iabHelperCallback = callbackIab;
    }

    /**
     * Returns the field itself, so the caller sees later appends and any changes it makes affect
     * purchaseFlow_SUBS.
     */
    public List<ProductDetails> getItemSkuSubs() {
        return skuDetailsListSUBS;
    }

    /**
     * Returns the field itself, shared in the same way as the subscription list.
     */
    public List<ProductDetails> getItemSkuIapp() {
        return skuDetailsListINAPP;
    }

    // Ends the billing connection and cancels pending reconnection attempts.
    public void resetBillingClient() {
        // Throws ClassCastException or NullPointerException if client is not a BillingClientImpl
        // or init has not run.
        BillingClientImpl billingClient = (BillingClientImpl) client;

        // The success event is logged before teardown, so it is recorded even if teardown throws.
        billingClient.logSuccess(BillingLogs.createSuccessEvent(12));
        try {
            // Both receivers are unregistered with the stored context.
            if (billingClient.broadcastManager != null) {
                BroadcastManager broadcastManager = billingClient.broadcastManager;
                ((BillingReceiver) broadcastManager.firstReceiver).unregister((Context) broadcastManager.context);
                ((BillingReceiver) broadcastManager.secondReceiver).unregister((Context) broadcastManager.context);
            }
            if (billingClient.serviceConnection != null) {
                BillingServiceConnection serviceConnection = billingClient.serviceConnection;
                // Clearing the listener under the connection's lock stops it from receiving a
                // later setup result.
                synchronized (serviceConnection.lock) {
                    serviceConnection.listener = null;
                    serviceConnection.ended = true;
                }
            }
            // Unbinds only when a service was actually connected; otherwise the connection object
            // is kept.
            if (billingClient.serviceConnection != null && billingClient.service != null) {
                o_2.d("BillingClient", "Unbinding from service.");
                billingClient.context.unbindService(billingClient.serviceConnection);
                billingClient.serviceConnection = null;
            }
            // The executor is stopped with shutdownNow, interrupting queued and running tasks, and
            // dropped.
            billingClient.service = null;
            ExecutorService executorService = billingClient.executorService;
            // Checked for null so a second reset does not fail here.
            if (executorService != null) {
                executorService.shutdownNow();
                billingClient.executorService = null;
            }
        } catch (Exception e3) {
            o_2.f("BillingClient", "There was an exception while ending connection!", e3);
        } finally {
            // Set in finally so the client counts as closed even when teardown throws; a later
            // init on this object then reports SERVICE_DISCONNECTED through the closed branch.
            billingClient.connectionState = 3;
        }
        // Cancels any reconnection retry still waiting on the handler, so a disconnect just before
        // reset does not bring the connection back.
        handler.removeCallbacksAndMessages(null);
    }


}
