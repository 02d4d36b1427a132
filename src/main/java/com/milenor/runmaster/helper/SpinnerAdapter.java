/*
 * Supplies a spinner's rows: the open dropdown shows each entry's text beside a drawable, and the
 * closed spinner shows the base ArrayAdapter view, optionally with its text blanked. textArray and
 * imageArray are read by the same position, so entry i pairs text i with image i.
 */
package com.milenor.runmaster.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.milenor.runmaster.R;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> textArray;
    /**
     * Drawable resource ids matched to textArray by index; it needs at least as many entries as
     * textArray, or getCustomView fails when it reads the missing index.
     */
    private final ArrayList<Integer> imageArray;
    private final boolean hidetext;

    public SpinnerAdapter(Context context, int resource, ArrayList<String> textArray, ArrayList<Integer> imageArray, boolean hidetext) {
        super(context, resource, textArray);
        this.context = context;
        this.textArray = textArray;
        this.imageArray = imageArray;
        this.hidetext = hidetext;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // convertView is ignored, so a fresh row is inflated on every call instead of reusing a
        // recycled one.
        View view = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
        AppCompatCheckedTextView text = view.findViewById(R.id.item_text);
        text.setText(this.textArray.get(position));
        AppCompatImageView image = view.findViewById(R.id.item_image);
        image.setImageResource(this.imageArray.get(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed view comes from the layout resource given to the constructor, which must hold
        // an AppCompatTextView with id text1. With hidetext set, only that view's text is cleared.
        View view = super.getView(position, convertView, parent);
        AppCompatTextView text  = view.findViewById(android.R.id.text1);
        if (hidetext) {
            text.setText("");
        }
        return view;
    }
}
