package com.milenor.runmaster.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.fragments.ItemFragment1_Music;
import com.milenor.runmaster.fragments.ItemFragment2_Statistics;
import com.milenor.runmaster.fragments.ItemFragment3_Activity;
import com.milenor.runmaster.fragments.ItemFragment4_History;
import com.milenor.runmaster.fragments.ItemFragment6_Trend;
import com.milenor.runmaster.helper.CustomViewPager;
import com.milenor.runmaster.helper.PermissionHelper;
import com.milenor.runmaster.service.MusicPlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: a pager of the page fragments. It goes back to StartActivity while the start
 * permissions are missing, locks paging during a workout (".setnavbar") and shows the location
 * settings resolution that the location service asks for (".resolution").
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /** Index of the workout page (ItemFragment3_Activity) in pages(). */
    static final int WORKOUT_PAGE = 2;

    private App mApp;
    private CustomViewPager viewPager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String navbar = mApp.get_PACKAGE_NAME() + ".setnavbar";
            String resolution = mApp.get_PACKAGE_NAME() + ".resolution";
            if (intent.hasExtra(navbar)) {
                viewPager.setPagingEnabled(intent.getIntExtra(navbar, 0) == 0);
            }
            if (intent.hasExtra(resolution)) {
                PendingIntent pendingIntent = intent.getParcelableExtra(resolution);
                try {
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            mApp.get_RC_RESOLUTION_LOCATION(), null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "resolution", e);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = App.getInstance();

        if (!new PermissionHelper().hasPermissionsForStart(this)) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.viewpager);
        List<Fragment> pages = pages();
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), pages));
        // Every page stays created: each listens to the services' broadcasts during a workout.
        viewPager.setOffscreenPageLimit(pages.size());
        // The app opens on the workout page.
        viewPager.setCurrentItem(WORKOUT_PAGE, false);

        IntentFilter filter = new IntentFilter(mApp.get_BROADCAST_FROM_FRAGMENT());
        filter.addAction(mApp.get_BROADCAST_FROM_LOC_SERVICE());
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // the service chain: MusicPlayerService starts BluetoothService, which starts
        // LocationManagerService
        ContextCompat.startForegroundService(this, new Intent(this, MusicPlayerService.class));
    }

    private List<Fragment> pages() {
        List<Fragment> pages = new ArrayList<>();
        pages.add(new ItemFragment1_Music());
        pages.add(new ItemFragment2_Statistics());
        pages.add(new ItemFragment3_Activity());
        pages.add(new ItemFragment4_History());
        pages.add(new ItemFragment6_Trend());
        return pages;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep-screen-on follows the app setting (default on), as on the other screens.
        if (mApp.getdbdata().getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        if (viewPager != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == mApp.get_RC_RESOLUTION_LOCATION()) {
            Intent intent = new Intent(mApp.get_BROADCAST_FROM_ACTIVITY());
            intent.putExtra(mApp.get_PACKAGE_NAME() + ".status", "resolutionlocation");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    private static class PagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> pages;

        PagerAdapter(FragmentManager fm, List<Fragment> pages) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
