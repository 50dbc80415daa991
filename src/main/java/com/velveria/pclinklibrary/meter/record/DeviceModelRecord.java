/*
 * Holds the decoded meter model as final fields; the two strings are stored as given, with no
 * parsing or checking.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.List;

/**
 * The meter model: project code, revision and how many users it keeps.
 */
public class DeviceModelRecord extends AbstractRecord {

    private final String projectCode;
    private final String revisionNo;
    /**
     * Holds a MeterUsers setting for the meter as a whole, not a single User as the reading
     * records do.
     */
    private final PCLinkLibraryEnum.MeterUsers user;

    public DeviceModelRecord(final List<int[]> rawRxCmdList, final String projectCode, final String revisionNo, final PCLinkLibraryEnum.MeterUsers user) {
        super(rawRxCmdList);
        this.projectCode = projectCode;
        this.revisionNo = revisionNo;
        this.user = user;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public String getRevisionNo() {
        return revisionNo;
    }

    public PCLinkLibraryEnum.MeterUsers getUser() {
        return user;
    }
}
