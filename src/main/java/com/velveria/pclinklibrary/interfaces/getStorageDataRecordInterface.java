/*
 * Single-method callback, so a lambda can implement it; onFinish is its only hook and hands over
 * at most one record per call.
 */
package com.velveria.pclinklibrary.interfaces;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * Receives the record a meter gathered on its own, or null when the meter ended without one.
 */
public interface getStorageDataRecordInterface {
    void onFinish(AbstractRecord record);
}
