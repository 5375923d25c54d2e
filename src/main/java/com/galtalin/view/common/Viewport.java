/*
 * Mutable rectangle that zooms around a point. zoomAt scales width and height by one factor,
 * refuses sizes outside the allowed limits, and shifts the result back inside [-1, 1]. The public
 * fields can be assigned directly, or through set, copyFrom, reset or a Parcel. writeToParcel and
 * readFromParcel use the order xMin, yMin, xMax, yMax.
 */
package com.galtalin.view.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtalin.util.PointD;

/**
 * Rectangular visible region inside the normalized range [-1, 1] on both axes.
 */
public class Viewport implements Parcelable {

    /**
     * Each side must stay between about 0.001 and 2, and 2 is the width of the whole [-1, 1]
     * range.
     */
    private static final double CONST_MIN_VIEWPORT_HEIGHT = 1E-3f;
    private static final double CONST_MIN_VIEWPORT_WIDTH = 1E-3f;
    private static final double CONST_MAX_VIEWPORT_HEIGHT = 2f;
    private static final double CONST_MAX_VIEWPORT_WIDTH = 2f;

    public double xMin;
    public double yMin;
    public double xMax;
    public double yMax;

    public Viewport() {
        xMin = -1;
        yMin = -1;
        xMax = 1;
        yMax = 1;
    }


    /**
     * An inverted rectangle has a negative width or height and fails this check.
     */
    public static boolean isValid(Viewport viewport) {
        return isValidWidth(viewport.width()) && isValidHeight(viewport.height());
    }

    public static boolean isValidWidth(double width) {
        return width >= CONST_MIN_VIEWPORT_WIDTH && width <= CONST_MAX_VIEWPORT_WIDTH;
    }

    public static boolean isValidHeight(double height) {
        return height >= CONST_MIN_VIEWPORT_HEIGHT
                && height <= CONST_MAX_VIEWPORT_HEIGHT;
    }

    public static double maxSpan() {
        return CONST_MAX_VIEWPORT_WIDTH;
    }

    public void copyFrom(Viewport other) {
        xMin = other.xMin;
        yMin = other.yMin;
        xMax = other.xMax;
        yMax = other.yMax;
    }

    public final double width() {
        return xMax - xMin;
    }

    /**
     * Uses the anchor when it lies inside, otherwise the centre, and keeps that point at the same
     * fractional position while scaling. Returns false and changes nothing when the new width or
     * height falls outside the limits, which includes any factor of zero or below. An empty
     * viewport never contains the anchor and gets a new width of 0, so the divisions below are
     * never reached with a zero width.
     */
    public boolean zoomAt(PointD anchor, double factor) {
        double centerX;
        double centerY;
        if (containsPoint(anchor.x, anchor.y)) {
            centerX = anchor.x;
            centerY = anchor.y;
        } else {
            centerX = centerX();
            centerY = centerY();
        }

        final double newWidth = width() * factor;
        final double newHeight = height() * factor;

        if (isValidWidth(newWidth) && isValidHeight(newHeight)) {
            // Example on the full range with anchor (0.5, 0) and factor 0.5: the new width is 1.
            // xMin = 0.5 - (1.5 / 2) * 1 = -0.25 and xMax = 0.5 + (0.5 / 2) * 1 = 0.75, so the
            // anchor still sits three quarters of the way across.
            double newXMin = centerX - ((centerX - xMin) / width()) * newWidth;
            double newYMin = centerY - ((centerY - yMin) / height()) * newHeight;
            double newXMax = centerX + ((xMax - centerX) / width()) * newWidth;
            double newYMax = centerY + ((yMax - centerY) / height()) * newHeight;

            // Clamping shifts the whole window instead of cutting it, so the new size is kept.
            // Zooming x range [0, 1] by 2 about 0.9 gives [-0.9, 1.1], which the max check moves
            // to [-1, 1].
            if (newXMin < -1) {
                newXMax -= (newXMin - -1);
                newXMin = -1;
            }
            if (newYMin < -1) {
                newYMax -= (newYMin - -1);
                newYMin = -1;
            }
            if (newXMax > 1) {
                newXMin -= (newXMax - 1);
                newXMax = 1;
            }
            if (newYMax > 1) {
                newYMin -= (newYMax - 1);
                newYMax = 1;
            }
            xMin = newXMin;
            yMin = newYMin;
            xMax = newXMax;
            yMax = newYMax;
            return true;
        } else {
            return false;
        }
    }

    public final double centerX() {
        return (xMin + xMax) * 0.5;
    }

    public final double centerY() {
        return (yMin + yMax) * 0.5;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        Viewport viewport = (Viewport) object;

        return xMin == viewport.xMin &&
                yMin == viewport.yMin &&
                xMax == viewport.xMax &&
                yMax == viewport.yMax;

    }

    public boolean covers(Viewport bounds) {
        return false;
    }

    /**
     * Half-open test: the min edges are inside and the max edges are outside. A rectangle with
     * zero or negative width or height contains nothing.
     */
    public final boolean containsPoint(double x, double y) {
        return xMin < xMax && yMin < yMax
                && x >= xMin && x < xMax
                && y >= yMin && y < yMax;
    }

    public double getYMax() {
        return yMax;
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(xMin);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(yMin);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(xMax);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(yMax);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public double getXMin() {
        return xMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMin() {
        return yMin;
    }

    public final double height() {
        return yMax - yMin;
    }

    @Override
    public String toString() {
        return "Viewport(" + xMin + ", " + yMin + ", " + xMax + ", " + yMax + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.xMin);
        dest.writeDouble(this.yMin);
        dest.writeDouble(this.xMax);
        dest.writeDouble(this.yMax);
    }

    public void readFromParcel(Parcel in) {
        this.xMin = in.readDouble();
        this.yMin = in.readDouble();
        this.xMax = in.readDouble();
        this.yMax = in.readDouble();
    }

    public void reset() {
        this.set(-1, -1, 1, 1);
    }

    /**
     * top and bottom map to yMin and yMax. Nothing is validated here, so any rectangle can be
     * stored.
     */
    public void set(double left, double top, double right, double bottom) {
        xMin = left;
        yMin = top;
        xMax = right;
        yMax = bottom;
    }

    /**
     * Starts from the default full range and then overwrites all four bounds from the parcel.
     */
    public static final Parcelable.Creator<Viewport> CREATOR = new Parcelable.Creator<Viewport>() {
        @Override
        public Viewport createFromParcel(Parcel source) {
            Viewport viewport = new Viewport();
            viewport.readFromParcel(source);
            return viewport;
        }

        @Override
        public Viewport[] newArray(int size) {
            return new Viewport[size];
        }
    };
}
