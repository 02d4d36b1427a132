package com.milenor.runmaster.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.chart.BarCardOne;
import com.milenor.runmaster.helper.AlltimeValues;

/**
 * Statistics page of MainActivity's pager: hosts chart/BarCardOne (week/month bars of the saved
 * workouts, the comparison with the previous period and the all-time totals). After a save,
 * App.newAlltimeValues raises isAlltimeValuesChanged2 (this page's flag); on its next resume the
 * page builds the card again from the new values and lowers the flag.
 */
public class ItemFragment2_Statistics extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private App mApp;
    private FrameLayout frame;
    private BarCardOne barCardOne;

    private final Runnable loadAction = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = App.getInstance();
        View view = inflater.inflate(R.layout.fragment_item_2, container, false);
        frame = view.findViewById(R.id.fragment_item_2_frame);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (barCardOne == null || mApp.isAlltimeValuesChanged2()) {
            load();
        }
    }

    /**
     * The values are rebuilt on a worker thread (AlltimeValues.newValues); the card is built once
     * that has finished.
     */
    private void load() {
        handler.removeCallbacks(loadAction);
        if (frame == null || getActivity() == null) return;
        AlltimeValues values = mApp.getAlltimeValues();
        if (values.isTaskisrunning() || values.getLocationobjectlist7() == null) {
            handler.postDelayed(loadAction, 100);
            return;
        }
        mApp.resetAlltimeValuesChanged2();
        frame.removeAllViews();
        LinearLayoutCompat card = (LinearLayoutCompat) getLayoutInflater().inflate(R.layout.fragment_item_2_card, frame, false);
        frame.addView(card);
        barCardOne = new BarCardOne(card, requireActivity());
        barCardOne.init(true, false);
    }

    public BarCardOne getBarCardOne() {
        return barCardOne;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(loadAction);
        barCardOne = null;
        frame = null;
        super.onDestroyView();
    }
}
