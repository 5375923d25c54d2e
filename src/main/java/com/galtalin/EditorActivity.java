/*
 * Shows the ringtone editor fragment with the launch intent's extras as its arguments, and ends
 * with a result built from the fragment's callbacks. createIntent packs the media file, ringtone,
 * free and default lengths and the start and end positions, and onCreate hands all of them to the
 * fragment. Each outcome goes through finishWith, which adds the range, sets RESULT_OK and
 * finishes.
 */
package com.galtalin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalin.ringtone.MediaFile;
import com.galtalin.ringtone.Ringtone;

import editor.RingtoneEditorFragment;

/**
 * Hosts the ringtone editor. Returns RESULT_OK with the saved ringtone ("showBilling" false), or,
 * when the user confirms a range longer than the free length, with "showBilling" true; both carry
 * the range as "start" and "end".
 */
public class EditorActivity extends AppCompatActivity implements RingtoneEditorFragment.RingtoneActionListener {

    public static Intent createIntent(Activity activity, MediaFile mediaFile, Ringtone ringtone,
                                      long freeAudioLength, long defaultAudioLength, double start, double end) {
        return new Intent(activity, EditorActivity.class)
                .putExtra("mediaFile", mediaFile)
                .putExtra("ringtone", ringtone)
                .putExtra("free_audio_length", freeAudioLength)
                .putExtra("default_audio_length", defaultAudioLength)
                .putExtra("start", start)
                .putExtra("end", end);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the editor itself,
        // so adding one here would stack a second editor.
        if (savedInstanceState == null) {
            final RingtoneEditorFragment fragment = new RingtoneEditorFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Carries no ringtone; the caller tells this case apart by showBilling being true.
     */
    public void confirmSelection(double start, double end) {
        finishWith(new Intent().putExtra("showBilling", true), start, end);
    }

    @Override
    public void onRingtoneCreated(Ringtone ringtone, double startPosition, double endPosition) {
        finishWith(new Intent().putExtra("ringtone", ringtone).putExtra("showBilling", false), startPosition, endPosition);
    }

    @Override
    public void onRingtoneUpdated(Ringtone ringtone, double startPosition, double endPosition) {
        finishWith(new Intent().putExtra("ringtone", ringtone).putExtra("showBilling", false), startPosition, endPosition);
    }

    private void finishWith(Intent data, double start, double end) {
        // The result is set before finish so it is delivered when the activity closes.
        setResult(RESULT_OK, data.putExtra("start", start).putExtra("end", end));
        finish();
    }
}
