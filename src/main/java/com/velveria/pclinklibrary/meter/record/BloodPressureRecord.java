/*
 * Holds one decoded blood pressure reading as final fields: the measuring time and user, four
 * integer values and four flags, all set once in the constructor and read through getters.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * One blood pressure reading with its flags.
 */
public class BloodPressureRecord extends AbstractRecord {

    /**
     * Stored by reference; changing the passed Date later changes this record's time as well.
     */
    private final Date measureTime;
    private final PCLinkLibraryEnum.User user;
    private final int systolicValue;
    private final int diastolicValue;
    private final int mapValue;
    private final int pulseValue;
    private final boolean isArrhy;
    private final boolean isTxed;
    private final boolean isAvg;
    private final boolean isEve;

    /**
     * Every value is positional: the four ints go systolic, diastolic, map, pulse and the booleans
     * isArrhy, isTxed, isAvg, isEve, so swapping two of the same type still compiles and silently
     * mislabels them. Nothing is checked, so null and any numbers are kept.
     */
    public BloodPressureRecord(final List<int[]> rawRxCmdList, final Date measureTime, final PCLinkLibraryEnum.User user, final int systolicValue, final int diastolicValue, final int mapValue, final int pulseValue, final boolean isArrhy, final boolean isTxed, final boolean isAvg, final boolean isEve) {
        super(rawRxCmdList);
        this.measureTime = measureTime;
        this.user = user;
        this.systolicValue = systolicValue;
        this.diastolicValue = diastolicValue;
        this.mapValue = mapValue;
        this.pulseValue = pulseValue;
        this.isArrhy = isArrhy;
        this.isTxed = isTxed;
        this.isAvg = isAvg;
        this.isEve = isEve;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public PCLinkLibraryEnum.User getUser() {
        return user;
    }

    public int getSystolicValue() {
        return systolicValue;
    }

    public int getDiastolicValue() {
        return diastolicValue;
    }

    public int getMapValue() {
        return mapValue;
    }

    public int getPulseValue() {
        return pulseValue;
    }

    public boolean isArrhy() {
        return isArrhy;
    }

    public boolean isTxed() {
        return isTxed;
    }

    public boolean isAvg() {
        return isAvg;
    }

    public boolean isEve() {
        return isEve;
    }
}
