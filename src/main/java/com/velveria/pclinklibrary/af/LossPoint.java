/*
 * Immutable pair of a sample location and a loss count, where only the count has a getter.
 */
package com.velveria.pclinklibrary.af;

/**
 * Samples lost in transfer: how many, before the sample at location.
 */
public class LossPoint {

    private final int location;
    private final int count;

    public LossPoint(final int location, final int count) {
        this.location = location;
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
