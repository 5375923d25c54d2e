/*
 * Renders a sound as a zoomable, scrollable waveform with a time ruler, start and end markers, a
 * selection and a playhead, and converts between milliseconds and pixels for its viewport delegate
 * methods. Each onDraw rebuilds LayoutState from the current viewport, then paints ruler,
 * waveform, markers, playhead, padding and overlay in that order. Peaks come from a PeakLoader
 * thread created on each attach; it fills buffers that updateSegment turns into line points, then
 * posts redrawRunnable, which clears the cached path and segments and invalidates. Both markers
 * must be set before the first draw, and setSoundFile fits the zoom only once a loader exists.
 */
package com.galtalin.view.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import audio.SoundFile;

import app.billing.SubscriptionPrefs;

import com.galtalin.view.common.Viewport;

import editor.Marker;
import editor.Selection;
import editor.ViewportDelegate;
import editor.WaveformStyle;
import editor.ZoomSteps;

import app.ringtone.GeneralUtils;
import app.ringtone.TimeFormatter;

import viewport.ViewportView;

public class WaveformView extends ViewportView implements ViewportDelegate {

    /**
     * Null until setSoundFile; while it is null onDraw only pins the markers to the padding edges
     * and timeToPixel returns 0. The loader thread also reads it.
     */
    public SoundFile soundFile;
    public WaveformStyle style;
    public WaveformPainter painter;
    public StartMarker startMarker;
    public EndMarker endMarker;
    public PeakLoader peakLoader;
    public MarkersPositionListener markersListener;
    public Selection selection;
    public SegmentState segments;
    public ViewportPath viewportPath;
    public LayoutState layout;
    /**
     * Taken from setSoundFile's minimumDuration; the selection label gets its range flag only when
     * the marker span is strictly longer than this.
     */
    public long minRangeDuration;
    /**
     * Caps both the span fitZoomToSound fits into the view and the end marker's default time; the
     * sound's own duration is used when it is shorter.
     */
    public long totalDuration;
    /**
     * Copied from the measured size in onSizeChanged; it also sizes the peak and point buffers,
     * one entry per pixel column.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Re-read from SubscriptionPrefs on every attach; when true the selection label is drawn
     * without its range flag.
     */
    public boolean simpleRendering;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The helpers are created here because onSizeChanged and onDraw use them unconditionally;
        // markers, listener and loader arrive later.
        initialize();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A Thread can be started only once, so every attach creates a new loader. Before the
        // first attach peakLoader is null and fitZoomToSound returns early. The new loader's
        // buffers get the current width, so a sound set before a re-attach is drawn again.
        peakLoader = new PeakLoader();
        peakLoader.allocateBuffers(viewWidth);
        peakLoader.start();
        simpleRendering = SubscriptionPrefs.hasAnySubscriptions();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Blocks until the loader's run loop has returned, so no computation continues after
        // detach.
        peakLoader.cancel();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving before clipping lets restoreToCount drop the clip to the content rectangle again,
        // whichever branch runs.
        int saveCount = canvas.save();
        canvas.clipRect(getContentRect());
        // Recomputed every frame from the current viewport, so all drawing and every time or pixel
        // conversion during this frame use fresh offsets.
        updateLayout();
        if (soundFile != null) {
            // Markers refresh their own layout before drawMarkers reads their pointers.
            startMarker.updateLayout();
            endMarker.updateLayout();
            // Later calls paint over earlier ones: ruler first, then waveform, markers and
            // selection, playhead, padding shading and the overlay last.
            drawTicks(canvas);
            drawWaveform(canvas);
            drawMarkers(canvas);
            drawPlayhead(canvas);
            drawPadding(canvas);
            drawOverlay(canvas);
        } else {
            // Without a sound the markers sit at the inner edges of the left and right padding
            // that updateLayout just computed.
            startMarker.setPixelPosition(layout.paddingLeft);
            endMarker.setPixelPosition(viewWidth - layout.paddingRight);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // Layout, path and segments all describe the old size, so they are cleared before the next
        // draw rebuilds them.
        layout.reset();
        viewportPath.reset();
        segments.reset();
        painter.setSize(w, h);
        // The style derives its height-dependent values with a painter that already knows the new
        // size.
        style.setHeight(viewHeight, painter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a release strictly between the two marker pointers becomes a seek, and only when
        // its time is not negative; every other event goes to the base class.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if ((ev.getX() > startMarker.getMarkerPointer()
                    && ev.getX() < endMarker.getMarkerPointer())) {
                // Unclamped, so the result is not limited to the track; a negative time is
                // rejected just below.
                double time = xToTime(ev.getX(), false);
                if (time >= 0) {
                    markersListener.onSeek(time);
                    return true;
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    public final void updateLayout() {
        // Padding is space at each end of the unscaled track without audio; the same style padding
        // is used on both sides.
        layout.paddingLeft = (int) style.getPadding();
        layout.paddingRight = (int) style.getPadding();
        // Example: a 1000 px view showing a tenth of maxSpan gives an unscaled track of 10000 px;
        // with startX 0, endX 1000 and 20 px padding this yields offsetLeft 20, offsetRight 0,
        // waveformWidth 980, trackWidth 9960 and trackOffset 0.
        layout.trackWidthUnscaled = getTrackWidthUnscaled();
        layout.startX = toViewportMinX(layout.trackWidthUnscaled);
        layout.endX = toViewportMaxX(layout.trackWidthUnscaled);
        // offsetLeft is how much of the left padding is still on screen; it drops to zero once
        // startX passes the padding, and offsetRight does the same at the right end.
        layout.offsetLeft = Math.max(0, layout.paddingLeft - layout.startX);
        layout.offsetRight = Math.max(0, layout.paddingRight - (layout.trackWidthUnscaled - layout.endX));
        layout.waveformWidth = viewWidth - layout.offsetLeft - layout.offsetRight;
        layout.trackWidth = layout.trackWidthUnscaled - layout.paddingLeft - layout.paddingRight;
        // trackOffset is the audio pixel at the waveform's left edge: with startX 5000, padding 20
        // and offsetLeft 0 it is 0 - (20 - 5000) = 4980, and it stays 0 while any left padding
        // shows.
        layout.trackOffset = layout.offsetLeft - (layout.paddingLeft - layout.startX);
    }

    public final void drawTicks(Canvas canvas) {
        // Pixels per second of audio; a trackWidth of 9960 for a 99.6 s sound gives 100 px/s.
        double trackScale = layout.trackWidth / (soundFile.getDurationMs() / 1000d);
        // The first tick sits at the screen x of the track's first audio pixel, and ticks step by
        // tickSpacing up to the waveform's right edge.
        double x = layout.paddingLeft - layout.startX;
        double xMax = layout.waveformWidth + layout.offsetLeft;
        for (int i = 0; x < xMax; x += style.getTickSpacing(), i++) {
            // Ticks more than one spacing left of the screen are skipped but still counted in i,
            // so later labels keep their true times.
            if (x < 0 - style.getTickSpacing() || x > xMax + style.getTickSpacing()) {
                continue;
            }
            double x2 = Math.min(x + style.getTickSpacing(), xMax);
            double xMid = Math.min(x + style.getTickSpacing() / 2F, xMax);
            // A tick's time is its distance from the track start divided by pixels per second;
            // with spacing 100 at 100 px/s, tick 3 is at 3 s.
            double time = i * style.getTickSpacing() / trackScale;
            painter.fillRect(canvas, x, 0, x2, style.getMajorPaint());
            painter.fillHalfRect(canvas, x, 0, xMid, style.getMajorPaint());
            painter.fillRect(canvas, x, style.getMajorPaint(), x2, style.getMinorPaint());
            painter.fillRect(canvas, x, style.getMinorPaint(), x2, viewHeight);
            painter.fillHalfRect(canvas, x, style.getMinorPaint(), xMid, viewHeight);
            painter.drawTickLine(canvas, x, style.getTickTop(), x, style.getTickBottom());
            // Rounded to whole seconds before formatting, so 2.6 s is labelled 00:03.
            painter.drawTickLabel(canvas, DateUtils.formatElapsedTime((long) (time + 0.5)), x, style.getLabelPaint());
        }
        painter.drawBaseline(canvas, 0, style.getMajorPaint(), viewWidth, style.getMinorPaint());
    }

    public final void drawMarkers(Canvas canvas) {
        // Each marker's line, stem and time label are drawn only while its pointer lies within the
        // view.
        if (startMarker.getMarkerPointer() >= 0 && startMarker.getMarkerPointer() <= viewWidth) {
            painter.drawMarkerLine(canvas,
                    startMarker.getMarkerPointer(),
                    startMarker.getLineWidth());
            painter.drawMarkerStem(canvas,
                    startMarker.getMarkerPointer(),
                    style.getCenterY());
            painter.drawMarkerLabel(canvas, true,
                    startMarker.getMarkerPointer(),
                    TimeFormatter.formatMinutes((long) startMarker.getTime()));
        }
        if (endMarker.getMarkerPointer() >= 0 && endMarker.getMarkerPointer() <= viewWidth) {
            // The end marker's line, stem and label are drawn one pixel right of its pointer.
            painter.drawMarkerLine(canvas,
                    endMarker.getMarkerPointer() + 1,
                    endMarker.getLineWidth());
            painter.drawMarkerStem(canvas,
                    endMarker.getMarkerPointer() + 1,
                    style.getCenterY());
            painter.drawMarkerLabel(canvas, false,
                    endMarker.getMarkerPointer() + 1,
                    TimeFormatter.formatMinutes((long) endMarker.getTime()));
        }
        // The fill is clamped to the view so a range running off screen still shades its visible
        // part; it is skipped when clamping leaves it empty or reversed.
        double startPixel = Math.max(0, startMarker.getMarkerPointer());
        double endPixel = Math.min(viewWidth, endMarker.getMarkerPointer());
        if (startPixel >= 0 && startPixel <= viewWidth && endPixel >= 0 && endPixel <= viewWidth
                && startPixel < endPixel) {
            painter.fillSelection(canvas, startPixel, 0, endPixel, viewHeight);
            // Marker times are in milliseconds, like minRangeDuration, so a range exactly at the
            // minimum gets no flag.
            boolean drawRange = endMarker.getTime() - startMarker.getTime() > minRangeDuration
                    && !simpleRendering;
            painter.drawSelectionLabel(canvas, startMarker.getMarkerPointer(),
                    endMarker.getMarkerPointer(),
                    TimeFormatter.formatMinutes((long) (endMarker.getTime() - startMarker.getTime())),
                    drawRange);
        }
    }

    public final void drawPlayhead(Canvas canvas) {
        // Drawn only while selection.isWithin accepts the range from 0 to the sound's duration;
        // the line follows the selection's end, shifted right by the visible left padding.
        if (soundFile != null && selection.isWithin(0d, soundFile.getDurationMs())) {
            double x = layout.offsetLeft + timeToPixel(selection.getEnd());
            painter.drawPlayheadLine(canvas, x);
        }
    }

    public final void drawPadding(Canvas canvas) {
        // Shaded only while part of the left padding is visible; the width passed is the visible
        // part, e.g. 20 - 5 = 15 when startX is 5.
        if (layout.startX < layout.paddingLeft) {
            painter.drawLeftPadding(canvas, layout.paddingLeft - layout.startX);
        }
        // Likewise on the right: visible once endX plus the padding passes the unscaled track end,
        // and the width passed is the overhang.
        if (layout.endX + layout.paddingRight > layout.trackWidthUnscaled) {
            painter.drawRightPadding(canvas,
                    layout.endX + layout.paddingRight - layout.trackWidthUnscaled);
        }
    }

    public final void drawWaveform(Canvas canvas) {
        // Path and segments are rebuilt only when the viewport saved with them does not cover the
        // current one; onSizeChanged and resetAndInvalidate reset that saved viewport.
        if (!viewportPath.viewport.covers(getCurrentViewport())) {
            updateSegments();
        }
        painter.drawViewportPath(canvas, viewportPath.path);
        painter.drawSegments(canvas, segments);
    }

    public final double toViewportMaxX(double value) {
        // Scales the unscaled track width by the viewport's right edge as a fraction of maxSpan,
        // with the same +1 shift toMinX uses on the left edge.
        return value * (getCurrentViewport().getXMax() + 1d) / (Viewport.maxSpan());
    }

    public final double toViewportMinX(double value) {
        return value * (getCurrentViewport().getXMin() + 1d) / (Viewport.maxSpan());
    }

    @Override
    public double timeToX(double time) {
        // The time's share of the duration, placed on the track, then shifted to view coordinates;
        // trackWidth 9960 for 99.6 s puts 10000 ms at 1000 track px, which with trackOffset 4980
        // and offsetLeft 0 is x = -3980.
        double x = layout.trackWidth * (time / (soundFile == null ? 0d : soundFile.getDurationMs()));
        return layout.offsetLeft + x - layout.trackOffset;
    }

    @Override
    public double xToTime(double x, boolean clamp) {
        // The reverse of timeToX; clamping first limits the result to the range from 0 to the
        // duration, because clampOffset's bounds map to track pixels 0 and trackWidth.
        double x2 = clamp ? clampOffset(x) : x;
        double pix = x2 + layout.trackOffset - layout.offsetLeft;
        double scale = pix / layout.trackWidth;
        return scale * (soundFile == null ? 0d : soundFile.getDurationMs());
    }

    public final double clampOffset(double x) {
        // The bounds are the screen x of the track's first and last audio pixel, the same limits
        // moveMarker applies.
        double minX = layout.paddingLeft - layout.startX;
        if (x < minX) {
            x = minX;
        }
        if (x > layout.paddingLeft + layout.trackWidth - layout.startX) {
            x = layout.paddingLeft + layout.trackWidth - layout.startX;
        }
        return x;
    }

    public final double timeToPixel(double time) {
        if (soundFile == null) {
            return 0;
        }
        // Unlike timeToX this is relative to the waveform's left edge, without offsetLeft, and is
        // clamped to 0..waveformWidth, so off-screen times land on an edge; updateSegments builds
        // its ranges from these values.
        double x = layout.trackWidth * (time / soundFile.getDurationMs());
        double pix = x - layout.trackOffset;
        return GeneralUtils.clampDouble(pix, 0, layout.waveformWidth);
    }

    @Override
    public double getContainerWidth() {
        return viewWidth;
    }

    @Override
    public double getTrackWidth() {
        return layout.trackWidth;
    }

    @Override
    public double getStartTime() {
        return 0;
    }

    @Override
    public double getEndTime() {
        return soundFile == null ? 0 : soundFile.getDurationMs();
    }

    @Override
    public double getZoomInAmount() {
        // Looks up ZoomSteps.ceilStep for the current scale, converts it back to a viewport width
        // and returns 1 minus target over current, e.g. 0.2 for a target 0.8 times as wide; 0 when
        // the step is 0 or Viewport rejects the width.
        double scale = ZoomSteps.ceilStep(scaleFromViewportWidth(getCurrentViewport().width()));
        if (scale == 0) {
            return 0;
        }
        double width = viewportWidthFromScale(scale);
        if (!Viewport.isValidWidth(width)) {
            return 0;
        }
        return 1 - width / getCurrentViewport().width();
    }

    @Override
    public double getZoomOutAmount() {
        // Same as getZoomInAmount with ZoomSteps.floorStep; a target wider than the current width
        // gives a negative amount, e.g. -0.25 for 1.25 times as wide.
        double scale = ZoomSteps.floorStep(scaleFromViewportWidth(getCurrentViewport().width()));
        if (scale == 0) {
            return 0;
        }
        double width = viewportWidthFromScale(scale);
        if (!Viewport.isValidWidth(width)) {
            return 0;
        }
        return 1 - width / getCurrentViewport().width();
    }

    public void updateSelection(double start, double end) {
        // The times are always stored, but caches are cleared and a redraw requested only when an
        // end moves by more than one pixel, so changes that round to the same pixels cause no
        // rebuild.
        double startPixel = timeToPixel(start);
        double endPixel = timeToPixel(end);
        selection.setTimes(start, end);
        if (Math.abs(startPixel - selection.getStartPixel()) > 1
                || Math.abs(endPixel - selection.getEndPixel()) > 1) {
            selection.setPixels(startPixel, endPixel);
            resetAndInvalidate();
        }
    }

    public void clearSelection() {
        // Clearing forces a rebuild, so the segments fall back to the no-selection layout.
        selection.clear();
        resetAndInvalidate();
    }

    public final boolean setViewportIfExactWidth(Viewport target,
                                                 double left, double top,
                                                 double right, double bottom) {
        // Compared as float, so widths that differ only by double rounding count as equal; an
        // unchanged width is applied directly without any zoom check.
        if ((float) (right - left) == (float) getCurrentViewport().width()) {
            target.set(left, top, right, bottom);
            return true;
        }
        return false;
    }

    @Override
    public boolean setViewportSnapped(Viewport target, double left, double top, double right,
                                      double bottom) {
        if (setViewportIfExactWidth(target, left, top, right, bottom)) {
            return true;
        }
        // ZoomSteps.findStep picks a step from the current and requested scales; a result of 0 or
        // below refuses the change.
        double snapScale = ZoomSteps.findStep(scaleFromViewportWidth(getCurrentViewport().width()),
                scaleFromViewportWidth(right - left));
        return snapScale > 0 && zoomToRange(target, left, right, snapScale);
    }

    @Override
    public boolean setViewport(Viewport target, double left, double top, double right,
                               double bottom) {
        if (setViewportIfExactWidth(target, left, top, right, bottom)) {
            return true;
        }
        // Unlike setViewportSnapped, a width whose scale is not exactly a zoom step is refused.
        final double scale = scaleFromViewportWidth(right - left);
        return ZoomSteps.isStep(scale) && zoomToRange(target, left, right, scale);
    }

    /**
     * Zooms a copy of the current viewport around the zoom focal point to the given step,
     * as long as the range still covers at least one sample per pixel.
     */
    public final boolean zoomToRange(Viewport state,
                                     double left,
                                     double right,
                                     double step) {
        double sampleRate = soundFile.getFormat().getSampleRate();
        // The unscaled track width the requested range would produce; e.g. 44100 Hz, a 1000 px
        // view and a range of maxSpan/10 give 10000 px, minus 40 px padding, a ratio of about 4.4,
        // so the zoom is allowed.
        double pixelScale = (double) viewWidth * Viewport.maxSpan() / (right - left);
        if (sampleRate / (pixelScale - layout.paddingLeft - layout.paddingRight) >= 1) {
            // left and right only feed the check above; the result starts from a copy of the
            // current viewport and is zoomed around getZoomFocalPoint by target width over current
            // width.
            double zoomAmount = viewportWidthFromScale(step) / getCurrentViewport().width();
            state.copyFrom(getCurrentViewport());
            state.zoomAt(getZoomFocalPoint(), zoomAmount);
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is the inverse of scaleFromViewportWidth and needs a sound file. With tickSpacing 100,
     * a 44.1 s sound and scale 0.441 the track is 10000 px. With no padding and a 1000 px view the width
     * is maxSpan / 10.
     */
    public final double viewportWidthFromScale(double scale) {
        double x = viewWidth * Viewport.maxSpan();
        double trackScale = soundFile.getDurationMs() / 1000d * (style.getTickSpacing() / scale);
        return x / (trackScale + layout.paddingLeft + layout.paddingRight);
    }

    /**
     * A sound file is required for a nonzero result; 0 is what the zoom methods treat as no step.
     * A width of maxSpan / 10 in a 1000 px view gives a 10000 px track, so scale = tickSpacing *
     * seconds / (10000 - padding).
     */
    public final double scaleFromViewportWidth(double width) {
        if (soundFile == null) {
            return 0;
        }
        double scale = (double) style.getTickSpacing() * (soundFile.getDurationMs() / 1000d);
        double x = (Viewport.maxSpan()) / width * viewWidth;
        return scale / (x - layout.paddingLeft - layout.paddingRight);
    }

    public final void addSegmentRect(int pathLeft, int pathRight, Path path) {
        // Spans the band from centerY - halfHeight to centerY + halfHeight, ending one pixel short
        // of pathRight.
        path.addRect(pathLeft, style.getCenterY() - style.getHalfHeight(), pathRight - 1,
                style.getCenterY() + style.getHalfHeight(), Path.Direction.CW);
    }

    public final void updateSegments() {
        // All four borders are waveform pixels clamped by timeToPixel; the cases below put them
        // into screen order before they become five ranges.
        double selStartPx = timeToPixel(selection.getStart());
        double selEndPx = timeToPixel(selection.getEnd());
        double startMarkerPx = timeToPixel(startMarker.getTime());
        double endMarkerPx = timeToPixel(endMarker.getTime());
        // Borders of the five ranges, in the order they appear on screen.
        double edge1;
        double edge2;
        double edge3;
        double edge4;
        int mode;

        if (selection.isActive()) {
            // Selection wholly left of the start marker, ending at or before it.
            if (selEndPx <= startMarkerPx) {
                edge1 = selStartPx;
                edge2 = selEndPx;
                edge3 = startMarkerPx;
                edge4 = endMarkerPx;
                mode = 1;
            } else if (selStartPx >= endMarkerPx) {
                edge1 = startMarkerPx;
                edge2 = endMarkerPx;
                edge3 = selStartPx;
                edge4 = selEndPx;
                mode = 5;
            } else if (selStartPx < startMarkerPx && selEndPx > endMarkerPx) {
                edge1 = selStartPx;
                edge2 = startMarkerPx;
                edge3 = endMarkerPx;
                edge4 = selEndPx;
                mode = 6;
            } else if (selStartPx > startMarkerPx && selEndPx > endMarkerPx) {
                edge1 = startMarkerPx;
                edge2 = selStartPx;
                edge3 = endMarkerPx;
                edge4 = selEndPx;
                mode = 8;
            } else {
                edge1 = startMarkerPx;
                edge2 = selStartPx;
                edge3 = selEndPx;
                edge4 = endMarkerPx;
                mode = 3;
            }
        } else {
            // Without an active selection the inner borders coincide with the markers, so ranges 2
            // and 4 are empty and skipped, leaving before-start, between-markers and after-end.
            edge1 = startMarkerPx;
            edge2 = startMarkerPx;
            edge3 = endMarkerPx;
            edge4 = endMarkerPx;
            mode = 0;
        }
        viewportPath.reset();
        viewportPath.viewport.copyFrom(getCurrentViewport());
        segments.reset();
        segments.viewport.copyFrom(getCurrentViewport());
        // mode records which case built the ranges, for painter.drawSegments.
        segments.mode = mode;
        // The background band always spans the whole content width, whatever the ranges are.
        addSegmentRect(0, getContentRect().width(), viewportPath.path);
        // Five consecutive ranges tile 0..waveformWidth; with no selection and markers at 100 and
        // 600 in a 980 px waveform they are 0-100, empty, 100-600, empty and 600-980.
        updateSegment(layout, 0, (int) edge1, segments, 1);
        updateSegment(layout, (int) edge1, (int) edge2, segments, 2);
        updateSegment(layout, (int) edge2, (int) edge3, segments, 3);
        updateSegment(layout, (int) edge3, (int) edge4, segments, 4);
        updateSegment(layout, (int) edge4, (int) layout.waveformWidth, segments, 5);
        // Shifts the band by the style's waveform offset, the same offset updateSegment adds to
        // the points' baseline.
        viewportPath.offsetPath();
    }

    public final void updateSegment(LayoutState layout,
                                    int start, int end,
                                    SegmentState voicePrint, int mode) {
        // Skips empty or reversed ranges and any that would run past the point buffer, which holds
        // viewWidth columns.
        if (start < 0 || start >= end || end > viewWidth) {
            return;
        }
        // Adjust parameters to peak loader before invocation.
        peakLoader.setParameters(
                (int) layout.waveformWidth,
                style.getWaveHeight() / 2.0F,
                layout.trackWidth,
                layout.trackOffset);

        // The range index chooses which of the five setRange slots records these bounds.
        switch (mode) {
            case 1:
                voicePrint.setRange1(start, end);
                break;
            case 2:
                voicePrint.setRange2(start, end);
                break;
            case 3:
                voicePrint.setRange3(start, end);
                break;
            case 4:
                voicePrint.setRange4(start, end);
                break;
            case 5:
                voicePrint.setRange5(start, end);
                break;
        }
        // Each column j becomes one vertical line of four floats (x, top, x, bottom) at points[j *
        // 4], e.g. column 10 fills indices 40 to 43; x adds offsetLeft so the line lands on
        // screen.
        int sections = end - start;
        double startWithOffset = start + layout.offsetLeft;
        // Peaks are subtracted from this baseline, the centre line shifted by the waveform offset.
        float lastLineEnd = style.getWaveformOffset() + style.getCenterY();
        for (int i = 0, j; i < sections; i++) {
            j = start + i;
            float x = (float) (i + startWithOffset);
            voicePrint.points[j * 4] = x;
            voicePrint.points[j * 4 + 1] = lastLineEnd - peakLoader.topPeaks[j];
            voicePrint.points[j * 4 + 2] = x;
            voicePrint.points[j * 4 + 3] = lastLineEnd - peakLoader.bottomPeaks[j];
        }
    }

    public final void initialize() {
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);
        selection = new Selection();
        layout = new LayoutState();
        viewportPath = new ViewportPath();
        segments = new SegmentState();
        painter = new WaveformPainter();
        style = new WaveformStyle();
    }

    private double getTrackWidthUnscaled() {
        Viewport viewport = getCurrentViewport();
        // The view shows viewport.width out of maxSpan, so the whole track is viewWidth * maxSpan
        // / width pixels; a width of maxSpan/10 in 1000 px gives 10000 px.
        return (viewWidth * Viewport.maxSpan() / viewport.width());
    }

    public final void fitZoomToSound() {
        // The markers are enabled even when the method then returns early for lack of a sound or a
        // loader.
        startMarker.setEnabled(true);
        endMarker.setEnabled(true);
        if (soundFile == null || peakLoader == null) {
            return;
        }
        // Buffers are reallocated at the current width, which may have changed since attach;
        // segments.allocate also resets the ranges.
        peakLoader.allocateBuffers(viewWidth);
        segments.allocate(viewWidth);
        double duration = (double) Math.min(totalDuration, soundFile.getDurationMs()) / 1000;
        double optimalPxPerTick = style.getTickSpacing();
        // Padding comes from the last layout pass and is 0 if onSizeChanged reset it since.
        // Example: 980 px of track and 49 s give 20 px/s, and with tickSpacing 100 a tick scale of
        // 5 s per tick.
        double optimalPxScale = (double) (viewWidth - layout.paddingLeft - layout.paddingRight) / duration;
        double optimalTickScale = optimalPxPerTick / optimalPxScale;
        // When findStep returns -1 for this scale, the nearest step from floorStep is used
        // instead.
        double scale = ZoomSteps.findStep(optimalTickScale, optimalTickScale);
        if (scale == -1) {
            scale = ZoomSteps.floorStep(optimalTickScale);
        }
        // When the sound's ringtone has an id the scale ignores the duration and becomes track
        // width over tickSpacing, e.g. 980 / 100 = 9.8.
        if (soundFile.getRingtone().getRingtoneId() != null) {
            scale = (viewWidth - layout.paddingLeft - layout.paddingRight) / style.getTickSpacing();
        }
        // The first pass gives viewportWidthFromScale current padding; the second refreshes
        // offsets for the new width before the markers are placed.
        updateLayout();
        setVisibleWidth(viewportWidthFromScale(scale));
        updateLayout();
        initMarkersIfUnset();
    }

    @Override
    public void refresh() {
        resetAndInvalidate();
    }

    /**
     * Clears the cached path and segments so the next drawWaveform rebuilds them, requests a
     * redraw and informs the listener; the loader reaches this through redrawRunnable on the UI
     * thread.
     */
    public void resetAndInvalidate() {
        viewportPath.reset();
        segments.reset();
        invalidate();
        notifyMarkersChanged();
    }

    /**
     * A single method reference, so the loader posts the same Runnable after every computation.
     */
    public final Runnable redrawRunnable = this::resetAndInvalidate;

    public final void notifyMarkersChanged() {
        // Nothing is reported before a sound is loaded or while no listener is set.
        if (soundFile != null && markersListener != null) {
            markersListener.onMarkersChanged();
        }
    }

    @Override
    public void scrollTo(double newX) {
        // newX is narrowed to float and passed to scrollBy with no vertical part, then the caches
        // are cleared.
        scrollBy((float) newX, 0);
        resetAndInvalidate();
    }

    @Override
    public boolean moveMarker(Marker marker, double newX) {
        // Markers cannot cross: each stops at the other's pointer, and both stay between the
        // track's first and last audio pixel, the bounds clampOffset also uses.
        if (marker == startMarker && newX > endMarker.getMarkerPointer()) {
            newX = endMarker.getMarkerPointer();
        }
        if (marker == endMarker && newX < startMarker.getMarkerPointer()) {
            newX = startMarker.getMarkerPointer();
        }
        if (newX < layout.paddingLeft - layout.startX) {
            newX = layout.paddingLeft - layout.startX;
        }
        if (newX > layout.paddingLeft + layout.trackWidth - layout.startX) {
            newX = layout.paddingLeft + layout.trackWidth - layout.startX;
        }
        // Returns false without touching the marker when clamping leaves it where it is, e.g.
        // dragging the start marker further right while it already sits on the end marker.
        if (Double.compare(marker.getMarkerPointer(), newX) == 0) {
            return false;
        }
        marker.setPointer(newX);
        return true;
    }

    public void setStartMarker(StartMarker startMarker) {
        this.startMarker = startMarker;
    }

    public void setEndMarker(EndMarker endMarker) {
        this.endMarker = endMarker;
    }

    public void setSoundFile(SoundFile soundFile, long minimumDuration, long maximumDuration) {
        // Both bounds are stored before fitZoomToSound, which reads totalDuration for the zoom and
        // for the default end time.
        this.soundFile = soundFile;
        this.minRangeDuration = minimumDuration;
        this.totalDuration = maximumDuration;
        fitZoomToSound();
    }

    public final void initMarkersIfUnset() {
        // Any positive marker time is kept; otherwise start goes to 0 and end to the shorter of
        // totalDuration and the sound, e.g. min(30000, 45000) = 30000 ms.
        if (startMarker.getTime() > 0 || endMarker.getTime() > 0) {
            return;
        }
        startMarker.setTime(0);
        endMarker.setTime(Math.min(totalDuration, soundFile.getDurationMs()));
        viewportPath.reset();
        segments.reset();
        invalidate();
        notifyMarkersChanged();
    }

    public void setMarkersPositionListener(MarkersPositionListener markersPositionListener) {
        this.markersListener = markersPositionListener;
    }

    public void saveState(Bundle outState) {
        // Both markers and the selection write into the one Bundle, then the listener is notified,
        // so it must be set before saving.
        startMarker.saveState(outState);
        endMarker.saveState(outState);
        selection.saveState(outState);
        markersListener.onMarkersChanged();
    }

    public void restoreState(Bundle state) {
        // Only values are restored; caches are not cleared and no redraw is requested here.
        startMarker.restoreState(state);
        endMarker.restoreState(state);
        selection.restoreState(state);
    }

    /**
     * Per-frame geometry in pixels, written by updateLayout and read by drawing, time conversion,
     * segment building and the loader thread.
     */
    public static class LayoutState {
        public float paddingLeft;
        public float paddingRight;

        /**
         * startX and endX are the visible window's edges in unscaled track pixels; offsetLeft and
         * offsetRight are the visible parts of each padding.
         */
        public double startX;
        public double endX;
        public double offsetLeft;
        public double offsetRight;
        public double waveformWidth;

        public double trackWidth;
        public double trackWidthUnscaled;
        public double trackOffset;

        /**
         * Everything goes to zero; updateLayout refills every field on the next draw.
         */
        public void reset() {
            paddingLeft = 0;
            paddingRight = 0;
            startX = 0;
            endX = 0;
            offsetLeft = 0;
            offsetRight = 0;
            waveformWidth = 0;
            trackWidth = 0;
            trackWidthUnscaled = 0;
            trackOffset = 0;
        }

        @Override
        public String toString() {
            return "State{" +
                    "paddingLeft=" + paddingLeft +
                    ", paddingRight=" + paddingRight +
                    ", startX=" + startX +
                    ", endX=" + endX +
                    ", offsetLeft=" + offsetLeft +
                    ", offsetRight=" + offsetRight +
                    ", waveformWidth=" + waveformWidth +
                    ", trackWidth=" + trackWidth +
                    ", trackWidthUnscaled=" + trackWidthUnscaled +
                    ", trackOffset=" + trackOffset +
                    '}';
        }
    }

    /**
     * Holds the line points and the five pixel ranges, along with the viewport they were built for
     * so drawWaveform can tell when they are stale.
     */
    public static class SegmentState {
        /**
         * Four floats per pixel column; null until fitZoomToSound first calls allocate.
         */
        public float[] points;

        public final Viewport viewport = new Viewport();
        /**
         * -1 marks segments not yet built; updateSegments sets 0, 1, 3, 5, 6 or 8.
         */
        public int mode = -1;
        public int range1Start;
        public int range1End;
        public int range2Start;
        public int range2End;
        public int range3Start;
        public int range3End;
        public int range4Start;
        public int range4End;
        public int range5Start;
        public int range5End;

        /**
         * Clears the ranges and viewport but keeps the points, which the next build overwrites for
         * the columns it fills.
         */
        public void reset() {
            viewport.reset();
            mode = -1;
            range1Start = 0;
            range1End = 0;
            range2Start = 0;
            range2End = 0;
            range3Start = 0;
            range3End = 0;
            range4Start = 0;
            range4End = 0;
            range5Start = 0;
            range5End = 0;
        }

        public void allocate(int length) {
            // A fresh array replaces the old one, so earlier points are dropped.
            points = new float[length * 4];
            reset();
        }

        public void setRange1(int start, int end) {
            range1Start = start;
            range1End = end;
        }

        public void setRange2(int start, int end) {
            range2Start = start;
            range2End = end;
        }

        public void setRange3(int start, int end) {
            range3Start = start;
            range3End = end;
        }

        public void setRange4(int start, int end) {
            range4Start = start;
            range4End = end;
        }

        public void setRange5(int start, int end) {
            range5Start = start;
            range5End = end;
        }
    }

    /**
     * The background band path plus the viewport it was built for; an inner class so offsetPath
     * can read the view's style.
     */
    public class ViewportPath {
        public final Viewport viewport = new Viewport();
        public final Path path = new Path();

        public void reset() {
            viewport.reset();
            // rewind empties the path but keeps its internal storage for reuse.
            path.rewind();
        }

        public void offsetPath() {
            path.offset(0, style.getWaveformOffset());
        }
    }

    /**
     * Background thread that turns the sound into per-column top and bottom peaks. It computes
     * into the computed arrays, copies them into topPeaks and bottomPeaks for updateSegment, posts
     * a redraw, then waits until setParameters or cancel wakes it. computePeaks takes its geometry
     * from the view's layout and style at that moment; the stored parameters serve to detect
     * changes.
     */
    public class PeakLoader extends Thread {
        public int waveformWidth;
        public double trackWidth;
        public double centerY;
        public double trackOffset;
        public short[] topPeaks;
        public short[] bottomPeaks;
        public short[] computedTopPeaks;
        public short[] computedBottomPeaks;
        /**
         * changed is set and cleared under the loader's monitor; cancelled is also checked by the
         * wait loop.
         */
        public boolean cancelled;
        public boolean busy;
        public boolean changed;

        /**
         * The flag is set before notify so a loop blocked in wait() wakes, sees it and exits, and a
         * loop still computing sees it before it would wait. join then blocks the caller until
         * run() has returned.
         */
        public void cancel() {
            cancelled = true;
            synchronized (this) {
                notify();
            }
            try {
                join();
            } catch (InterruptedException ex) {
                // Ignored.
            }
        }

        /**
         * run copies only the shorter of each pair of lengths, so reallocating at a new width
         * keeps the copy within both arrays.
         */
        public void allocateBuffers(int width) {
            topPeaks = new short[width];
            bottomPeaks = new short[width];
            computedTopPeaks = new short[width];
            computedBottomPeaks = new short[width];
        }

        /**
         * This returns without waking the loader when nothing changed. updateSegment calls it for
         * every range of every rebuild, so only a real change of width, height, zoom or scroll
         * triggers a recomputation. A change made while the loader computes is kept in changed,
         * so the loader computes again instead of waiting.
         */
        public final void setParameters(int waveformWidth,
                                        double centerY,
                                        double trackWidth,
                                        double trackOffset) {
            synchronized (this) {
                if (this.waveformWidth == waveformWidth
                        && this.centerY == centerY
                        && this.trackWidth == trackWidth
                        && this.trackOffset == trackOffset) {
                    return;
                }
                this.waveformWidth = waveformWidth;
                this.centerY = centerY;
                this.trackWidth = trackWidth;
                this.trackOffset = trackOffset;
                changed = true;
            }
            // Object.notify must be called while holding the monitor; a loader blocked in wait()
            // resumes and finds changed set.
            synchronized (this) {
                notify();
            }
        }

        @Override
        public void run() {
            // Each pass computes once if a sound is loaded, posts a redraw even when none is, then
            // waits for a change.
            while (!cancelled) {
                if (busy) {
                    continue;
                }
                if (soundFile != null) {
                    busy = true;
                    // Peaks go into separate arrays first, so the arrays updateSegment reads
                    // change only during the copy.
                    soundFile.getFormat().computePeaks(computedTopPeaks, computedBottomPeaks,
                            (int) layout.waveformWidth,
                            style.getWaveHeight() / 2.0F, layout.trackWidth, layout.trackOffset);
                    System.arraycopy(computedTopPeaks, 0, topPeaks, 0,
                            Math.min(computedTopPeaks.length, topPeaks.length));
                    System.arraycopy(computedBottomPeaks, 0, bottomPeaks, 0,
                            Math.min(computedBottomPeaks.length, bottomPeaks.length));
                    busy = false;
                }
                // The redraw runs on the UI thread and clears the caches, so the next draw reads
                // the new peaks; its setParameters calls carry unchanged values and do not wake
                // the loader again.
                post(redrawRunnable);
                synchronized (this) {
                    try {
                        // The loop guards against spurious wakeups; changed is cleared on the way
                        // out so only later changes start another pass.
                        while (!cancelled && !changed) {
                            wait();
                        }
                    } catch (InterruptedException ex) {
                        // Ignored.
                    }
                    changed = false;
                }
            }
        }
    }

    /**
     * Callbacks to the host: marker changes after redraws, loads and saves, and seeks from taps
     * between the markers, with time in milliseconds.
     */
    public interface MarkersPositionListener {
        void onMarkersChanged();

        void onSeek(double time);
    }
}
