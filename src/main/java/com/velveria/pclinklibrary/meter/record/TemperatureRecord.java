/*
 * Holds one decoded thermometer reading as final fields: time, user, object type, the isTxed flag
 * and two temperatures as doubles.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * One thermometer reading in degrees Celsius.
 */
public class TemperatureRecord extends AbstractRecord {

    /**
     * Stored by reference, so changing the passed Date later changes this record too.
     */
    private final Date measureTime;
    private final PCLinkLibraryEnum.User user;
    private final PCLinkLibraryEnum.ObjectType objectType;
    private final boolean isTxed;
    private final double objectTemperatureValue;
    private final double ambientTemperatureValue;

    /**
     * The two temperatures are both doubles taken by position, object first then ambient; swapping
     * them still compiles. Nothing is checked, so null references and any values are kept.
     */
    public TemperatureRecord(final List<int[]> rawRxCmdList, final Date measureTime, final PCLinkLibraryEnum.User user, final PCLinkLibraryEnum.ObjectType objectType, final boolean isTxed, final double objectTemperatureValue, final double ambientTemperatureValue) {
        super(rawRxCmdList);
        this.measureTime = measureTime;
        this.user = user;
        this.objectType = objectType;
        this.isTxed = isTxed;
        this.objectTemperatureValue = objectTemperatureValue;
        this.ambientTemperatureValue = ambientTemperatureValue;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public PCLinkLibraryEnum.User getUser() {
        return user;
    }

    public PCLinkLibraryEnum.ObjectType getObjectType() {
        return objectType;
    }

    public boolean isTxed() {
        return isTxed;
    }

    public double getObjectTemperatureValue() {
        return objectTemperatureValue;
    }

    public double getAmbientTemperatureValue() {
        return ambientTemperatureValue;
    }
}
