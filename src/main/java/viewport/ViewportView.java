/*
 * Turns touch gestures into changes of a Viewport over content that spans -1..1. A drag moves the
 * viewport, and a fling moves it through an OverScroller. A pinch rescales it around the fingers'
 * focus. Double-tap, zoomIn and zoomOut animate a fixed zoom through ZoomAnimator. Drags and
 * flings work in a pixel space the size of the full content at the current zoom. computeScroll
 * advances both animations each frame. Every change to currentViewport passes through setViewport,
 * so subclass hooks can adjust or reject it. Left and right edge glows show when horizontal
 * movement passes the content's limits.
 */
package viewport;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import com.galtalin.util.PointD;
import com.galtalin.view.common.Viewport;

/**
 * View that pans and zooms a Viewport over the content range -1..1 on both axes. Viewport y grows
 * upward (top > bottom), while pixel y grows downward. Subclasses draw the content and call
 * drawOverlay.
 */
public class ViewportView extends View {

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OverScroller scroller;
    /**
     * Animates a zoom amount. computeScroll applies its current value to previousViewport around
     * zoomFocalPoint on each frame.
     */
    private ZoomAnimator zoomAnimator;
    private Rect contentRect = new Rect();
    private Viewport currentViewport = new Viewport();
    /**
     * Scratch viewport in which candidates are built before setViewport copies an accepted one
     * into currentViewport.
     */
    private Viewport tempViewport = new Viewport();
    /**
     * The point, in viewport units, that a zoom keeps fixed. Pinch, double-tap and zoomIn/zoomOut
     * overwrite it in place, while setVisibleWidth replaces the object.
     */
    private PointD zoomFocalPoint = new PointD();
    /**
     * Snapshot taken at touch-down, pinch start, fling start and zoomIn/zoomOut. Pinch and
     * animated zoom scale from this snapshot rather than the current viewport, so their steps do
     * not compound.
     */
    private Viewport previousViewport = new Viewport();
    private Point fullSizePoint = new Point();
    private EdgeEffect leftEdgeEffect;
    private EdgeEffect rightEdgeEffect;
    /**
     * These flags make a fling's onAbsorb fire at most once per side. releaseEdges clears them at
     * touch-down and at fling start.
     */
    private boolean leftEdgePulled;
    private boolean rightEdgePulled;

    public ViewportView(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public ViewportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public ViewportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewportView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr) {
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);
        scroller = new OverScroller(context);
        zoomAnimator = new ZoomAnimator(context);
        leftEdgeEffect = new EdgeEffect(context);
        rightEdgeEffect = new EdgeEffect(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // contentRect starts at 0,0, so positions inside it are view-local pixels.
        contentRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors must see every event. The gesture detector is therefore called
        // unconditionally before the two results are combined.
        boolean retVal = scaleDetector.onTouchEvent(event);
        retVal = gestureDetector.onTouchEvent(event) || retVal;
        return retVal || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        boolean needsInvalidate = false;

        // A fling's pixel position is converted back into a viewport origin.
        if (scroller.computeScrollOffset()) {
            needsInvalidate = updateScrollPosition(scroller.getCurrX(), scroller.getCurrY());
        }

        if (zoomAnimator.computeZoom()) {
            // Each frame rescales the snapshot by 1 minus the animator's current value; a value of
            // 0.25 gives a factor of 0.75. Because the base is the snapshot, steps do not
            // compound.
            tempViewport.copyFrom(previousViewport);
            if (tempViewport.zoomAt(zoomFocalPoint, 1.0 - zoomAnimator.getCurrentZoom())) {
                if (setViewport(tempViewport.getXMin(), tempViewport.getYMin(), tempViewport.getXMax(), tempViewport.getYMax())) {
                    needsInvalidate = true;
                }
            }
        }

        // Fling frames already invalidate through setViewportOrigin. This call covers zoom steps
        // and edge absorbs.
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Animates a zoom about the viewport's centre by getZoomInAmount. Any running zoom is stopped
     * and the snapshot is retaken, so the new zoom starts from the current viewport.
     */
    public void zoomIn() {
        final double newZoom = getZoomInAmount();
        if (newZoom == 0.0) {
            return;
        }

        previousViewport.copyFrom(currentViewport);
        zoomAnimator.forceFinished(true);
        zoomAnimator.startZoom(newZoom);
        zoomFocalPoint.set(
                (currentViewport.getXMax() + currentViewport.getXMin()) / 2,
                (currentViewport.getYMax() + currentViewport.getYMin()) / 2);
        postInvalidateOnAnimation();
    }

    public void zoomOut() {
        final double newZoom = getZoomOutAmount();
        if (newZoom == 0.0) {
            return;
        }

        previousViewport.copyFrom(currentViewport);
        zoomAnimator.forceFinished(true);
        zoomAnimator.startZoom(newZoom);
        zoomFocalPoint.set(
                (currentViewport.getXMax() + currentViewport.getXMin()) / 2,
                (currentViewport.getYMax() + currentViewport.getYMin()) / 2);
        postInvalidateOnAnimation();
    }

    protected Rect getContentRect() {
        return contentRect;
    }

    protected Viewport getCurrentViewport() {
        return currentViewport;
    }

    /**
     * Sets the width to newZoom viewport units at once, keeping the left edge and vertical centre
     * fixed; for example, width 0.5 and newZoom 1.0 give a factor of 2.0. It replaces
     * zoomFocalPoint, so a point obtained earlier from getZoomFocalPoint is no longer the live
     * one.
     */
    protected void setVisibleWidth(double newZoom) {
        double zoom = currentViewport.width();
        double target = newZoom / zoom;
        zoomFocalPoint = new PointD(currentViewport.getXMin(), currentViewport.centerY());
        tempViewport.copyFrom(currentViewport);
        if (tempViewport.zoomAt(zoomFocalPoint, target)) {
            if (setViewport(tempViewport.getXMin(), tempViewport.getYMin(), tempViewport.getXMax(), tempViewport.getYMax())) {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * The coordinates (left, bottom, right, top) reach only the setViewport(Viewport, ...) hook, which also
     * receives tempViewport. What gets committed is tempViewport itself, and only if both the hook
     * and Viewport.isValid accept it.
     */
    protected boolean setViewport(double x1, double y1, double x2, double y2) {
        if (!setViewport(tempViewport, x1, y1, x2, y2) || !Viewport.isValid(tempViewport)) {
            return false;
        }
        currentViewport.copyFrom(tempViewport);
        return true;
    }

    /**
     * dx and dy are pixel distances from the gesture detector. They are scaled into viewport
     * units, and y is negated because viewport y grows upward. For example, dx 100 on a 1000-pixel
     * rect showing width 0.5 moves xMin by 0.05.
     */
    protected void scrollBy(float dx, float dy) {
        double newX = dx * currentViewport.width() / contentRect.width();
        double newY = -dy * currentViewport.height() / contentRect.height();

        computeFullSize(fullSizePoint);
        // Pixel x of the requested left edge within the full content, before clamping. With a full
        // width of 2000, xMin -1.0 and newX -0.05, prevX is -50, which is past the left limit.
        int prevX = (int) ((fullSizePoint.x * (currentViewport.getXMin() + newX - -1.0)) / 2.0);
        // No glow is shown when the whole x range is visible, since nothing can scroll then.
        boolean canScrollX = currentViewport.getXMin() > -1.0 || currentViewport.getXMax() < 1.0;
        setViewportOrigin(currentViewport.getXMin() + newX, currentViewport.getYMax() + newY);
        if (canScrollX && prevX < 0) {
            leftEdgeEffect.onPull((float) prevX / contentRect.width());
            leftEdgePulled = true;
        }
        if (canScrollX && prevX > fullSizePoint.x - contentRect.width()) {
            // The overshoot is given as a fraction of the view width. With a full width of 2000, a
            // view of 1000 and prevX 1050, the value is 0.05.
            rightEdgeEffect.onPull((prevX - fullSizePoint.x + contentRect.width()) / (float) contentRect.width());
            rightEdgePulled = true;
        }
    }

    /**
     * Subclasses call this after drawing their content. Each glow is drawn along a vertical edge
     * by rotating the canvas: -90 degrees about the bottom-left corner for the left glow, 90
     * degrees about the top-right corner for the right glow. Height and width are swapped in
     * setSize to match the rotation.
     */
    protected void drawOverlay(Canvas canvas) {
        boolean needsInvalidate = false;

        //Left
        if (!leftEdgeEffect.isFinished()) {
            final int restore = canvas.save();
            canvas.translate(contentRect.left, contentRect.bottom);
            canvas.rotate(-90.0f, 0.0f,0.0f);
            leftEdgeEffect.setSize(contentRect.height(), contentRect.width());
            if (leftEdgeEffect.draw(canvas)) {
                needsInvalidate = true;
            }
            // Restoring undoes the translate and rotate, so drawing after the overlay is
            // unaffected.
            canvas.restoreToCount(restore);
        }

        //Right
        if (!rightEdgeEffect.isFinished()) {
            final int restore = canvas.save();
            canvas.translate(contentRect.right, contentRect.top);
            canvas.rotate(90.0f,0.0f,0.0f);
            rightEdgeEffect.setSize(contentRect.height(), contentRect.width());
            if (rightEdgeEffect.draw(canvas)) {
                needsInvalidate = true;
            }
            canvas.restoreToCount(restore);
        }

        // Frames keep coming while either glow is still animating.
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Returns the live object, which later zooms change in place.
     */
    public PointD getZoomFocalPoint() {
        return zoomFocalPoint;
    }

    /**
     * Default hooks accept every viewport and set it to the given edges.
     */
    protected boolean setViewport(Viewport viewport, double x1, double y1, double x2, double y2) {
        viewport.set(x1, y1, x2, y2);
        return true;
    }

    /**
     * Pinch uses this hook to build its candidate. The edges it produces then pass through
     * setViewport(Viewport, ...) as well.
     */
    protected boolean setViewportSnapped(Viewport viewport, double x1, double y1, double x2, double y2) {
        viewport.set(x1, y1, x2, y2);
        return true;
    }

    /**
     * An amount is 1 minus the new width over the current one, so zoom-out's is negative.
     * Returning 0 from either amount disables that zoom action, including double-tap for zoom-in.
     */
    protected double getZoomInAmount() {
        return 0.25;
    }

    protected double getZoomOutAmount() {
        return -0.25;
    }

    /**
     * Converts the scroller's pixel position, measured from the content's top-left, into the
     * viewport's left and top edges. For example, a full width of 2000 and x 500 give percX 0.5
     * and xMin -0.5.
     */
    private boolean updateScrollPosition(int x, int y) {
        computeFullSize(fullSizePoint);
        boolean needsInvalidate = false;

        final boolean canScrollX = currentViewport.getXMin() > -1.0 || currentViewport.getXMax() < 1.0;
        // The glow absorbs the fling's current velocity once. The pulled flag blocks a repeat
        // until releaseEdges runs.
        if (canScrollX && x < 0 && leftEdgeEffect.isFinished() && !leftEdgePulled) {
            leftEdgeEffect.onAbsorb((int) VelocityCurve.getCurrentVelocity(scroller));
            leftEdgePulled = true;
            needsInvalidate = true;
        } else if (canScrollX && x > fullSizePoint.x - contentRect.width() &&
                rightEdgeEffect.isFinished() && !rightEdgePulled) {
            rightEdgeEffect.onAbsorb((int) VelocityCurve.getCurrentVelocity(scroller));
            rightEdgePulled = true;
            needsInvalidate = true;
        }

        final double percX = 2.0 * x / fullSizePoint.x;
        final double percY = 2.0 * y / fullSizePoint.y;
        // The return value only says whether a glow started, since moving the origin invalidates
        // on its own.
        setViewportOrigin(-1.0 + percX, 1.0 - percY);
        return needsInvalidate;
    }

    /**
     * Maps a view pixel to viewport units and returns false outside contentRect. y is measured up
     * from the rect's bottom. For example, a 1000-pixel-high rect, yMin 0, height 1 and pixel y
     * 250 give 0.75.
     */
    private boolean pixelToViewport(double x, double y, PointD pointOut) {
        if (!contentRect.contains((int) x, (int) y)) {
            return false;
        }
        double newX = currentViewport.getXMin() +
                (x - contentRect.left) * currentViewport.width() / contentRect.width();
        double newY = currentViewport.getYMin() +
                (y - contentRect.bottom) * currentViewport.height() / -contentRect.height();
        pointOut.set(newX, newY);
        return true;
    }

    private void releaseEdges() {
        rightEdgePulled = false;
        leftEdgePulled = false;
        leftEdgeEffect.onRelease();
        rightEdgeEffect.onRelease();
    }

    /**
     * Starts an OverScroller fling in full-content pixels. The start is the left/top edge's offset
     * from the content's top-left, and the bounds keep the view inside the content. Overscroll of
     * up to half the view size is allowed on each axis. For example, a full width of 2000 and xMin
     * -0.5 give startX 500.
     */
    private void fling(int velocityX, int velocityY) {
        releaseEdges();
        computeFullSize(fullSizePoint);
        previousViewport.copyFrom(currentViewport);
        int startX = (int) (fullSizePoint.x * (previousViewport.getXMin() - -1.0) / 2.0);
        int startY = (int) (fullSizePoint.y * (1.0 - previousViewport.getYMax()) / 2.0);
        scroller.forceFinished(true);

        scroller.fling(
                startX,
                startY,
                velocityX,
                velocityY,
                0, fullSizePoint.x - contentRect.width(),
                0, fullSizePoint.y - contentRect.height(),
                contentRect.width() / 2,
                contentRect.height() / 2);
        postInvalidateOnAnimation();
    }

    // Pixel size of the whole -1..1 content range at the current zoom
    private void computeFullSize(Point point) {
        // For example, a 1000-pixel-wide rect showing width 0.5 gives 2 / 0.5 = 4, so fullX is
        // 4000.
        double viewportXAxisSize = 2.0 / currentViewport.width();
        double viewportYAxisSize = 2.0 / currentViewport.height();
        int fullX = (int) (contentRect.width() * viewportXAxisSize);
        int fullY = (int) (contentRect.height() * viewportYAxisSize);
        point.set(fullX, fullY);
    }

    private void setViewportOrigin(double x1, double y1) {
        double width = currentViewport.width();
        double height = currentViewport.height();
        // Clamps the corner so that the viewport, at its current size, stays inside -1..1. For
        // example, width 0.5 limits x1 to -1..0.5, and y1 is the upper edge with the lower edge at
        // y1 minus height.
        x1 = Math.max(-1.0, Math.min(x1, 1.0 - width));
        y1 = Math.max(-1.0 + height, Math.min(y1, 1.0));
        if (setViewport(x1, y1 - height, x1 + width, y1)) {
            postInvalidateOnAnimation();
        }
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                private float spanStartX;
                private float spanStartY;

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Spans and the viewport are recorded once per gesture, and each onScale
                    // compares against them.
                    spanStartX = ScaleSpanMeasure.getCurrentSpanX(detector);
                    spanStartY = ScaleSpanMeasure.getCurrentSpanY(detector);
                    previousViewport.copyFrom(currentViewport);
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float spanX = ScaleSpanMeasure.getCurrentSpanX(detector);
                    float spanY = ScaleSpanMeasure.getCurrentSpanY(detector);
                    // Spreading the fingers shrinks the width. A start span of 200, a current span
                    // of 400 and width 1.0 at the gesture's start give 0.5.
                    double newWidth = spanStartX / spanX * previousViewport.width();
                    double newHeight = spanStartY / spanY * previousViewport.height();
                    float focusX = detector.getFocusX();
                    float focusY = detector.getFocusY();
                    pixelToViewport(focusX, focusY, zoomFocalPoint);
                    double left = zoomFocalPoint.x - (focusX - contentRect.left) *
                            newWidth / contentRect.width();
                    // The corner is placed so the focal point stays under the fingers at the new
                    // size. The value named top is measured up from the bottom and is passed as
                    // the minimum y.
                    double top = zoomFocalPoint.y - (contentRect.bottom - focusY) *
                            newHeight / contentRect.height();
                    // setViewportSnapped may adjust tempViewport before setViewport checks and
                    // commits it. Returning false makes ScaleGestureDetector treat this step as
                    // not handled.
                    if (setViewportSnapped(tempViewport, left, top, left + newWidth, top + newHeight)) {
                        if (setViewport(tempViewport.getXMin(), tempViewport.getYMin(), tempViewport.getXMax(), tempViewport.getYMax())) {
                            postInvalidateOnAnimation();
                            return true;
                        }
                    }
                    return false;
                }
            };

    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Touch-down stops a running fling and resets the glows. Returning true lets
                    // GestureDetector deliver the later scroll and fling callbacks.
                    releaseEdges();
                    previousViewport.copyFrom(currentViewport);
                    scroller.forceFinished(true);
                    postInvalidateOnAnimation();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Zooms about the tapped point, scaling previousViewport, which onDown also
                    // snapshots for this touch. A tap outside contentRect stops any zoom animation
                    // without starting a new one.
                    zoomAnimator.forceFinished(true);
                    double newZoom = getZoomInAmount();
                    if (newZoom == 0.0) {
                        return true;
                    }
                    double x = e.getX();
                    double y = e.getY();
                    if (pixelToViewport(x, y, zoomFocalPoint)) {
                        zoomAnimator.startZoom(newZoom);
                    }
                    postInvalidateOnAnimation();
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    scrollBy(distanceX, distanceY);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Velocities are negated because moving the finger right moves the scroll
                    // position left. The x velocity is also doubled.
                    fling((int) (velocityX * -2), (int) -velocityY);
                    return true;
                }
            };
}
