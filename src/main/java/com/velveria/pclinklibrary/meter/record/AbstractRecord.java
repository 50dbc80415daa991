/*
 * Base of every decoded record; it stores the raw reply list as given and returns that same list
 * object, never a copy.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * What every record shares: the raw replies it was decoded from, in the order they were received.
 */
public abstract class AbstractRecord {

    private final List<int[]> rawRxCmdList;

    public AbstractRecord(final List<int[]> rawRxCmdList) {
        this.rawRxCmdList = rawRxCmdList;
    }

    public List<int[]> getRawRxCmdList() {
        return rawRxCmdList;
    }
}
