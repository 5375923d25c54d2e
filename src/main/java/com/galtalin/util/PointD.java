/*
 * Mutable pair of double coordinates that can be parcelled, and that is compared and hashed by
 * value.
 */
package com.galtalin.util;

import android.os.Parcel;
import android.os.Parcelable;

public class PointD implements Parcelable {

    public double x;
    public double y;

    public PointD() {}

    public static void readInto(PointD point, Parcel in) {
        point.readFromParcel(in);
    }

    /**
     * Reads x then y, the same order writeToParcel writes them. The Creator fills a new point
     * through readInto.
     */
    public final void readFromParcel(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PointD pointD = (PointD) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit patterns that hashCode uses.
        return Double.compare(pointD.x, x) == 0 && Double.compare(pointD.y, y) == 0;
    }

    public final void set(double x0, double y0)
    {
        x = x0;
        y = y0;
    }

    @Override
    public int hashCode() {
        // Folds each coordinate's 64 bits into 32 by xoring the two halves, then combines x and y
        // with the multiplier 31. The fields are public, so a point changed while it sits in a
        // hash set no longer matches its bucket.
        long temp;
        temp = Double.doubleToLongBits(x);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "PointD(" + x + ", " + y + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
    }

    public static final Creator<PointD> CREATOR = new Creator<PointD>() {
        @Override
        public PointD createFromParcel(Parcel in) {
            PointD pointD = new PointD();
            PointD.readInto(pointD, in);
            return pointD;
        }

        @Override
        public PointD[] newArray(int size) {
            return new PointD[size];
        }
    };

    public PointD(double x0, double y0) {
        x = x0;
        y = y0;
    }
}
