/*
 * Callback for Bluetooth devices that are found during a scan (with signal strength) and later
 * lost.
 */
package com.velveria.pclinklibrary.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BleUtilsListener {
    void onScanned(BluetoothDevice device, int rssi);

    void onLost(BluetoothDevice device);
}
