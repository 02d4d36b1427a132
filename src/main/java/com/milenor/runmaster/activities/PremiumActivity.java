/*
 * Shows a paged tour of premium features and two subscription offers, fills the offers with prices
 * from the billing helper, and starts a purchase when an offer is touched. onCreate builds the
 * styled title, creates the IabHelper with this activity as its listener, and calls initViews to
 * wire the pager, page indicator and offer rows. The helper reports back through onInitSuccess,
 * onInitError and onAcknowledgePurchaseResponse. A successful setup fills both rows from the first
 * two SkuDetails entries, and a failed one closes the screen. Releasing a row starts purchase
 * index 0 or 1, and an OK result sets the billing flag in the data database and then closes the
 * screen.
 */
package com.milenor.runmaster.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.helper.CustomTypefaceSpan;
import com.milenor.runmaster.helper.CustomViewPager;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.iab.IabHelper;
import com.milenor.runmaster.iab.IabHelperCallback;

import java.util.List;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

import org.joda.time.Period;
import org.joda.time.PeriodType;

public class PremiumActivity extends AppCompatActivity implements IabHelperCallback {

    public static final String TAG = PremiumActivity.class.getSimpleName();

    private Context context;
    private App mApp;
    private DatabaseHandlerData db;

    private IabHelper iabHelper;
    /**
     * Filled in onInitSuccess from the helper; entries 0 and 1 feed the first and second offer
     * rows, matching the purchase indexes 0 and 1 sent by the touch listener.
     */
    private List<SkuDetails> getItemSkuSubs;

    private CustomViewPager viewPager;
    private CircleIndicator indicator;
    private AppCompatImageView iv_nextpage;

    /**
     * The suffix 1 and the tv_subs_0_* views belong to offer row 0; the suffix 2 and the
     * tv_subs_1_* views belong to row 1.
     */
    private LinearLayoutCompat layout_subs1, layout_subs2;
    private AppCompatTextView tv_subs_0_1, tv_subs_0_2;
    private AppCompatTextView tv_subs_1_1, tv_subs_1_2;
    private AppCompatTextView tv_subs_info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium);

        SpannableString title_string = new SpannableString(getResources().getString(R.string.title_18));
        // The 0.8 relative size and the condensed typeface each span the whole title, so the
        // action bar shows the text smaller and in that font.
        title_string.setSpan(new RelativeSizeSpan((float) 0.8), 0, title_string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Medium.ttf");
        title_string.setSpan(new CustomTypefaceSpan("", tf), 0, title_string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // requireNonNull throws if the theme gives no action bar, so this screen needs an action
        // bar theme.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title_string);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        mApp = App.getInstance();
        db = mApp.getdbdata();

        // The helper is given the data database and gets this activity as its listener before
        // initViews, so its setup result comes back to the callbacks below.
        iabHelper = new IabHelper(context, db);
        iabHelper.setListener(this);

        initViews();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ");
        // Resets the helper's billing client each time the screen is destroyed; the next onCreate
        // builds a new helper.
        iabHelper.resetBillingClient();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");

        // Read on every resume, so a changed setting applies when the user returns. A stored 1
        // keeps the screen on, and any other value clears the flag.
        if (db.getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop ");
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back is handled on ACTION_DOWN: the screen exits with a fade and the event is consumed.
        // Every other key returns false without calling the superclass.
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    exitActivity();
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // Exits with the same fade as Back, then still returns the superclass result.
                exitActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void exitActivity() {
        finish();
        // Called right after finish so the closing uses fade animations in place of the default
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    private void initViews() {

        iv_nextpage = findViewById(R.id.iv_nextpage);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(true);
        // The adapter inflates nothing and only uses the layouts array for its count of six.
        // instantiateItem looks up page views by id that the activity layout already holds.
        viewPager.setAdapter(new PagerAdapter() {

            public final int[] layouts = {R.layout.viewpager_premium_1, R.layout.viewpager_premium_2, R.layout.viewpager_premium_3, R.layout.viewpager_premium_4, R.layout.viewpager_premium_5, R.layout.viewpager_premium_6};

            @Override
            public int getCount() {
                return layouts.length;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup collection, int position) {
                int id = 0;
                switch (position) {
                    case 0:
                        id = R.id.page_1a;
                        break;
                    case 1:
                        id = R.id.page_2a;
                        break;
                    case 2:
                        id = R.id.page_3a;
                        break;
                    case 3:
                        id = R.id.page_4a;
                        break;
                    case 4:
                        id = R.id.page_5a;
                        break;
                    case 5:
                        id = R.id.page_6a;
                        break;
                }
                // Returns the view itself as the page key, which isViewFromObject matches by
                // identity.
                return findViewById(id);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
                collection.removeView((View) view);
            }

            @Override
            public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
                return arg0 == arg1;
            }

        });
        // With six pages and a limit of six, every page stays in range of the current one, so
        // pages are not destroyed while swiping; instantiateItem only finds views and does not add
        // them back.
        viewPager.setOffscreenPageLimit(6);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Position 5 is the last of the six pages. INVISIBLE hides the next arrow there
                // but keeps its layout space, so the indicator does not shift.
                if (i == 5) {
                    iv_nextpage.setVisibility(View.INVISIBLE);
                } else {
                    iv_nextpage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        indicator = findViewById(R.id.indicator);
        // Dots are 8 dp wide, 8 dp high and 8 dp apart. Selected and unselected dots share one
        // drawable.
        indicator.initialize(new Config.Builder().width(mApp.dpToPx(8)).height(mApp.dpToPx(8)).margin(mApp.dpToPx(8))
                .drawable(R.drawable.indicator_drawable).drawableUnselected(R.drawable.indicator_drawable).build());
        indicator.setViewPager(viewPager);

        iv_nextpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward one page with animation; the arrow is hidden on the last page.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        layout_subs1 = findViewById(R.id.layout_subs1);
        layout_subs2 = findViewById(R.id.layout_subs2);

        // Each row gets its own listener, and the listener tells the rows apart by view id.
        layout_subs1.setOnTouchListener(new MyTouchListener());
        layout_subs2.setOnTouchListener(new MyTouchListener());

        tv_subs_0_1 = findViewById(R.id.tv_subs1);
        tv_subs_0_2 = findViewById(R.id.tv_subs2);
        tv_subs_1_1 = findViewById(R.id.tv_subs1a);
        tv_subs_1_2 = findViewById(R.id.tv_subs2a);
        tv_subs_info = findViewById(R.id.tv_subs3);

    }

    /**
     * Gives press feedback by dimming the touched row to half alpha on DOWN. It restores the row
     * and starts the purchase on UP, and restores both rows on CANCEL. Returning true for every
     * event keeps the later events of the gesture coming to this listener, so UP arrives.
     */
    public class MyTouchListener implements View.OnTouchListener {

        private MyTouchListener() {
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (view.getId()) {
                    case R.id.layout_subs1:
                        layout_subs1.setAlpha((float) 0.5);
                        break;
                    case R.id.layout_subs2:
                        layout_subs2.setAlpha((float) 0.5);
                        break;
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (view.getId()) {
                    case R.id.layout_subs1:
                        layout_subs1.setAlpha((float) 1.0);
                        // Row 1 buys index 0, matching SkuDetails entry 0 shown in its text views.
                        purchaseSUBObject(0);
                        break;
                    case R.id.layout_subs2:
                        // Row 2 buys index 1, matching SkuDetails entry 1.
                        purchaseSUBObject(1);
                        layout_subs2.setAlpha((float) 1.0);
                        break;
                }
            }

            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                layout_subs1.setAlpha((float) 1.0);
                layout_subs2.setAlpha((float) 1.0);
            }

            return true;
        }
    }

    /**
     * Hands the index and this activity to the helper only when it reports ready. Otherwise it
     * shows a toast and nothing is bought.
     */
    private void purchaseSUBObject(int indx) {
        if (iabHelper.isIABready()) {
            iabHelper.purchaseFlowSubsObject(indx, this);
        } else {
            new ToastHelper(context).showtoast("In App Billing setup failed!\n\nYou have an internet connection?\nAre you logged into your Google Account?\nPlease try again!", Toast.LENGTH_LONG);
        }
    }

    /**
     * Expects at least two entries, which onInitSuccess checks. Each row shows a free-trial line
     * and a price line, built as HTML with line breaks and bold text.
     */
    private void setValuesSKUsubs(List<SkuDetails> skuDetails) {

        String priceLocal = skuDetails.get(0).getPrice();
        // The currency code is printed before the local price string, so a row reads code, price,
        // then the period.
        String price = skuDetails.get(0).getPriceCurrencyCode();
        // The free trial is an ISO-8601 period normalized to days: "P1W" parses to one week and
        // normalizes to 7 days, giving 7, then the uppercased day string and the uppercased
        // free-trial string.
        String price_0 = new StringBuilder().append((Period.parse(skuDetails.get(0).getFreeTrialPeriod()).normalizedStandard(PeriodType.days()).getDays())).toString() + " " + getString(R.string.day).toUpperCase() + "<br>" + getString(R.string.free_trial).toUpperCase();
        // Row 0 always shows the period as one uppercased month, whatever the product's own period
        // is.
        String price_1 = getString(R.string.monthly_subscription) + "<br>" + "<b>" + price + " " + priceLocal + " / " + getString(R.string.month).toUpperCase() + "</b>";
        // Legacy HTML mode turns the <br> and <b> tags into a line break and bold text.
        tv_subs_0_1.setText(Html.fromHtml(price_0, Html.FROM_HTML_MODE_LEGACY));
        tv_subs_0_2.setText(Html.fromHtml(price_1, Html.FROM_HTML_MODE_LEGACY));

        priceLocal = skuDetails.get(1).getPrice();
        price = skuDetails.get(1).getPriceCurrencyCode();
        // Same day count as row 0, with the labels added on the following line.
        price_0 = new StringBuilder().append((Period.parse(skuDetails.get(1).getFreeTrialPeriod()).normalizedStandard(PeriodType.days()).getDays())).toString();
        // The month count for the second row comes from the "subscriptionPeriod" field of entry
        // 1, not from a fixed value.
        String numberOfMonths = new StringBuilder().append((Period.parse(skuDetails.get(1).getSubscriptionPeriod()).normalizedStandard(PeriodType.months()).getMonths())).toString();
        price_0 = price_0 + " " + getString(R.string.day).toUpperCase() + "<br>" + getString(R.string.free_trial).toUpperCase();
        // Row 1 shows the month count from its period: "P6M" gives 6, and "P1Y" normalized to
        // months gives 12.
        price_1 = getString(R.string.monthly_subscription) + "<br>" + "<b>" + price + " " + priceLocal + " / " + numberOfMonths + " " + getString(R.string.months).toUpperCase() + "</b>";
        tv_subs_1_1.setText(Html.fromHtml(price_0, Html.FROM_HTML_MODE_LEGACY));
        tv_subs_1_2.setText(Html.fromHtml(price_1, Html.FROM_HTML_MODE_LEGACY));

        String t3a = getString(R.string.monthly_subscription_info);
        tv_subs_info.setText(t3a);

    }

    @Override
    public void onInitSuccess() {
        Log.d(TAG, "IAB, onInitSuccess");

        // Asks the helper for its subscription details only after it reports a successful setup.
        getItemSkuSubs = iabHelper.getItemSkuSubs();

        // Both subscription rows read entries 0 and 1, so fewer than two entries closes the screen
        // instead of reaching setValuesSKUsubs. Only entry 0's free trial period is checked for being
        // non-empty.
        if (getItemSkuSubs != null && getItemSkuSubs.size() >= 2 && getItemSkuSubs.get(0).getFreeTrialPeriod().length() > 0) {
            setValuesSKUsubs(getItemSkuSubs);
        } else {
            // Setup worked but the product data can't fill both rows, so the user gets the failure
            // toast and the screen closes.
            new ToastHelper(context).showtoast("In App Billing setup failed!\n\nYou have an internet connection?\nYou have Google Play Store installed?\nAre you logged into your Google Account?\n\nPlease try again!", Toast.LENGTH_LONG);
            exitActivity();
        }
    }

    @Override
    public void onInitError() {
        // Same toast and exit as the failed-data case above.
        new ToastHelper(context).showtoast("In App Billing setup failed!\n\nYou have an internet connection?\nYou have Google Play Store installed?\nAre you logged into your Google Account?\n\nPlease try again!", Toast.LENGTH_LONG);
        exitActivity();
    }

    @Override
    public void onAcknowledgePurchaseResponse(int billingResult) {
        Log.d(TAG, "IAB, onAcknowledgePurchaseResponse() billingResult: " + billingResult);

        // Copied into a final local so the delayed Runnable in the default branch can read it.
        final int billingResultFinal = billingResult;

        switch (billingResult) {
            case BillingClient.BillingResponseCode.OK:
                Log.d(TAG, "IAB, onAcknowledgePurchaseResponse(): BillingClient.BillingResponseCode.OK");
                // The billing flag is stored at once, before any delayed step, so it is set even
                // if the screen goes away first.
                db.setDBValue(mApp.get_FLAG_INAPPBILLING(), 1);
                // Posting to the main looper runs the toast and exit on the UI thread, whichever
                // thread delivers this callback. The toast appears after 100 ms and the screen
                // closes after 2000 ms, leaving time to read it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(context).showtoast(getString(R.string.purchase_successful), Toast.LENGTH_LONG);
                    }
                }, 100);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitActivity();
                    }
                }, 2000);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // A cancel by the user stays silent and leaves the screen open so another offer
                // can be chosen.
                break;
            default:

                // Any other code shows a short toast with its text from getErrorCode, and the
                // screen stays open.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(context).showtoast(getErrorCode(billingResultFinal), Toast.LENGTH_SHORT);
                    }
                }, 100);

        }

    }

    /**
     * Maps a billing response code to uppercase text, with underscores shown as spaces. For
     * example, ITEM_ALREADY_OWNED gives "ITEM ALREADY OWNED". A code not listed falls to default
     * and gives "ERROR", the same as the ERROR code.
     */
    private String getErrorCode(int billingResult) {
        String errorCode;
        switch (billingResult) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                errorCode = "SERVICE TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorCode = "FEATURE NOT SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorCode = "SERVICE DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorCode = "USER CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errorCode = "SERVICE UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errorCode = "BILLING UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errorCode = "ITEM UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errorCode = "DEVELOPER ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                errorCode = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errorCode = "ITEM ALREADY OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errorCode = "ITEM NOT OWNED";
                break;
            default:
                errorCode = "ERROR";
                break;
        }
        return errorCode;
    }

}
