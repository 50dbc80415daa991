/*
 * Holds the decoded status of an SpO2 device as two raw integers; this class does not interpret
 * either value, so their meaning is left to callers.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * Status of an SpO2 device.
 */
public class SpO2DeviceStatusRecord extends AbstractRecord {

    private final int globalFlag;
    private final int statusCode;

    public SpO2DeviceStatusRecord(final List<int[]> rawRxCmdList, final int globalFlag, final int statusCode) {
        super(rawRxCmdList);
        this.globalFlag = globalFlag;
        this.statusCode = statusCode;
    }

    public int getGlobalFlag() {
        return globalFlag;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
