/*
 * Shows time spread across heart-rate zones. Rows 0 to 4 are zones 1 to 5 and row 5 is "no zone",
 * each with a label, a zone colour, a progress drawable, and a bar and percentage measured against
 * max_size. Values are copied in the constructor. getView binds only the first six positions and
 * leaves any later row's views unchanged.
 */
package com.milenor.runmaster.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.milenor.runmaster.R;

import java.util.ArrayList;

public class CustomAdapter2 extends ArrayAdapter<Integer> {

    private final ArrayList<Integer> arraylist_hr = new ArrayList<>();
    private final int max_size;
    private final Context context;


    /**
     * max_size is both the bar maximum and the denominator of each row's percentage.
     */
    public CustomAdapter2(Context context, final ArrayList<Integer> objects, int max_size) {
        super(context, R.layout.list_item_history_hr, objects);
        this.context = context;
        arraylist_hr.addAll(objects);
        this.max_size = max_size;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        if ((convertView == null) || (convertView.getTag() == null)) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_history_hr, parent, false);
            viewHolder.layout_tv_zone = convertView.findViewById(R.id.layout_tv_zone);
            viewHolder.tv_zone = convertView.findViewById(R.id.tv_zone);
            viewHolder.tv_percantage = convertView.findViewById(R.id.tv_percantage);
            viewHolder.progressBar = convertView.findViewById(R.id.progressBar4);
            // Set once at inflation; every row shares the same maximum.
            viewHolder.progressBar.setMax(max_size);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        if (position < 6) {
            viewHolder.progressBar.setProgress(arraylist_hr.get(position));
            // Float division keeps the fraction before rounding, so 45 of 120 is 37.5, shown as
            // 38%.
            int percent = Math.round((arraylist_hr.get(position) * 100.0F / max_size));
            viewHolder.tv_percantage.setText(percent + "%");



            // Each position sets its own label, colour and drawable, so a recycled row is fully
            // repainted with the zone of its new position.
            if (position == 0) {
                viewHolder.tv_zone.setText(context.getString(R.string.zone_1) + ":");
                viewHolder.layout_tv_zone.setBackgroundColor(context.getColor(R.color.Zone_1));
                viewHolder.progressBar.setProgressDrawable(context.getDrawable(R.drawable.progressbar_zone1));

            }

            if (position == 1) {
                viewHolder.tv_zone.setText(context.getString(R.string.zone_2) + ":");
                viewHolder.layout_tv_zone.setBackgroundColor(context.getColor(R.color.Zone_2));
                viewHolder.progressBar.setProgressDrawable(context.getDrawable(R.drawable.progressbar_zone2));
            }

            if (position == 2) {
                viewHolder.tv_zone.setText(context.getString(R.string.zone_3) + ":");
                viewHolder.layout_tv_zone.setBackgroundColor(context.getColor(R.color.Zone_3));
                viewHolder.progressBar.setProgressDrawable(context.getDrawable(R.drawable.progressbar_zone3));
            }

            if (position == 3) {
                viewHolder.tv_zone.setText(context.getString(R.string.zone_4) + ":");
                viewHolder.layout_tv_zone.setBackgroundColor(context.getColor(R.color.Zone_4));
                viewHolder.progressBar.setProgressDrawable(context.getDrawable(R.drawable.progressbar_zone4));
            }

            if (position == 4) {
                viewHolder.tv_zone.setText(context.getString(R.string.zone_5) + ":");
                viewHolder.layout_tv_zone.setBackgroundColor(context.getColor(R.color.Zone_5));
                viewHolder.progressBar.setProgressDrawable(context.getDrawable(R.drawable.progressbar_zone5));
            }

            if (position == 5) {
                viewHolder.tv_zone.setText(context.getString(R.string.nozone) + ":");
                viewHolder.layout_tv_zone.setBackgroundColor(context.getColor(R.color.ZoneNo));
                viewHolder.progressBar.setProgressDrawable(context.getDrawable(R.drawable.progressbar_nozone));
            }

        }

        return convertView;

    }

    /**
     * Caches row views in the tag so they are looked up only at inflation.
     */
    public static class ViewHolder {

        public AppCompatTextView tv_zone;
        public AppCompatTextView tv_percantage;
        public ProgressBar progressBar;
        public View layout_tv_zone;

        private ViewHolder() {}

    }
}
