/*
 * Holds, for one user, the stored record count and newest index as the meter reported them.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.List;

/**
 * How many records a user has and the index of the newest one.
 */
public class StorageNumberAndNewestIndexRecord extends AbstractRecord {

    private final PCLinkLibraryEnum.User user;
    /**
     * Neither number is checked: this class does not ensure newestIndex lies within storageNumber
     * or say whether indexes start at 0 or 1.
     */
    private final int storageNumber;
    private final int newestIndex;

    public StorageNumberAndNewestIndexRecord(final List<int[]> rawRxCmdList, final PCLinkLibraryEnum.User user, final int storageNumber, final int newestIndex) {
        super(rawRxCmdList);
        this.user = user;
        this.storageNumber = storageNumber;
        this.newestIndex = newestIndex;
    }

    public PCLinkLibraryEnum.User getUser() {
        return user;
    }

    public int getStorageNumber() {
        return storageNumber;
    }

    public int getNewestIndex() {
        return newestIndex;
    }
}
