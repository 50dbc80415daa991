/*
 * Callback for measurement progress: the port being measured, seconds remaining, command bytes,
 * the final three values, and errors by port.
 */
package com.velveria.pclinklibrary.interfaces;

public interface MeasurementListener {
    void onMeasuring(int port);

    void onRemainSeconds(int remainSeconds);

    void onMeasureCmd(byte[] cmd);

    void onFinish(int total, int secondValue, int thirdValue);

    void onError(int port);
}
