/*
 * Holds one immutable pulse sample; all three values are fixed at construction and are only read
 * back through getters.
 */
package com.velveria.pclinklibrary.af;

/**
 * One pulse sample: its serial number (wrapping at 128), its value, and whether it is flagged as
 * an extreme (1), recovered (-1) or neither (0).
 */
public class BPWave {

    private final int sn;
    private final int value;
    private final int isExtreme;

    public BPWave(final int sn, final int value, final int isExtreme) {
        this.sn = sn;
        this.value = value;
        this.isExtreme = isExtreme;
    }

    public int getSN() {
        return sn;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the flag as stored; nothing here checks that it is -1, 0 or 1.
     */
    public int getIsExtreme() {
        return isExtreme;
    }
}
