/*
 * Shows equipment records as list rows. Each row gets a name, a date, an activity count, current
 * and maximum mileage with a km or mi unit, an icon decoded from a Base64 string, an active
 * checkbox and a seek bar showing used mileage against the maximum. The constructor takes a
 * snapshot of the records, and getView fills recycled rows from that snapshot by position.
 */
package com.milenor.runmaster.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.milenor.runmaster.R;
import com.milenor.runmaster.equipment.EquipmentObject;

import java.util.ArrayList;

@SuppressWarnings("UnusedDeclaration")
public class CustomAdapter3 extends ArrayAdapter<EquipmentObject> {

    /**
     * getView reads rows from this copy rather than from the list ArrayAdapter counts, so both
     * must keep the same entries in the same order.
     */
    private final ArrayList<EquipmentObject> arraylist = new ArrayList<>();
    private final String unit;

    public CustomAdapter3(Context context, ArrayList<EquipmentObject> equipments, boolean metric) {
        super(context, R.layout.list_item_equipment, equipments);
        arraylist.addAll(equipments);
        // The unit is appended directly after each number, with no space.
        unit = metric ? "km" : "mi";
    }

    /**
     * Caches the child views of one row so that a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        AppCompatTextView tv_name;
        AppCompatTextView tv_date;
        AppCompatTextView tv_activities;
        AppCompatTextView tv_distance;
        AppCompatCheckBox cb_check;
        AppCompatImageView iv_icon;
        AppCompatSeekBar sb_mileage;
    }

    private Bitmap getBitmap_from_base64String(String s) {
        // Flag 0 is Base64.DEFAULT. If the bytes cannot be decoded as an image, BitmapFactory
        // returns null and the row shows no icon.
        byte[] decodeByte = Base64.decode(s, 0);
        return BitmapFactory.decodeByteArray(decodeByte,0, decodeByte.length);
    }

    @NonNull
    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // A recycled view without a holder tag is inflated again rather than cast.
        if (view == null || view.getTag() == null) {
            viewHolder = new ViewHolder();
            LayoutInflater viewInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = viewInflater.inflate(R.layout.list_item_equipment, parent, false);
            viewHolder.tv_name = view.findViewById(R.id.tv_name);
            viewHolder.tv_date = view.findViewById(R.id.tv_date);
            viewHolder.tv_activities = view.findViewById(R.id.tv_activities);
            viewHolder.tv_distance = view.findViewById(R.id.tv_distance);
            viewHolder.iv_icon = view.findViewById(R.id.list_image);
            viewHolder.cb_check = view.findViewById(R.id.cb_check);
            viewHolder.sb_mileage = view.findViewById(R.id.sb_mileage);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv_name.setText(getContext().getText(R.string.equipment_type_short) + " " + arraylist.get(position).get_equipment_name());
        viewHolder.tv_date.setText(getContext().getText(R.string.equipment_date_short) + " " + arraylist.get(position).get_equipment_date());
        viewHolder.tv_activities.setText(getContext().getText(R.string.equipment_activities) + " " + arraylist.get(position).get_equipment_activities());
        // For example, current 120, maximum 800 and metric give the mileage label followed by
        // "120km / 800km".
        viewHolder.tv_distance.setText(getContext().getText(R.string.equipment_mileage) + " " + arraylist.get(position).get_equipment_distance_current() + unit + " / " + arraylist.get(position).get_equipment_distance_max() + unit);
        viewHolder.iv_icon.setImageBitmap(getBitmap_from_base64String(arraylist.get(position).get_equipment_icon()));
        // Only the value 1 counts as active, and any other value leaves the box unchecked.
        viewHolder.cb_check.setChecked(arraylist.get(position).get_equipment_isactive() == 1);
        // The maximum is set before the progress, so the progress is checked against this row's
        // maximum and not the one left by a recycled row.
        viewHolder.sb_mileage.setMax(arraylist.get(position).get_equipment_distance_max());
        viewHolder.sb_mileage.setProgress(arraylist.get(position).get_equipment_distance_current());
        return view;
    }
}
