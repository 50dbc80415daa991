/*
 * Holds the meter clock as the Date given, stored by reference rather than copied, beside the raw
 * replies it was decoded from.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

/**
 * The meter clock.
 */
public class SystemClockRecord extends AbstractRecord {

    private final Date systemClockTime;

    public SystemClockRecord(final List<int[]> rawRxCmdList, final Date systemClockTime) {
        super(rawRxCmdList);
        this.systemClockTime = systemClockTime;
    }

    public Date getSystemClockTime() {
        return systemClockTime;
    }
}
