/*
 * Creates a new equipment item or edits a stored one, kept as a Gson-serialized EquipmentObject in
 * the equipment database under its equipment id. onCreate reads the "equipmentopject" long extra:
 * a positive id loads and shows the stored object, anything else builds a fresh object. A single
 * touch-listener class drives every button, dimming a view on ACTION_DOWN and running its action
 * on ACTION_UP. The item's icon is one of six preset images or a camera or gallery photo that is
 * center-cropped square and scaled to 512 pixels, and selectedIconId records which one. saveData
 * encodes the chosen bitmap as a Base64 PNG into the object, then writes the whole object back as
 * JSON.
 */
package com.milenor.runmaster.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerEquipment;
import com.milenor.runmaster.equipment.EquipmentObject;
import com.milenor.runmaster.helper.PermissionHelper;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.helper.TransitionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class EquipmentEditItemActivity extends AppCompatActivity {
    private final String TAG = EquipmentEditItemActivity.class.getSimpleName();
    private Context context;
    private DatabaseHandlerEquipment db;
    /**
     * True only when onCreate built a fresh object; discardDialog then deletes any record stored
     * under that object's id.
     */
    private boolean newobject;
    private EquipmentObject equipmentObject;
    private AppCompatEditText ed_name;
    private AppCompatTextView tv_date, tv_distance_current, tv_distance_max;
    private AppCompatImageView  iv_equipment1, iv_equipment2, iv_equipment3, iv_equipment4,
            iv_equipment5,iv_equipment6, iv_ok, iv_ca, iv_picture;
    private LinearLayoutCompat layout_foto1, layout_foto2;
    /**
     * Absolute path of the temp file handed to the camera; set in takePicture, then read and
     * deleted in the takePictureLauncher callback.
     */
    private String photoPath;
    /**
     * Last captured or imported photo after crop and scaling; saveData encodes it only when
     * selectedIconId is -1, and onDestroy recycles it.
     */
    private Bitmap bitmap;
    /**
     * 0 to 5 picks a preset and -1 picks the custom photo; starting at 0 means a new item saved
     * without touching the presets gets the first preset.
     */
    private int selectedIconId = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_equipment_edit_item);

        // -1 fails the menuId > 0 check, so no menu resource is inflated and the provider only
        // handles the up arrow.
        createMenu(-1);
        context = this;

        SpannableString s = new SpannableString(getResources().getString(R.string.title_22));
        // Shrinks the whole title text to 80% of its normal size.
        s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(s);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        db = ((App) getApplication()).getdbequipment();

        Intent intent = getIntent();
        // A missing extra defaults to -1 and falls into the new-object branch, as does an id of 0.
        long equipment_id = intent.getLongExtra("equipmentopject", -1);
        if (equipment_id > 0) {
            equipmentObject = new Gson().fromJson(db.getData(equipment_id), EquipmentObject.class);
            initViews(equipmentObject);
        } else {
            equipmentObject = new EquipmentObject();
            // The creation time in milliseconds becomes the id, so a saved item always reopens
            // through the id > 0 branch.
            equipmentObject.set_equipment_id(System.currentTimeMillis());
            newobject = true;
            initViews(null);
        }
    }



    /**
     * Registers a menu provider that routes the up arrow to discardDialog and returns true to
     * consume it; every other item returns false and is left to other handlers.
     */
    private void createMenu(final int menuId) {
        final MenuProvider menuProvider = new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == android.R.id.home) {
                    discardDialog();
                    return true;
                }
                return false;
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Only a positive resource id is inflated, which lets callers pass -1 for no menu.
                if (menuId > 0) {
                    menuInflater.inflate(menuId, menu);
                }
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
            }

            @Override
            public void onMenuClosed(@NonNull Menu menu) {
            }
        };
        addMenuProvider(menuProvider);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ");
        // Unregisters both result launchers so their callbacks no longer hold this activity.
        takePictureLauncher.unregister();
        importPictureLauncher.unregister();
        // Releases the photo bitmap once the window no longer draws it. The field is cleared so a
        // recycled bitmap is never used again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses go through the same discard confirmation as the up arrow and the cancel
        // button; other keys are reported as not handled.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            discardDialog();
            return true;
        }
        return false;
    }

    /**
     * Finishes first, then overrides the pending transition.
     */
    private void exitActivity() {
        finish();

        // Android 14 and above use the helper's close transition; older versions use a
        // plain fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TransitionHelper.applyCloseTransition(EquipmentEditItemActivity.this);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }
    }

    /**
     * OK leaves without saving and, for a new item, removes any record under its id; Cancel only
     * dismisses the dialog and the user stays on the screen.
     */
    private void discardDialog() {
        AlertDialog builder = new MaterialAlertDialogBuilder(context).create();
        builder.setMessage(getString(R.string.dialog_equipment));
        builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
            if (newobject) {
                db.deleteData(equipmentObject.get_equipment_id());
            }
            exitActivity();
        });
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    private void initViews(EquipmentObject equipmentObject) {
        Log.d(TAG, "initViews");

        iv_equipment1 = findViewById(R.id.iv_equipment1);
        iv_equipment2 = findViewById(R.id.iv_equipment2);
        iv_equipment3 = findViewById(R.id.iv_equipment3);
        iv_equipment4 = findViewById(R.id.iv_equipment4);
        iv_equipment5 = findViewById(R.id.iv_equipment5);
        iv_equipment6 = findViewById(R.id.iv_equipment6);

        layout_foto1 = findViewById(R.id.layout_share1);
        layout_foto2 = findViewById(R.id.layout_share2);

        // The first preset starts at full alpha to match selectedIconId's initial value of 0.
        iv_equipment1.setAlpha(1.0f);
        iv_equipment2.setAlpha(0.5f);
        iv_equipment3.setAlpha(0.5f);
        iv_equipment4.setAlpha(0.5f);
        iv_equipment5.setAlpha(0.5f);
        iv_equipment6.setAlpha(0.5f);

        // Each view gets its own listener instance; they all share the activity's fields.
        iv_equipment1.setOnTouchListener(new MyTouchListener());
        iv_equipment2.setOnTouchListener(new MyTouchListener());
        iv_equipment3.setOnTouchListener(new MyTouchListener());
        iv_equipment4.setOnTouchListener(new MyTouchListener());
        iv_equipment5.setOnTouchListener(new MyTouchListener());
        iv_equipment6.setOnTouchListener(new MyTouchListener());

        layout_foto1.setOnTouchListener(new MyTouchListener());
        layout_foto2.setOnTouchListener(new MyTouchListener());

        ed_name = findViewById(R.id.ed_name);
        tv_date = findViewById(R.id.ed_date);
        tv_distance_current = findViewById(R.id.ed_distance_current);
        tv_distance_max = findViewById(R.id.ed_distance_max);
        iv_picture = findViewById(R.id.iv_picture);

        iv_ok = findViewById(R.id.ok);
        iv_ca = findViewById(R.id.cancel);
        iv_ok.setOnTouchListener(new MyTouchListener());
        iv_ca.setOnTouchListener(new MyTouchListener());
        tv_date.setOnTouchListener(new MyTouchListener());
        tv_distance_current.setOnTouchListener(new MyTouchListener());
        tv_distance_max.setOnTouchListener(new MyTouchListener());

        if (equipmentObject != null) {
            ed_name.setText(equipmentObject.get_equipment_name());
            tv_date.setText(equipmentObject.get_equipment_date());
            tv_distance_current.setText(String.valueOf(equipmentObject.get_equipment_distance_current()));
            tv_distance_max.setText(String.valueOf(equipmentObject.get_equipment_distance_max()));

            // The stored icon is Base64 text, and selectIcon then applies the stored picture id: 0
            // to 5 replaces the decoded image with that preset, while -1 keeps the decoded photo
            // and dims all presets.
            if (equipmentObject.get_equipment_icon() != null && equipmentObject.get_equipment_icon().length() > 1) {
                // The bitmap field stays null here, so saving a stored photo item without choosing
                // a new picture leaves its icon string unchanged.
                iv_picture.setImageBitmap(getBitmap_from_base64String(equipmentObject.get_equipment_icon()));
                selectIcon(equipmentObject.get_equipment_picture_id());
            }
        }else{
            // A new item defaults to today's date in the locale's short format, 0 current
            // distance, 500 maximum distance, and the first preset icon, which matches
            // selectedIconId = 0.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            Calendar current_calendar = Calendar.getInstance();
            current_calendar.getTimeInMillis();
            String date = dateFormat.format(current_calendar.getTimeInMillis());
            tv_date.setText(date);
            tv_distance_current.setText("0");
            tv_distance_max.setText("500");
            iv_picture.setImageBitmap(getPresetBitmap(0));
        }
    }

    /**
     * Returns true for every event so each view receives the whole gesture; the action for a view
     * runs on ACTION_UP, which reaches the view that got ACTION_DOWN.
     */
    public class MyTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Loaded on every event but only started for preset icons on ACTION_UP.
            Animation anim_zoom = AnimationUtils.loadAnimation(context, R.anim.zoom_in_out);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int v = view.getId();
                if (v == R.id.layout_share1) {
                    layout_foto1.setAlpha(0.5f);
                } else if (v == R.id.layout_share2) {
                    layout_foto2.setAlpha(0.5f);
                } else if (v == R.id.cancel) {
                    iv_ca.setAlpha(0.5f);
                } else if (v == R.id.ok) {
                    iv_ok.setAlpha(0.5f);
                } else if (v == R.id.ed_date) {
                    tv_date.setAlpha(0.5f);
                } else if (v == R.id.ed_distance_current) {
                    tv_distance_current.setAlpha(0.5f);
                } else if (v == R.id.ed_distance_max) {
                    tv_distance_max.setAlpha(0.5f);
                } else if (v == R.id.iv_equipment1) {
                    // Presets dim further than other views. selectIcon then sets
                    // their final alpha on ACTION_UP.
                    iv_equipment1.setAlpha(0.2f);
                } else if (v == R.id.iv_equipment2) {
                    iv_equipment2.setAlpha(0.2f);
                } else if (v == R.id.iv_equipment3) {
                    iv_equipment3.setAlpha(0.2f);
                } else if (v == R.id.iv_equipment4) {
                    iv_equipment4.setAlpha(0.2f);
                } else if (v == R.id.iv_equipment5) {
                    iv_equipment5.setAlpha(0.2f);
                } else if (v == R.id.iv_equipment6) {
                    iv_equipment6.setAlpha(0.2f);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int i = view.getId();
                if (i == R.id.layout_share1) {
                    layout_foto1.setAlpha(1.0f);
                    takePicture();
                } else if (i == R.id.layout_share2) {
                    layout_foto2.setAlpha(1.0f);
                    importPicture();
                } else if (i == R.id.cancel) {
                    iv_ca.setAlpha(1.0f);
                    discardDialog();
                } else if (i == R.id.ok) {
                    iv_ok.setAlpha(1.0f);
                    saveData();
                } else if (i == R.id.ed_date) {
                    tv_date.setAlpha(1.0f);
                    openDatepickerDialog();
                } else if (i == R.id.ed_distance_current) {
                    tv_distance_current.setAlpha(1.0f);
                    // The text was set by this class from integers, either the defaults or a
                    // picker value, so it parses back to an int.
                    openNumberpickerDialog(Integer.parseInt(tv_distance_current.getText().toString()), tv_distance_current);
                } else if (i == R.id.ed_distance_max) {
                    tv_distance_max.setAlpha(1.0f);
                    openNumberpickerDialog(Integer.parseInt(tv_distance_max.getText().toString()), tv_distance_max);

                } else if (i == R.id.iv_equipment1
                        || i == R.id.iv_equipment2
                        || i == R.id.iv_equipment3
                        || i == R.id.iv_equipment4
                        || i == R.id.iv_equipment5
                        || i == R.id.iv_equipment6) {
                    // Plays the zoom animation on the tapped preset before selectIcon marks it.
                    view.startAnimation(anim_zoom);

                    if (i == R.id.iv_equipment1) {
                        selectIcon(0);
                    } else if (i == R.id.iv_equipment2) {
                        selectIcon(1);
                    } else if (i == R.id.iv_equipment3) {
                        selectIcon(2);
                    } else if (i == R.id.iv_equipment4) {
                        selectIcon(3);
                    } else if (i == R.id.iv_equipment5) {
                        selectIcon(4);
                    } else if (i == R.id.iv_equipment6) {
                        selectIcon(5);
                    }
                }
            }
            // A cancelled gesture restores every view to full alpha, presets included, so all six
            // presets look selected until the next selectIcon call.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                iv_ok.setAlpha(1.0f);
                iv_ca.setAlpha(1.0f);
                tv_date.setAlpha(1.0f);
                tv_distance_current.setAlpha(1.0f);
                tv_distance_max.setAlpha(1.0f);
                layout_foto1.setAlpha(1.0f);
                layout_foto2.setAlpha(1.0f);
                iv_equipment1.setAlpha(1.0f);
                iv_equipment2.setAlpha(1.0f);
                iv_equipment3.setAlpha(1.0f);
                iv_equipment4.setAlpha(1.0f);
                iv_equipment5.setAlpha(1.0f);
                iv_equipment6.setAlpha(1.0f);
            }
            return true;
        }
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality value of 100 has no effect;
     * Base64.DEFAULT output contains line breaks, which Base64.decode accepts.
     */
    private String getBase64String_from_Bitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bb = bos.toByteArray();
        String result = Base64.encodeToString(bb, Base64.DEFAULT);
        try {
            bos.close();
        } catch (IOException e) {
            Log.d(TAG, "Exeption: " + e);
        }
        return result;
    }

    /**
     * Inverse of getBase64String_from_Bitmap; BitmapFactory returns null when the bytes are not a
     * decodable image.
     */
    private Bitmap getBitmap_from_base64String(String source) {
        byte[] decodedString = Base64.decode(source, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Copies the view values into equipmentObject, picks the icon, stores the JSON under the
     * item's id and leaves the screen.
     */
    private void saveData() {
        equipmentObject.set_equipment_name(Objects.requireNonNull(
                ed_name.getText()).toString());
        equipmentObject.set_equipment_date(tv_date.getText().toString());
        // Both distance texts come from the defaults or the number picker, so they hold plain
        // integers between 0 and 1999.
        equipmentObject.set_equipment_distance_current(Integer.parseInt(tv_distance_current.getText().toString()));
        equipmentObject.set_equipment_distance_max(Integer.parseInt(tv_distance_max.getText().toString()));

        if (selectedIconId > -1) {
            // getPresetBitmap returns null only for an index outside 0..5, and requireNonNull throws
            // in that case.
            equipmentObject.set_equipment_icon(getBase64String_from_Bitmap(Objects.requireNonNull(getPresetBitmap(selectedIconId))));
            equipmentObject.set_equipment_picture_id(selectedIconId);
        } else if (bitmap != null) {
            equipmentObject.set_equipment_icon(getBase64String_from_Bitmap(bitmap));
            equipmentObject.set_equipment_picture_id(-1);
        }

        String data = new Gson().toJson(equipmentObject);
        // The same id is used on every save, so editing writes over the record loaded in onCreate.
        db.addData(equipmentObject.get_equipment_id(), data);
        exitActivity();
    }

    /**
     * The picker opens on today's date, and setMaxDate keeps future dates from being chosen.
     */
    private void openDatepickerDialog() {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            // Uses the same short locale format as the default date in initViews, so stored dates
            // share one format.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            // Only the date fields are replaced; the time of day stays at the current time, and
            // the format ignores it.
            calendar.set(year, month, dayOfMonth);
            calendar.getTimeInMillis();
            String date = dateFormat.format(calendar.getTimeInMillis());
            tv_date.setText(date);
        }, mYear, mMonth, mDay);
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    @SuppressLint("SetTextI18n")
    private void openNumberpickerDialog(int value, AppCompatTextView tv) {

        @SuppressLint("InflateParams") LinearLayoutCompat layout = (LinearLayoutCompat) this.getLayoutInflater().inflate(R.layout.dialog_numberpicker, null);
        NumberPicker numberPicker = layout.findViewById(R.id.numberPicker1);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(1999);
        numberPicker.setValue(value);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setPositiveButton(getString(android.R.string.ok), null);
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        builder.setView(layout);
        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the buttons only after show(), so both listeners must be attached
        // after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                tv.setText(String.valueOf(numberPicker.getValue()));
                dialog.dismiss();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private File createImageTempFile() throws IOException {
        // A null directory makes Java use the system temp directory; the file holds the full-size
        // camera output until the result callback deletes it.
        return File.createTempFile("runmaster_", ".jpg", null);
    }

    /**
     * Requests the camera permission and retries takePicture once it is granted; a denial does
     * nothing.
     */
    private void setPermissionCamera() {
        Permissions.check(context, new PermissionHelper().getPermissionsCamera(), "", null, new PermissionHandler() {
            @Override
            public void onGranted() {
                takePicture();
            }

            @Override
            public void onDenied() {
            }
        });
    }

    /**
     * Without camera permission it asks first; otherwise it checks that a camera app exists,
     * creates the temp file and launches the camera with the file's content URI as EXTRA_OUTPUT.
     */
    private void takePicture() {
        if (new PermissionHelper().hasPermissionCamera(context)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
                new ToastHelper(context).showtoast(getText(R.string.error_creating_picture).toString(), Toast.LENGTH_LONG);
            } else {
                // Cleared first so a failed file creation cannot leave a stale path for the result
                // callback.
                photoPath = null;
                File photoFile = null;
                boolean error = false;

                try {
                    photoFile = createImageTempFile();
                    photoPath = photoFile.getAbsolutePath();
                } catch (IOException ex) {
                    Log.d(TAG, "takePhoto - createImageTempFile IOException: " + ex);
                    error = true;
                }

                if (photoFile != null) {
                    // The authority must match a FileProvider declared as the package name plus
                    // ".fileprovider", or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", photoFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    try {
                        takePictureLauncher.launch(takePictureIntent);
                    } catch (Exception e) {
                        Log.d(TAG, "takePhoto - takePictureLauncher.launch() Exception: " + e);
                        error = true;
                    }

                    Log.d(TAG, "takePhoto - photoURI: " + photoURI.getPath());
                }

                if (error) {
                    new ToastHelper(context).showtoast(getText(R.string.error_creating_picture).toString(), Toast.LENGTH_LONG);
                }
            }
        } else {
            setPermissionCamera();
        }
    }

    /**
     * Center-crops to a square whose side is the shorter edge, for example 4000x3000 gives x =
     * 2000 - 1500 = 500 and a 3000x3000 crop.
     */
    private Bitmap getSquareBitmap(Bitmap bitmap) {
        Bitmap resultBitmap;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            resultBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
        } else {
            resultBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
        }
        return resultBitmap;
    }

    /**
     * Scales so the longer side becomes max_PixelSize and keeps the aspect ratio, for example
     * 800x400 gives ratio 2 and 512x256, and a square 3000x3000 becomes 512x512; smaller images
     * are scaled up the same way, and any exception yields null.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int max_PixelSize) {
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float ratio = (float) width / (float) height;
            int newWidth;
            int newHeight;
            if (ratio > 1) {
                newWidth = max_PixelSize;
                newHeight = (int) (newWidth / ratio);
            } else {
                newHeight = max_PixelSize;
                newWidth = (int) (newHeight * ratio);
            }
            return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        } catch (Exception e) {
            Log.d(TAG, "Exeption: " + e);
            return null;
        }
    }

    /**
     * Reads the bitmap behind preset image view 0 to 5, which must hold a BitmapDrawable for the
     * cast to work; any other index returns null.
     */
    private Bitmap getPresetBitmap(int iv_number) {
        switch (iv_number) {
            case 0:
                return ((BitmapDrawable) iv_equipment1.getDrawable()).getBitmap();
            case 1:
                return ((BitmapDrawable) iv_equipment2.getDrawable()).getBitmap();
            case 2:
                return ((BitmapDrawable) iv_equipment3.getDrawable()).getBitmap();
            case 3:
                return ((BitmapDrawable) iv_equipment4.getDrawable()).getBitmap();
            case 4:
                return ((BitmapDrawable) iv_equipment5.getDrawable()).getBitmap();
            case 5:
                return ((BitmapDrawable) iv_equipment6.getDrawable()).getBitmap();
        }
        return null;
    }

    /**
     * Selects preset iv_id from 0 to 5, or -1 for the custom photo. The value is kept in
     * selectedIconId, which saveData reads.
     */
    private void selectIcon(int iv_id) {
        selectedIconId = iv_id;
        iv_equipment1.setAlpha(iv_id == -1 ? 0.5f : 1.0f);
        iv_equipment2.setAlpha(iv_id == -1 ? 0.5f : 1.0f);
        iv_equipment3.setAlpha(iv_id == -1 ? 0.5f : 1.0f);
        iv_equipment4.setAlpha(iv_id == -1 ? 0.5f : 1.0f);
        iv_equipment5.setAlpha(iv_id == -1 ? 0.5f : 1.0f);
        iv_equipment6.setAlpha(iv_id == -1 ? 0.5f : 1.0f);

        // For 0 to 5 exactly one preset ends at full alpha, and for -1 all six end at half alpha.
        iv_equipment1.setAlpha(iv_id == 0 ? 1.0f : 0.5f);
        iv_equipment2.setAlpha(iv_id == 1 ? 1.0f : 0.5f);
        iv_equipment3.setAlpha(iv_id == 2 ? 1.0f : 0.5f);
        iv_equipment4.setAlpha(iv_id == 3 ? 1.0f : 0.5f);
        iv_equipment5.setAlpha(iv_id == 4 ? 1.0f : 0.5f);
        iv_equipment6.setAlpha(iv_id == 5 ? 1.0f : 0.5f);

        if (iv_id > -1) {
            // For -1 the preview is left as set by the caller, either setPicture or the stored
            // photo in initViews.
            iv_picture.setImageBitmap(getPresetBitmap(iv_id));
        }
    }

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, which registerForActivityResult requires. Handles the camera result; the image is
     * read back from the file path saved in photoPath.
     */
    private final ActivityResultLauncher<Intent> takePictureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // RESULT_OK decodes the photo from photoPath; RESULT_CANCELED is silent, and any other
            // code shows the error toast.
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (photoPath != null) {
                    bitmap = getscaledBitmap(512, photoPath);
                    if (bitmap == null) {
                        new ToastHelper(context).showtoast(getText(R.string.error_creating_picture).toString(), Toast.LENGTH_LONG);
                    } else {
                        setPicture(bitmap);
                    }
                } else {
                    new ToastHelper(context).showtoast(getText(R.string.error_creating_picture).toString(), Toast.LENGTH_LONG);
                }
            } else if (result.getResultCode() != Activity.RESULT_CANCELED) {

                new ToastHelper(context).showtoast(getText(R.string.error_creating_picture).toString(), Toast.LENGTH_LONG);
            }
            // The full-size photo is only read once, so its temp file goes after every capture.
            if (photoPath != null) {
                //noinspection ResultOfMethodCallIgnored
                new File(photoPath).delete();
            }
        }
    });

    /**
     * Decodes the full file, crops it square, scales it to width, then rotates it by the EXIF
     * orientation; the rotation comes after the crop, so a 90 or 270 degree turn keeps the square
     * size.
     */
    private Bitmap getscaledBitmap(int width, String source) {
        Bitmap bitmap = BitmapFactory.decodeFile(source);
        if (bitmap == null) {
            return null;
        }
        bitmap = getSquareBitmap(bitmap);
        bitmap = getResizedBitmap(bitmap, width);
        // getResizedBitmap returns null on failure, and the caller shows an error toast for null.
        if (bitmap == null) {
            return null;
        }

        try {
            // rotate according to the orientation stored in the photo's exif data
            ExifInterface ei = new ExifInterface(source);
            // A missing tag reads as 0, which hits the default branch and leaves the image
            // unrotated, as does an EXIF read error.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270f);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            Log.d(TAG, "Exeption: " + e);
        }
        return bitmap;
    }

    /**
     * Returns a new bitmap rotated by angle about the origin, with the size adjusted to fit the
     * rotated content.
     */
    private Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Handles the gallery result; success returns early, RESULT_CANCELED returns silently, and
     * every other path, including an exception or a null URI, falls through to the error toast.
     */
    private final ActivityResultLauncher<Intent> importPictureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                try {
                    // A null result intent throws here, and the catch below turns that into the
                    // error toast.
                    Uri uri = data.getData();
                    if (uri != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ImageDecoder.Source src = ImageDecoder.createSource(getContentResolver(), uri);
                            bitmap = ImageDecoder.decodeBitmap(src);
                        } else {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        }
                        // The copy gives a mutable ARGB_8888 bitmap whatever config the decoder
                        // produced, before cropping and scaling.
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        bitmap = getSquareBitmap(bitmap);
                        bitmap = getResizedBitmap(bitmap, 512);
                        setPicture(bitmap);
                        return;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exeption: " + e);
                }
            } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                return;
            }
            new ToastHelper(context).showtoast(getText(R.string.error_creating_picture).toString(), Toast.LENGTH_LONG);
        }
    });

    /**
     * Shows the photo and selects -1, so saveData encodes the bitmap field instead of a preset.
     */
    private void setPicture(Bitmap bitmap) {
        iv_picture.setImageBitmap(bitmap);
        selectIcon(-1);
    }

    /**
     * Opens a chooser for any app that returns image content; a launch failure is logged and shown
     * as the error toast.
     */
    private void importPicture() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            importPictureLauncher.launch(Intent.createChooser(intent, null));
        } catch (Exception e) {
            Log.d(TAG, "importPicture - importPictureLauncher.launch() Exception: " + e);
            new ToastHelper(context).showtoast(getText(R.string.error_creating_picture).toString(), Toast.LENGTH_LONG);
        }
    }
}
