/*
 * Holds a start and end value as doubles, and can pass through an Android Parcel. It also gives
 * integer views of both ends, scaled by 1000.
 */
package com.dallator.cnArcher.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Range implements Parcelable {

    public static final Creator<Range> CREATOR = new Creator<Range>() {
        @Override
        public Range createFromParcel(Parcel in) {
            return new Range(in);
        }

        @Override
        public Range[] newArray(int size) {
            return new Range[size];
        }
    };

    private double start;
    private double end;

    public Range(double start, double end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads start and then end, in the same order that writeToParcel writes them. Swapping either
     * side would exchange the two values.
     */
    protected Range(Parcel in) {
        this.start = in.readDouble();
        this.end = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.start);
        dest.writeDouble(this.end);
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    /**
     * Scales by 1000 and truncates toward zero, so 1.2345 gives 1234. Values past the int range
     * saturate at Integer.MAX_VALUE or Integer.MIN_VALUE, as Java narrowing does.
     */
    public int getWritableStart() {
        return (int) (start * 1000);
    }

    public int getWritableEnd() {
        return (int) (end * 1000);
    }

    @Override
    public String toString() {
        return "Range: " + start + " - " + end;
    }
}
