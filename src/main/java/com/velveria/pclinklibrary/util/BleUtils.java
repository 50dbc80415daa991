/*
 * Picks a scanning class by platform API level when constructed and forwards each later call to
 * it, choosing the branch with instanceof checks. From API 21 it uses the BluetoothLeScanner
 * class; from API 18 to 20 it uses the LeScanCallback class. Both keep their own paired list and
 * their own scanned and lost tracking, so the pairing calls here act on the chosen class's state.
 * On API 21 and above, call initScanner before scanLeDevice, because that class ignores scan
 * requests until its scanner is set.
 */
package com.velveria.pclinklibrary.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

import java.util.List;

public class BleUtils {

    private Object mUtils;

    /**
     *
     * @param listener
     *            receives scanned and lost devices
     */
    public BleUtils( BluetoothAdapter bluetoothAdapter, BleUtilsListener listener ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mUtils = new BleUtilsV21(bluetoothAdapter, listener);
            } else {
                mUtils = new BleUtilsLegacy(bluetoothAdapter, listener);
            }
        }
    }

    /**
     * Only the API 21 class needs setup. On the legacy path this does nothing, since that class
     * starts scans directly on the adapter.
     */
    public void initScanner() {
        if (mUtils instanceof BleUtilsV21) {
            ((BleUtilsV21)mUtils).initScanner();
        }
    }

    /**
     * With no activity, the lost-device handler is created on the calling thread and uses that
     * thread's Looper, so onLost callbacks arrive on that thread.
     */
    public void scanLeDevice( boolean enable ) {
        if (mUtils instanceof BleUtilsV21) {
            ((BleUtilsV21)mUtils).scanLeDevice(null, enable);
        } else {
            ((BleUtilsLegacy)mUtils).scanLeDevice(null, enable);
        }
    }

    /**
     * With an activity, the handler is created on its UI thread, so lost reports arrive there.
     */
    public void scanLeDevice( Activity activity, boolean enable ) {
        if (mUtils instanceof BleUtilsV21) {
            ((BleUtilsV21)mUtils).scanLeDevice(activity, enable);
        } else {
            ((BleUtilsLegacy)mUtils).scanLeDevice(activity, enable);
        }
    }

    /*
     * @param list : the list of bonded BluetoothDevice
     * @param dev :  the BluetoothDevice which is found.
     * @return index in th list, and -1 if it is not in the list
     */
    public int indexOfDevices(List<BluetoothDevice> list, BluetoothDevice dev) {
        if (mUtils instanceof BleUtilsV21) {
            return ((BleUtilsV21)mUtils).indexOfDevices(list, dev);
        } else {
            return ((BleUtilsLegacy)mUtils).indexOfDevices(list, dev);
        }
    }
    /*
     * @param list : the list of bonded BluetoothDevice
     * @param paired :  the BluetoothDevice which is already bonded.
     */
    public int indexOfPaired(List<BluetoothDevice> list, BluetoothDevice paired) {
        if (mUtils instanceof BleUtilsV21) {
            return ((BleUtilsV21)mUtils).indexOfPaired(list, paired);
        } else {
            return ((BleUtilsLegacy)mUtils).indexOfPaired(list, paired);
        }
    }

    /**
     * Scan reports from a paired address drop that device from the scanned list and are not passed
     * to onScanned, so adding a device here silences it.
     */
    public void addPairedDevice(BluetoothDevice dev) {
        if (mUtils instanceof BleUtilsV21) {
            ((BleUtilsV21)mUtils).addPairedDevice(dev);
        } else {
            ((BleUtilsLegacy)mUtils).addPairedDevice(dev);
        }
    }

    public void removePairedDevice(BluetoothDevice dev) {
        if (mUtils instanceof BleUtilsV21) {
            ((BleUtilsV21)mUtils).removePairedDevice(dev);
        } else {
            ((BleUtilsLegacy)mUtils).removePairedDevice(dev);
        }
    }

    public void removeAllPairedDevice() {
        if (mUtils instanceof BleUtilsV21) {
            ((BleUtilsV21)mUtils).removeAllPairedDevice();
        } else {
            ((BleUtilsLegacy)mUtils).removeAllPairedDevice();
        }
    }

}
