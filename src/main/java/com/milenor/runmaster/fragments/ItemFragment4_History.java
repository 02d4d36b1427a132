package com.milenor.runmaster.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.activities.HistoryActivity;
import com.milenor.runmaster.db.DatabaseHandlerLocation;
import com.milenor.runmaster.helper.CustomAdapter;
import com.milenor.runmaster.locationobject.LocationObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * History page of MainActivity's pager: the saved workouts of the location database, newest
 * first, in helper/CustomAdapter's rows (month headers, map thumbnails). A tap opens
 * HistoryActivity with the workout's id (its tag, the end time) as the long extra
 * "locationobject". When LocationManagerService announces a save (".valueschanged"), the page
 * asks App for new all-time values (which raises the statistics pages' flags) and reloads; flag 1
 * is this page's, so a save it missed while stopped reloads it on resume.
 */
public class ItemFragment4_History extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private App mApp;
    private ListView listView;
    private View emptyView;
    private final ArrayList<Long> ids = new ArrayList<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".valueschanged")) {
                mApp.newAlltimeValues();
                // without a view (page detached) the raised flag reloads it when it comes back
                if (listView != null) load();
            }
        }
    };

    /** The receiver lives as long as the fragment, also while the pager has detached its view. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = App.getInstance();
        ContextCompat.registerReceiver(requireContext(), receiver,
                new IntentFilter(mApp.get_BROADCAST_FROM_LOC_SERVICE()), ContextCompat.RECEIVER_NOT_EXPORTED);
        registered = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_4, container, false);
        listView = view.findViewById(R.id.list_history);
        emptyView = view.findViewById(R.id.tv_history_empty);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            if (position < ids.size()) {
                startActivity(new Intent(requireContext(), HistoryActivity.class)
                        .putExtra("locationobject", ids.get(position)));
            }
        });
        load();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp.isAlltimeValuesChanged1()) {
            load();
        }
    }

    /** Reads and parses the workouts on a worker thread, then fills the list on the main thread. */
    private void load() {
        mApp.resetAlltimeValuesChanged1();
        final DatabaseHandlerLocation db = mApp.getdblocation();
        executor.execute(() -> {
            final ArrayList<LocationObject> objects = new ArrayList<>();
            final ArrayList<Long> tags = new ArrayList<>();
            Gson gson = new Gson();
            List<String> all = db.getAllData();
            // getAllData is ordered by tag (end time) ascending: walk it backwards for newest first
            for (int i = all.size() - 1; i >= 0; i--) {
                try {
                    long tag = Long.parseLong(all.get(i));
                    LocationObject object = gson.fromJson(db.getData(tag), LocationObject.class);
                    if (object != null) {
                        objects.add(object);
                        tags.add(tag);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            handler.post(() -> show(objects, tags));
        });
    }

    private void show(ArrayList<LocationObject> objects, ArrayList<Long> tags) {
        if (listView == null || getContext() == null) return;
        ids.clear();
        ids.addAll(tags);
        boolean iskmh = mApp.getdbdata().getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1;
        listView.setAdapter(new CustomAdapter(requireContext(), objects, iskmh, listView));
        emptyView.setVisibility(objects.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (registered) {
            requireContext().unregisterReceiver(receiver);
            registered = false;
        }
        executor.shutdown();
        super.onDestroy();
    }
}
