/*
 * Holds one decoded SpO2 reading with its pulse as final fields, set once and read through
 * getters.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

/**
 * One SpO2 reading with its pulse.
 */
public class SpO2Record extends AbstractRecord {

    /**
     * Stored by reference, so later changes to the passed Date show here.
     */
    private final Date measureTime;
    private final int spO2;
    private final int pulse;

    public SpO2Record(final List<int[]> rawRxCmdList, final Date measureTime, final int spO2, final int pulse) {
        super(rawRxCmdList);
        this.measureTime = measureTime;
        this.spO2 = spO2;
        this.pulse = pulse;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public int getSpO2() {
        return spO2;
    }

    public int getPulse() {
        return pulse;
    }
}
