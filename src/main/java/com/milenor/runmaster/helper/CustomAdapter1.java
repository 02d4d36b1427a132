/*
 * Lists per-split pace values, one row per value. Each row shows the distance reached at the end
 * of the split, the pace as a time, and a bar scaled to the slowest pace. The constructor copies
 * the values and records their minimum and maximum. getView uses these to set the bar range and to
 * mark the fastest row with a rabbit and the slowest with a turtle.
 */
package com.milenor.runmaster.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.milenor.runmaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CustomAdapter1 extends ArrayAdapter<Long> {

    private final ArrayList<Long> arraylist_Pace = new ArrayList<>();
    private final float pace_unit;
    private final double rest_dist;
    private final long max_value;
    private final long min_value;

    private final Context context;

    public CustomAdapter1(Context context, final ArrayList<Long> objects, float pace_unit,
                          double rest_dist) {
        super(context, R.layout.list_item_history_activity, objects);
        this.context = context;
        arraylist_Pace.addAll(objects);
        this.pace_unit = pace_unit;
        this.rest_dist = rest_dist;
        // Collections.min and max throw on an empty list, so objects must hold at least one value.
        min_value = Collections.min(arraylist_Pace);
        max_value = Collections.max(arraylist_Pace);
    }

    private String getTimeFormat(int totalSecs) {
        int hours = totalSecs / 3600;
        int minutes = (totalSecs % 3600) / 60;
        int seconds = totalSecs % 60;
        if (totalSecs > 3599) {
            return String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds);

        } else {

            return String.format(Locale.US,"%02d:%02d", minutes, seconds);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (position >= arraylist_Pace.size()) return null;

        final ViewHolder viewHolder;

        if ((convertView == null) || (convertView.getTag() == null)) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_history_activity, parent, false);
            viewHolder.tv_distance = convertView.findViewById(R.id.tv_count);
            viewHolder.tv_pace = convertView.findViewById(R.id.tv_pace);
            viewHolder.iv_speed_icon = convertView.findViewById(R.id.iv_speed_icon);
            viewHolder.progressBar = convertView.findViewById(R.id.progressBar3);

            // Set only at inflation; every row shares the same maximum, so reused rows stay
            // correct.
            viewHolder.progressBar.setMax((int) max_value);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        // With a single value, the bar's progress is never set.
        if (arraylist_Pace.size() > 1) {
            viewHolder.progressBar.setProgress((int) arraylist_Pace.get(position).longValue());
        }

        // The last row adds the remainder in metres to the full splits before it. With pace_unit 1
        // and rest_dist 350, position 4 shows 4.35, while earlier rows show 1.00, 2.00 and so on.
        if ((position + 1) == arraylist_Pace.size()) {

            viewHolder.tv_distance.setText(String.format(Locale.US,"%.2f", pace_unit * position + (rest_dist / 1000)));

        } else {
            viewHolder.tv_distance.setText(String.format(Locale.US,"%.2f", pace_unit * (position + 1)));

        }

        // Pace is in milliseconds: 330000 gives 330 s, shown as 05:30. Values of 3600 s or more
        // switch to hh:mm:ss.
        viewHolder.tv_pace.setText(getTimeFormat((int) (arraylist_Pace.get(position) / 1000)));
        // Clears any icon left from a recycled row before the checks below. If all values are
        // equal, the rabbit check runs last and its icon wins.
        viewHolder.iv_speed_icon.setImageResource(0);

        //ic_turtle
        if (arraylist_Pace.size() >1 && (arraylist_Pace.get(position) == max_value)) {

            viewHolder.iv_speed_icon.setImageResource(R.drawable.ic_turtle);
        }
        //ic_rabbit
        if ((arraylist_Pace.size() >1) && (arraylist_Pace.get(position) == min_value)) {

            viewHolder.iv_speed_icon.setImageResource(R.drawable.ic_rabbit);
        }

        return convertView;

    }

    public static class ViewHolder {

        public AppCompatTextView tv_distance;
        public AppCompatTextView tv_pace;
        public AppCompatImageView iv_speed_icon;
        public ProgressBar progressBar;

        private ViewHolder() {}

    }

}
