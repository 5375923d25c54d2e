/*
 * Shows a confirmation screen after a subscription; its done button acts as a back press, so it
 * closes just like the system back key.
 */
package com.galtalin.billing;

import android.os.Bundle;
import android.view.View;

import com.galtalin.R;

public class SubscribedActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_subscribed);
        findViewById(R.id.doneBtn).setOnClickListener(this::onDoneClicked);
    }

    private void onDoneClicked(View view) {
        onBackPressed();
    }

}
