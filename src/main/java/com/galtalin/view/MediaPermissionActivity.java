/*
 * Asks for media access: allow hands the request to PermissionUtils and the callback sets
 * RESULT_OK only when granted before closing, while deny closes at once, so the caller gets the
 * default cancelled result on any refusal.
 */
package com.galtalin.view;

import android.os.Bundle;
import android.view.View;

import com.galtalin.R;
import com.galtalin.util.PermissionUtils;

public class MediaPermissionActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_media_permission);
        findViewById(R.id.allowAndContinue).setOnClickListener(this::onAllowClicked);
        findViewById(R.id.dontAllow).setOnClickListener(this::onDenyClicked);
    }

    private void onAllowClicked(View view) {
        PermissionUtils.requestMediaPermission(this, (v) -> onPermissionResult(v));
    }

    private void onDenyClicked(View view) {
        finish();
    }

    private void onPermissionResult(Boolean granted) throws Throwable {
        if (granted) {
            setResult(RESULT_OK);
        }

        finish();
    }
}
