/*
 * Immutable peak or valley: isPeak tells which one, and value is the wave's sample value at
 * location.
 */
package com.velveria.pclinklibrary.af;

/**
 * A peak or valley of the pulse wave at a sample location.
 */
public class RRPoint {

    private final int location;
    private final int value;
    private final boolean isPeak;

    public RRPoint(final int location, final int value, final boolean isPeak) {
        this.location = location;
        this.value = value;
        this.isPeak = isPeak;
    }

    public int getLocation() {
        return location;
    }

    public int getValue() {
        return value;
    }

    public boolean getIsPeak() {
        return isPeak;
    }
}
