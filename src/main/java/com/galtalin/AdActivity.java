/*
 * Shows a screen whose continue button starts loading an ad through the shared App.adManager, then
 * polls once a second until the ad reports loaded or ten seconds pass. Either way the finish path
 * shows the ad if it loaded, tells AdHelper the ad step is over and closes the screen. Back leaves
 * the whole task instead of skipping ahead.
 */
package com.galtalin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import ads.AdHelper;

public class AdActivity extends androidx.appcompat.app.AppCompatActivity {

    // Waits up to 10 seconds for the ad to load, checking once per second
    private CountDownTimer timer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // An early load ends the wait: onFinish runs at once and cancel stops later ticks, so
            // the timer does not run the finish path a second time.
            if (App.adManager.isAdLoaded()) {
                onFinish();
                timer.cancel();
            }
        }

        @Override
        public void onFinish() {
            if (App.adManager.isAdLoaded()) {
                App.adManager.showAd(AdActivity.this);
            }
            AdHelper.onAdFinished(AdActivity.this);
            // Finishing is posted so it runs after the current timer callback and the ad launch
            // have returned.
            new Handler().post(AdActivity.this::finish);
        }
    };

    public static Intent createIntent(Context context) {
        return new Intent(context, AdActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity);
        final View continueButton = findViewById(R.id.continue_button);
        final View progress = findViewById(R.id.progress);
        final View progressLayout = findViewById(R.id.progress_layout);

        continueButton.setOnClickListener((v) -> {
            startAdCountdown(continueButton, progress, progressLayout, v);
        });
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        timer = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    private void startAdCountdown(View continueButton, View progress, View progressLayout, View v) {
        continueButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        App.adManager.loadAd(this);
        timer.start();
    }

}
