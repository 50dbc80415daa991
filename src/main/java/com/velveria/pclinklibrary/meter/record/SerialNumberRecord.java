/*
 * Holds the decoded serial number string as given, with no format check, next to the raw replies
 * it came from.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * The meter serial number.
 */
public class SerialNumberRecord extends AbstractRecord {

    private final String serialNumber;

    public SerialNumberRecord(final List<int[]> rawRxCmdList, final String serialNumber) {
        super(rawRxCmdList);
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
