/*
 * Mutable interval that can be built empty, from all four fields, or as a copy; value, interval
 * and index can change afterward, location cannot.
 */
package com.velveria.pclinklibrary.af;

/**
 * One RR interval: its length in seconds (value) and in samples (interval), the index it is
 * sorted by, and the sample location of the peak that ends it.
 */
public class RRInterval {

    private double value;
    private int interval;
    private int index;
    private int location;

    /**
     * Leaves every field at zero until the setters fill them; location stays 0 because it has no
     * setter.
     */
    public RRInterval() {
    }

    public RRInterval(final double value, final int interval, final int index, final int location) {
        this.value = value;
        this.interval = interval;
        this.index = index;
        this.location = location;
    }

    /**
     * Copies field by field, so the copy can be re-indexed without touching the source.
     */
    public RRInterval(final RRInterval other) {
        this(other.value, other.interval, other.index, other.location);
    }

    public double getValue() {
        return value;
    }

    public void setValue(final double value) {
        this.value = value;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(final int interval) {
        this.interval = interval;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(final int index) {
        this.index = index;
    }
}
