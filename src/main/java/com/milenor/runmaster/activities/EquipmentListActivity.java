/*
 * Lists the stored equipment entries and lets the user mark one as active, delete or edit entries,
 * or add new ones. Each onResume reads every id from the equipment database, parses the JSON
 * stored under it into an EquipmentObject, and hands the list to a CustomAdapter3 together with
 * the speed-unit flag from the data database. Tapping a row rewrites the active flag of every
 * entry, and a long press opens a delete/edit dialog that works on the same list instance the
 * listeners captured. The add button's touch listener leads to startEqupmentEditActivity, which
 * applies the premium flag and a limit of ten entries.
 */
package com.milenor.runmaster.activities;

import androidx.core.view.MenuProvider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerEquipment;
import com.milenor.runmaster.equipment.EquipmentObject;
import com.milenor.runmaster.helper.CustomAdapter3;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.helper.TransitionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EquipmentListActivity extends AppCompatActivity {
    private static final String TAG = "EquipmentListActivity";

    /**
     * Equipment entries stored as JSON strings keyed by a long id; db1 is only read here for the
     * kmh and billing flags.
     */
    private DatabaseHandlerEquipment db;
    private DatabaseHandlerData db1;
    /**
     * Rebuilt on each load and again after a delete; it stays null when the loaded list is empty.
     */
    private CustomAdapter3 adapter;
    private ListView lv;
    private LinearLayoutCompat iv_bg;
    private AppCompatImageView iv_add;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("FinishActivity", "onCreate");

        setContentView(R.layout.activity_equipment_list);
        // createMenu inflates this menu only if the id is greater than zero.
        int menuId = R.menu.equipment;

        createMenu(menuId);

        context = this;

        String title = getResources().getString(R.string.title_22);
        SpannableString s = new SpannableString(title);
        // Scales the whole title to 80% of the normal action bar text size.
        s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // requireNonNull throws if the theme supplies no action bar, so the following unchecked
        // call is reached only when one exists.
        Objects.requireNonNull(getSupportActionBar()).setTitle(s);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both database handlers are shared through the App instance and must be set before
        // onResume calls loadData.
        App global = (App) getApplication();
        db = global.getdbequipment();
        db1 = global.getdbdata();

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back key-down is consumed, and it closes through exitActivity so the closing
        // transition is applied; every other key returns false.
        int action = event.getAction();
        int keyCodeEvent = event.getKeyCode();
        if (keyCodeEvent == KeyEvent.KEYCODE_BACK) {
            if (action == KeyEvent.ACTION_DOWN) {
                exitActivity();
                return true;
            }
        }
        return false;
    }

    private void exitActivity(){
        // finish() comes first so the transition override applies to this closing activity. API 34
        // and later use the helper's close transition, and older versions use a fade.
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TransitionHelper.applyCloseTransition(this);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means changes made in EquipmentEditItemActivity show up when
        // the user returns.
        loadData();
    }

    private void loadData() {
        ArrayList<EquipmentObject> objectlist = new ArrayList<>();

        // Ids come back as strings and go through Long.parseLong, so a non-numeric entry would
        // throw NumberFormatException and abort the load.
        List<String> allEntries = db.getAllData();
        // loop to get entries
        for (int i = 0; i < allEntries.size(); i++) {

            long id = Long.parseLong(allEntries.get(i));
            // gets the equipment object from the database
            String oString = db.getData(id);
            // Each stored JSON string becomes one EquipmentObject, added in the order the ids were
            // returned.
            Gson gson = new Gson();
            EquipmentObject eObject = gson.fromJson(oString, EquipmentObject.class);
            objectlist.add(eObject);
        }
        createListView(objectlist);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(){
        // The list starts invisible and only becomes visible once an adapter is attached in
        // createListViewAdapter.
        lv = findViewById(R.id.list_view);

        //Hide:
        lv.setVisibility(View.INVISIBLE);

        // Placeholder background that is shown only when there are no entries.
        iv_bg = findViewById(R.id.imageView10);
        iv_add = findViewById(R.id.add);
        // The add button is driven by touch events instead of a click listener; see
        // MyTouchListener.
        iv_add.setOnTouchListener(new MyTouchListener());
    }

    private void createListView(ArrayList<EquipmentObject> objectlist) {

        adapter = null;
        // A missing flag defaults to 1, so km/h mode is on unless the setting was stored as
        // something other than 1.
        boolean modeKmh = db1.getDBValue("flag_app_kmh", 1) == 1;

        // An empty list leaves adapter null, which selects the placeholder branch below.
        if (objectlist.size()>0) {
            adapter = new CustomAdapter3(context, objectlist, modeKmh);
        }

        if (adapter!=null) {
            createListViewAdapter(adapter, objectlist);
            iv_bg.setVisibility(View.GONE);
        } else {
            iv_bg.setVisibility(View.VISIBLE);
        }
    }

    private void createListViewAdapter(CustomAdapter3 adapter, final ArrayList<EquipmentObject> objectlist){

        lv.setAdapter(adapter);

        // Lets the list take focus before its row views, so row taps reach the item listeners.
        lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        lv.setLongClickable(true);
        lv.setHapticFeedbackEnabled(true);

        // Both listeners capture objectlist, so the delete handler's removals and the toggle's
        // changes act on the same list the adapter shows.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                deleteEditDialog(pos, objectlist);
                return true;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                toggleActiveStatus(i, objectlist);
            }
        });

        //Show: Animation..
        lv.setVisibility(View.VISIBLE);
        // The list may still be fading in from its first display; the animation brings its alpha
        // to full.
        lv.animate().alpha(1.0f).setDuration(100).start();
    }

    /**
     * Leaves at most one entry active. Example with three entries where entry 1 is inactive:
     * entries 0 and 2 are set to 0 and saved, entry 1 becomes 1 and a toast shows its name.
     * Tapping entry 1 again sets it back to 0, so no entry is active.
     */
    private void toggleActiveStatus(int pos, final ArrayList<EquipmentObject> objectlist) {
        EquipmentObject eObject;
        String obString;

        //1. Alle anderen Objekte holen und abspeichern mit active=0
        for (int i = 0; i < objectlist.size(); i++) {
            eObject = objectlist.get(i);
            // Every other entry is written back, even one that was already inactive.
            if (!(pos == i)) {
                eObject.set_equipment_isactive(0);
                // gson object generated (database as json)
                Gson gson = new Gson();
                obString = gson.toJson(eObject);
                db.addData(eObject.get_equipment_id(), obString);
            }
        }

        //2. Neuen Status speichern
        eObject = objectlist.get(pos);
        if (eObject.get_equipment_isactive()==0){
            eObject.set_equipment_isactive(1);

            // The name is appended after a colon and line break only when it is not empty.
            new ToastHelper(context).showtoast(getText(R.string.equipment_info_toast1)
                    + (eObject.get_equipment_name().length() > 0 ? ":\n" + eObject.get_equipment_name() : ""), Toast.LENGTH_SHORT);

        } else {
            eObject.set_equipment_isactive(0);

            new ToastHelper(context).showtoast(getText(R.string.equipment_info_toast2)
                    + (eObject.get_equipment_name().length() > 0 ? ":\n" + eObject.get_equipment_name() : ""), Toast.LENGTH_SHORT);
        }

        // Refreshes the rows first, then persists the tapped entry under its id.
        adapter.notifyDataSetChanged();
        Gson gson = new Gson();
        obString = gson.toJson(eObject);
        db.addData(eObject.get_equipment_id(), obString);
    }

    /**
     * Positive deletes, negative opens the editor, and neutral only dismisses. pos must still be a
     * valid index into objectlist when a button is pressed.
     */
    private void deleteEditDialog(final int pos, final ArrayList<EquipmentObject> objectlist) {

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(context).create();

        alertDialog.setMessage(getString(R.string.dialog_delete_edit_entry));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // gets the equipment id
                long _timeStamp = objectlist.get(pos).get_equipment_id();

                // delete entry from database
                db.deleteData(_timeStamp);

                boolean modeKmh = db1.getDBValue("flag_app_kmh", 1) == 1;

                // remove from list
                objectlist.remove(pos);

                adapter = new CustomAdapter3(context, objectlist, modeKmh);
                adapter.notifyDataSetChanged();
                lv.setAdapter(adapter);
                // With the last item gone the placeholder background shows again.
                if (objectlist.isEmpty()) {
                    iv_bg.setVisibility(View.VISIBLE);
                }

                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_edit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the id is passed; the editor receives it under the extra key
                // "equipmentopject".
                long timeStamp = objectlist.get(pos).get_equipment_id();

                Intent intent = new Intent(context, EquipmentEditItemActivity.class);
                intent.putExtra("equipmentopject", timeStamp);
                startActivityIntent(intent);

                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }


    /**
     * Dims the add button while it is pressed and restores it on release or cancel. Release also
     * starts the add flow. Returning true consumes every event, so the view gets no click
     * callbacks.
     */
    private class MyTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (view.getId() == R.id.add) {
                    iv_add.setAlpha(0.5f);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (view.getId() == R.id.add) {
                    iv_add.setAlpha(1.0f);
                    startEqupmentEditActivity();
                }
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                iv_add.setAlpha(1.0f);
            }
            return true;
        }
    }

    /**
     * An empty list always opens the editor. With entries, billing flag 0 shows the premium dialog
     * instead. With the flag set, up to nine entries allow another one. At ten or more a long
     * toast is shown, for example with ten rows and premium.
     */
    private void startEqupmentEditActivity(){
        if (lv.getCount() > 0) {
            int infoflag = db1.getDBValue("flag_inappbilling", 0);
            if (infoflag == 0) {
                premiumDialog();
            } else if (lv.getCount() < 10) {
                startActivity(EquipmentEditItemActivity.class);
            } else {
                new ToastHelper(context).showtoast(getText(R.string.equipment_info_toast).toString(), Toast.LENGTH_LONG);
            }
        } else {
            startActivity(EquipmentEditItemActivity.class);
        }
    }

    private void premiumDialog() {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(context).create();
        alertDialog.setMessage(getString(R.string.dialog_premium_equipment));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "\u2605 Premium \u2605", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivityIntent(new Intent().setClass(context, PremiumActivity.class));
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        //noinspection ConstantConditions
        alertDialog.show();
    }

    /**
     * Registers a menu provider whose only handled item is the home/up button, which closes like
     * the back key.
     */
    private void createMenu(final int menuId) {
        addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                if (menuId > 0){
                    menuInflater.inflate(menuId, menu);
                }
            }
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();

                if (id == android.R.id.home) {
                    exitActivity();
                    return true;
                } else {
                    return false;
                }
            }
            @Override
            public void onMenuClosed(@NonNull Menu menu) {}
            @Override
            public void onPrepareMenu(@NonNull Menu menu) {}
        });
    }

    /**
     * Overload taking a class instead of an Intent. It starts the activity and then applies the
     * open transition for the running API level.
     */
    private void startActivity(Class<?> activity) {
        startActivity(new Intent().setClass(context , activity));
        // API 34 and later use the helper's open transition, and older versions fall back to a fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TransitionHelper.applyOpenTransition(EquipmentListActivity.this);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Same as the class overload but sends a prepared intent so extras can be passed.
     */
    private void startActivityIntent(Intent intent) {
        startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TransitionHelper.applyOpenTransition(EquipmentListActivity.this);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
