/*
 * Defines the start marker of the waveform editor as a Marker subclass that supplies a 20 dp delta
 * and its normal and pressed icons; WaveformView places and draws it.
 */
package com.galtalin.view.waveform;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.galtalin.R;

import editor.Marker;
import app.ringtone.UiUtils;

public class StartMarker extends Marker {

    /**
     * Converted to pixels once per instance at construction; five times the end marker's 4 dp.
     */
    public final double delta = UiUtils.dpToPx(20.0F);

    public StartMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public double getDelta() {
        return delta;
    }

    @Override
    public Drawable getNormalIcon() {
        return ContextCompat.getDrawable(getContext(), R.drawable.marker_start);
    }

    @Override
    public Drawable getPressedIcon() {
        return ContextCompat.getDrawable(getContext(), R.drawable.marker_start_pressed);
    }
}
