package com.milenor.runmaster.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.runmaster.R;

import java.util.Objects;

/**
 * Opened from the workout menu when no heart-rate sensor is sending: the user picks the kind of
 * strap, and the matching screen (Bluetooth Smart or ANT+) opens in place of this one.
 */
public class HeartRateActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heartrate);
		Objects.requireNonNull(getSupportActionBar());
		getSupportActionBar().setTitle(R.string.title_hr_chooser);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.hr_ble).setOnClickListener(v -> open(HeartRateBTActivity.class));
		findViewById(R.id.hr_ant).setOnClickListener(v -> open(HeartRateANTActivity.class));
	}

	private void open(Class<?> screen) {
		startActivity(new Intent(this, screen));
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
