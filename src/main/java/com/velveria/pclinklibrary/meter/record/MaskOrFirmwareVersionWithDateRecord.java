/*
 * Holds the decoded mask and firmware versions as plain integers, with no decoding here, plus the
 * firmware date.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

/**
 * Mask and firmware versions with the firmware date.
 */
public class MaskOrFirmwareVersionWithDateRecord extends AbstractRecord {

    private final int maskVersion;
    private final int firmwareVersion;
    /**
     * Stored by reference, not copied; a caller that changes the passed Date changes this record.
     */
    private final Date createDate;

    public MaskOrFirmwareVersionWithDateRecord(final List<int[]> rawRxCmdList, final int maskVersion, final int firmwareVersion, final Date createDate) {
        super(rawRxCmdList);
        this.maskVersion = maskVersion;
        this.firmwareVersion = firmwareVersion;
        this.createDate = createDate;
    }

    public int getMaskVersion() {
        return maskVersion;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
