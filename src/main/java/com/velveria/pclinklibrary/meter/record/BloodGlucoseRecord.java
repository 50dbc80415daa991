/*
 * Holds one decoded blood glucose reading; every field is final, set once by the constructor and
 * only read through the getters.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * One blood glucose reading: the value, the meter code number, the measurement type and the ambient value.
 */
public class BloodGlucoseRecord extends AbstractRecord {

    /**
     * The Date is stored as passed, not copied, so a caller that later changes that Date object
     * also changes this record's time.
     */
    private final Date measureTime;
    private final PCLinkLibraryEnum.User user;
    private final boolean isTxed;
    /**
     * Kept as the integer the caller gives; this class does no unit conversion or scaling.
     */
    private final int glucoseValue;
    private final int codeNo;
    private final PCLinkLibraryEnum.BloodGlucoseType type;
    private final int ambientValue;

    /**
     * Nothing is checked here: null references and any integers are stored as given, so decoding
     * rules live with whoever builds the record.
     */
    public BloodGlucoseRecord(final List<int[]> rawRxCmdList, final Date measureTime, final PCLinkLibraryEnum.User user, final boolean isTxed, final int glucoseValue, final int codeNo, final PCLinkLibraryEnum.BloodGlucoseType type, final int ambientValue) {
        super(rawRxCmdList);
        this.measureTime = measureTime;
        this.user = user;
        this.isTxed = isTxed;
        this.glucoseValue = glucoseValue;
        this.codeNo = codeNo;
        this.type = type;
        this.ambientValue = ambientValue;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public PCLinkLibraryEnum.User getUser() {
        return user;
    }

    public boolean isTxed() {
        return isTxed;
    }

    public int getGlucoseValue() {
        return glucoseValue;
    }

    public int getCodeNo() {
        return codeNo;
    }

    public PCLinkLibraryEnum.BloodGlucoseType getType() {
        return type;
    }

    public int getAmbientValue() {
        return ambientValue;
    }
}
