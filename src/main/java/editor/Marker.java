/*
 * Draggable image marker that pins a time position on a horizontally scrolling track. All
 * time-to-pixel conversion, move validation and scrolling go through a ViewportDelegate set by
 * setContainer. It keeps two linked values, a pixel pointer and a time: setTime derives the pixel,
 * while drags and setPointer derive the time. Each drag step asks the container to accept the
 * move. Holding the marker near either edge for the long-press timeout starts a timed auto-scroll
 * toward that end of the track. Subclasses supply the drawing offset and the normal and pressed
 * icons.
 */
package editor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.ringtone.UiUtils;

public abstract class Marker extends AppCompatImageView {

    private boolean dragging;
    private float touchX;
    /**
     * Distance in pixels from either container edge within which holding the marker starts
     * auto-scroll.
     */
    private final float edgeMargin;
    /**
     * Scales the auto-scroll duration: a larger value gives a shorter scroll over the same
     * distance.
     */
    private final float scrollSpeed;
    private final float lineWidth;

    // The pixel X of the marker
    private double markerPointer;

    // The time of this marker
    private double time;

    /**
     * Must be set before any positioning or touch, since every conversion and move goes through it
     * without a null check.
     */
    private ViewportDelegate container;

    private Handler handler = new Handler();
    private LongPressCallback longPressCallback = new LongPressCallback();

    private ScrollToStartAnimation scrollToStart = new ScrollToStartAnimation();
    private ScrollToEndAnimation scrollToEnd = new ScrollToEndAnimation();

    public Marker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlpha(1.0f);
        setFocusable(true);
        setFocusableInTouchMode(true);

        edgeMargin = UiUtils.dpToPx(72.0f);
        scrollSpeed = UiUtils.dpToPx(42.0f);
        lineWidth = UiUtils.dpToPx(2.0f);
    }

    public void setContainer(ViewportDelegate container) {
        this.container = container;
    }

    public double getMarkerPointer() {
        return markerPointer;
    }

    public double getTime() {
        return time;
    }

    public void updatePosition() {
        markerPointer = container.timeToX(time);
        placeAt(markerPointer);
    }

    public void updateLayout() {
        updatePosition();
    }

    /**
     * Places the marker at a pixel without changing its time (used while there is no sound).
     */
    public void setPixelPosition(float pointer) {
        markerPointer = pointer;
        placeAt(pointer);
    }

    public void setTime(double time) {
        this.time = time;
        updatePosition();
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void placeAt(double pointer) {
        // The view's left edge is placed getDelta pixels left of the pointer.
        setX((float) (pointer - getDelta()));
    }

    public void movePointerBy(double delta) {
        setPointerValue(markerPointer + delta);
    }

    public void setPointer(double pointer) {
        setPointerValue(pointer);
    }

    public boolean isDragging() {
        return dragging;
    }

    public void saveState(Bundle state) {
        // The key includes the subclass's simple name, so different marker kinds can share one
        // bundle without overwriting each other.
        state.putDouble("markerTime:" + getClass().getSimpleName(), time);
    }

    public void restoreState(Bundle state) {
        if (state != null && state.containsKey("markerTime:" + getClass().getSimpleName())) {
            // Only the time is restored; the marker does not move until updatePosition runs.
            this.time = state.getDouble("markerTime:" + getClass().getSimpleName());
        }
    }

    public void cancelCallbacks(boolean cancelAnimations) {
        handler.removeCallbacks(longPressCallback);
        // Passing false keeps an ongoing auto-scroll running and drops only the pending
        // long-press.
        if (cancelAnimations) {
            handler.removeCallbacks(scrollToStart);
            handler.removeCallbacks(scrollToEnd);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;
        }
        // Every touch is consumed, so the marker receives the whole gesture.
        return true;
    }


    private void onTouchDown(MotionEvent event) {
        dragging = true;
        touchX = event.getRawX();
        requestFocus();
        setImageDrawable(getPressedIcon());
        cancelCallbacks(true);
        handler.postDelayed(longPressCallback, ViewConfiguration.getLongPressTimeout());
        container.refresh();
    }

    // With dx being the distance the pointer has been dragged since the
    // previous touchDown or touchDragged
    private void onTouchMove(MotionEvent event) {
        float dx = event.getRawX() - touchX;
        // touchX advances only when the container accepts the move. A rejected move's distance is
        // therefore carried into the next attempt.
        if (container.moveMarker(this, markerPointer + dx)) {
            touchX = event.getRawX();
            cancelCallbacks(false);
            if (dragging) {
                // Each further move toward a nearby edge restarts the long-press timer, so holding
                // still near the edge for the timeout starts auto-scroll. Pulling back inward by
                // more than 5 px cancels any running scroll.
                if (isDraggingOutward(dx)) {
                    handler.postDelayed(longPressCallback, ViewConfiguration.getLongPressTimeout());
                } else if (isDraggingInward(dx)) {
                    cancelCallbacks(true);
                }
            }
            container.refresh();
        }
    }

    private boolean isDraggingOutward(float dx) {
        return isNearStart() && (-dx) > 0 ||
                isNearEnd() && (dx) > 0;
    }

    private boolean isDraggingInward(float dx) {
        return isNearStart() && (dx) > 5 ||
                isNearEnd() && (-dx) > 5;
    }


    private void onTouchUp() {
        dragging = false;
        setImageDrawable(getNormalIcon());
        cancelCallbacks(true);
        container.refresh();
    }

    private void setPointerValue(double pos) {
        this.markerPointer = pos;
        time = container.xToTime(markerPointer, true);
    }

    private boolean isNearStart() {
        return markerPointer < edgeMargin;
    }

    private boolean isNearEnd() {
        return markerPointer > container.getContainerWidth() - edgeMargin;
    }

    double getPixelOffset() {
        // Fraction of the time range, scaled to track pixels. For example, time 15 in a 0 to 60
        // range on a 1000 px track gives 250.
        return container.getTrackWidth() * (time / (container.getEndTime() - container.getStartTime()));
    }

    protected abstract double getDelta();

    protected abstract Drawable getNormalIcon();

    protected abstract Drawable getPressedIcon();

    private class LongPressCallback implements Runnable {
        @Override
        public void run() {
            // Pending scrolls are removed first. stop() clears the deadline, so each posted
            // animation computes a new velocity.
            cancelCallbacks(true);
            if (isNearStart()) {
                scrollToStart.stop();
                handler.post(scrollToStart);
            }
            if (isNearEnd()) {
                scrollToEnd.stop();
                handler.post(scrollToEnd);
            }
        }
    }

    private abstract class ScrollAnimation implements Runnable {
        // Deadline when the animation stops
        private long deadlineNanos;
        // Current velocity
        private double velocity;

        abstract double computeVelocity();
        abstract boolean isAtBound(double value, boolean withThreshold);

        @Override
        public void run() {
            // Inclusive check: once time reaches the bound, the animation ends without reposting.
            if (isAtBound(time, true)) {
                return;
            }
            // A zero deadline marks an animation that has not started yet.
            if (deadlineNanos == 0 ){
                startAnimation();
                handler.post(this); // Restart with the computed velocity and deadline
                return;
            }
            long correctedDeadlineNanos = deadlineNanos - System.nanoTime();
            if (correctedDeadlineNanos <= 0) {
                return;
            }
            // Remaining time in whole tenths of a second. Example: velocity 840 px and scrollSpeed
            // 84 px give a 2 s deadline, so the first step has delta 20 and dx 42. Velocity then
            // grows to 882, and later steps get larger as delta shrinks.
            long delta = (correctedDeadlineNanos / 100000000); // Unit is 0.1 second
            float dx = (float) (velocity / delta);
            // A step that would land strictly past the bound is skipped, but the loop still
            // reposts while time has not reached the bound.
            if (!isAtBound(container.xToTime(markerPointer + dx, true), false)) {
                velocity += dx;
                if (container.moveMarker(Marker.this, markerPointer + dx)) {
                    // The viewport scrolls by dx only if the container accepted the marker move.
                    container.scrollTo(dx);
                }
            }
            if (!isAtBound(time, true)) {
                handler.postDelayed(this, 100);
            }
        }

        void stop() {
            deadlineNanos = 0;
        }

        private void startAnimation() {
            velocity = computeVelocity();
            // The duration is |velocity| / (5 × scrollSpeed) seconds, converted to nanoseconds, so
            // longer distances scroll for longer.
            deadlineNanos = System.nanoTime() + (long) (Math.abs(velocity) / (scrollSpeed * 5) * 1000000000);
        }
    }

    private class ScrollToStartAnimation extends ScrollAnimation {
        @Override
        double computeVelocity() {
            // Negative: the pixel distance back to the track start, so steps move left.
            return 0 - getPixelOffset();
        }

        @Override
        boolean isAtBound(double value, boolean withThreshold) {
            return withThreshold ? value <= container.getStartTime() : value < container.getStartTime();
        }
    }

    private class ScrollToEndAnimation extends  ScrollAnimation{

        @Override
        double computeVelocity() {
            // Positive: the pixels remaining to the track end.
            return (container.getTrackWidth() - getPixelOffset());
        }

        @Override
        boolean isAtBound(double value, boolean withThreshold) {
            return withThreshold ? value >= container.getEndTime() : value > container.getEndTime();
        }
    }
}
