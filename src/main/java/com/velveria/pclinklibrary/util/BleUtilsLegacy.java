package com.velveria.pclinklibrary.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

/**
 * Scanner for API 18 to 20, using the adapter's startLeScan.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleUtilsLegacy extends BaseBleUtils {

    /**
     *
     * @param bluetoothAdapter
     * @param listener
     *            receives scanned and lost devices
     */
    public BleUtilsLegacy(BluetoothAdapter bluetoothAdapter, BleUtilsListener listener) {
        super(bluetoothAdapter, listener);
    }

    public void scanLeDevice(final Activity activity, boolean enable) {
        if ( mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        if (enable) {
            // Starting again while the checker thread of a running scan exists is ignored.
            if(mCheckDevThread == null){
                mBluetoothAdapter.startLeScan(mScanCallback);
                mCheckDevThread = new checkDevThread();

                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCheckDevHandler = new checkDevHandler();
                        }
                    });
                } else {
                    mCheckDevHandler = new checkDevHandler();
                }

                mCheckDevThread.start();
            }
        } else {
            // The scan stops at once. The checker thread exits after its current sleep; a new scan
            // may start before that, and what the stopped thread still sends is ignored.
            mBluetoothAdapter.stopLeScan(mScanCallback);
            if(mCheckDevThread != null)
                mCheckDevThread.stopThread();
        }
    }

    /**
     * Kept as a field because stopLeScan must receive the same callback instance given to
     * startLeScan.
     */
    private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            postOnScanResult(device, rssi);
        }
    };
}
