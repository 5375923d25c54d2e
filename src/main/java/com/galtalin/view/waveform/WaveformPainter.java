/*
 * Holds a fixed set of paints and turns WaveformView's drawing calls into Canvas calls, converting
 * the view's double coordinates to floats. The view must call setSize and setBands before drawing,
 * because the right padding, marker lines, playhead, padding and labels read the width, height and
 * band edges stored there. drawSegments picks a row of SEGMENT_KINDS by the segment mode and draws
 * the five point ranges of WaveformView.SegmentState, each with the wave paint that row names.
 */
package com.galtalin.view.waveform;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.ringtone.UiUtils;

/**
 * Draws WaveformView's parts with paints of its own. Positions come from the view and its
 * WaveformStyle; setSize and setBands keep the view's size and its two bands.
 */
public class WaveformPainter {
    /** Paint kind per segment range (1..5) for each WaveformView segment mode: 0 outside the markers, 1 inside, 2 played. */
    private static final int[][] SEGMENT_KINDS = new int[9][];

    static {
        // Each row has five entries, one per segment range, and each entry indexes wavePaints. For
        // mode 3, ranges 1 and 5 are outside, 2 and 4 inside and 3 played. Rows 2, 4 and 7 stay
        // null, so drawSegments draws nothing for those modes.
        SEGMENT_KINDS[0] = new int[]{0, 0, 1, 0, 0};
        SEGMENT_KINDS[1] = new int[]{0, 2, 0, 1, 0};
        SEGMENT_KINDS[3] = new int[]{0, 1, 2, 1, 0};
        SEGMENT_KINDS[5] = new int[]{0, 1, 0, 2, 0};
        SEGMENT_KINDS[6] = new int[]{0, 2, 2, 2, 0};
        SEGMENT_KINDS[8] = new int[]{0, 1, 2, 2, 0};
    }

    private final Paint bandPaint = fill(Color.rgb(38, 50, 56));
    private final Paint halfBandPaint = fill(Color.rgb(55, 71, 79));
    private final Paint trackPaint = fill(Color.rgb(25, 32, 36));
    private final Paint paddingPaint = fill(Color.rgb(90, 90, 90));
    private final Paint selectionPaint = fill(Color.argb(60, 255, 193, 7));
    private final Paint linePaint = stroke(Color.rgb(120, 144, 156), 1.0F);
    private final Paint markerPaint = stroke(Color.rgb(255, 193, 7), 2.0F);
    private final Paint playheadPaint = stroke(Color.WHITE, 2.0F);
    /**
     * Indexed by the kinds in SEGMENT_KINDS: 0 outside the markers, 1 inside, 2 played.
     */
    private final Paint[] wavePaints = {
            stroke(Color.rgb(96, 125, 139), 1.0F),
            stroke(Color.rgb(3, 169, 244), 1.0F),
            stroke(Color.rgb(139, 195, 74), 1.0F)};
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One spacing reused as the label offset from a line, the stem circle's radius, the label's
     * distance from bottomBand and the arrowhead size.
     */
    private final float gap = UiUtils.dpToPx(4.0F);
    private int width;
    private int height;
    private float topBand;
    private float bottomBand;

    public WaveformPainter() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(UiUtils.dpToPx(12.0F));
        // Waveform lines are drawn without antialiasing, overriding the flag that stroke() sets.
        for (Paint paint : wavePaints) {
            paint.setAntiAlias(false);
        }
    }

    private static Paint fill(int color) {
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private static Paint stroke(int color, float widthDp) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiUtils.dpToPx(widthDp));
        return paint;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The bottom of the tick band and the top of the markers' band. */
    public void setBands(float topBand, float bottomBand) {
        this.topBand = topBand;
        this.bottomBand = bottomBand;
    }

    public float getTextHeight() {
        // Ascent is negative, so descent minus ascent is the full line height; drawMarkerLabel
        // adds it to topBand to put its baseline one text line below the tick band.
        final Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    public void fillRect(Canvas canvas, double left, double top, double right, double bottom) {
        canvas.drawRect((float) left, (float) top, (float) right, (float) bottom, bandPaint);
    }

    /** Shades the first half of a tick's cell, so neighbouring ticks read apart. */
    public void fillHalfRect(Canvas canvas, double left, double top, double right, double bottom) {
        canvas.drawRect((float) left, (float) top, (float) right, (float) bottom, halfBandPaint);
    }

    public void drawTickLine(Canvas canvas, double x1, float y1, double x2, float y2) {
        canvas.drawLine((float) x1, y1, (float) x2, y2, linePaint);
    }

    public void drawTickLabel(Canvas canvas, String label, double x, float baseline) {
        canvas.drawText(label, (float) x + gap, baseline, textPaint);
    }

    /** The lines closing the tick band (at top) and opening the markers' band (at bottom). */
    public void drawBaseline(Canvas canvas, double left, float top, double right, float bottom) {
        canvas.drawLine((float) left, top, (float) right, top, linePaint);
        canvas.drawLine((float) left, bottom, (float) right, bottom, linePaint);
    }

    public void drawViewportPath(Canvas canvas, Path path) {
        canvas.drawPath(path, trackPaint);
    }

    public void drawSegments(Canvas canvas, WaveformView.SegmentState segments) {
        // A missing point array, a negative mode or a mode without a row draws nothing.
        if (segments.points == null || segments.mode < 0 || SEGMENT_KINDS[segments.mode] == null) {
            return;
        }
        final int[] kinds = SEGMENT_KINDS[segments.mode];
        drawRange(canvas, segments.points, segments.range1Start, segments.range1End, wavePaints[kinds[0]]);
        drawRange(canvas, segments.points, segments.range2Start, segments.range2End, wavePaints[kinds[1]]);
        drawRange(canvas, segments.points, segments.range3Start, segments.range3End, wavePaints[kinds[2]]);
        drawRange(canvas, segments.points, segments.range4Start, segments.range4End, wavePaints[kinds[3]]);
        drawRange(canvas, segments.points, segments.range5Start, segments.range5End, wavePaints[kinds[4]]);
    }

    private void drawRange(Canvas canvas, float[] points, int start, int end, Paint paint) {
        // Each line takes four floats (x0, y0, x1, y1), so range indexes count lines: start 2 and
        // end 5 draws floats 8 to 19. A range that is empty or runs past the array is skipped
        // whole rather than drawn in part.
        if (start < end && end * 4 <= points.length) {
            canvas.drawLines(points, start * 4, (end - start) * 4, paint);
        }
    }

    public void drawMarkerLine(Canvas canvas, double x, float lineWidth) {
        // The width stays set on markerPaint afterwards, so drawMarkerStem's circle is stroked
        // with the width of the last marker line drawn.
        markerPaint.setStrokeWidth(lineWidth);
        canvas.drawLine((float) x, 0, (float) x, height, markerPaint);
    }

    /** A knob on the marker line at the waveform's middle. */
    public void drawMarkerStem(Canvas canvas, double x, float centerY) {
        canvas.drawCircle((float) x, centerY, gap, markerPaint);
    }

    /** The start label ends left of its line, the end label starts right of it, under the tick band. */
    public void drawMarkerLabel(Canvas canvas, boolean start, double x, String label) {
        // For a start marker at x 200, a gap of 8 px and a 50 px label, the text runs from 142 to
        // 192.
        final float textX = start ? (float) x - gap - textPaint.measureText(label) : (float) x + gap;
        canvas.drawText(label, textX, topBand + getTextHeight(), textPaint);
    }

    public void fillSelection(Canvas canvas, double left, double top, double right, double bottom) {
        canvas.drawRect((float) left, (float) top, (float) right, (float) bottom, selectionPaint);
    }

    /**
     * The length of the range, centred between the markers above the markers' band; with
     * drawRange also an arrow line from marker to marker under it.
     */
    public void drawSelectionLabel(Canvas canvas, double startX, double endX, String label, boolean drawRange) {
        final float centerX = (float) ((startX + endX) / 2);
        final float baseline = bottomBand - gap;
        // Subtracting half the measured width centres the text: for markers at 100 and 300 and a
        // 40 px label, it starts at 180.
        canvas.drawText(label, centerX - textPaint.measureText(label) / 2, baseline, textPaint);
        if (drawRange) {
            // The arrow runs one gap below bottomBand, and each end gets two short diagonals whose
            // tips sit on the marker, so the heads point outward.
            final float y = bottomBand + gap;
            canvas.drawLine((float) startX, y, (float) endX, y, linePaint);
            canvas.drawLine((float) startX, y, (float) startX + gap, y - gap, linePaint);
            canvas.drawLine((float) startX, y, (float) startX + gap, y + gap, linePaint);
            canvas.drawLine((float) endX, y, (float) endX - gap, y - gap, linePaint);
            canvas.drawLine((float) endX, y, (float) endX - gap, y + gap, linePaint);
        }
    }

    public void drawPlayheadLine(Canvas canvas, double x) {
        // The playhead spans only the band between the tick row and the markers' band, not the
        // full height.
        canvas.drawLine((float) x, topBand, (float) x, bottomBand, playheadPaint);
    }

    public void drawLeftPadding(Canvas canvas, double paddingWidth) {
        canvas.drawRect(0, topBand, (float) paddingWidth, bottomBand, paddingPaint);
    }

    public void drawRightPadding(Canvas canvas, double paddingWidth) {
        // Measured back from the width given to setSize, so that value must match the current view
        // size.
        canvas.drawRect((float) (width - paddingWidth), topBand, width, bottomBand, paddingPaint);
    }
}
