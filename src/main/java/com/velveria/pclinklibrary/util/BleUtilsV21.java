/*
 * Runs a low-latency BLE scan through BluetoothLeScanner and feeds every result, single or
 * batched, into the shared tracking in BaseBleUtils. That tracking reports new devices, and its
 * checker thread and handler report lost ones. initScanner must run first, because scanLeDevice
 * does nothing while the scanner is unset. Both starting and stopping also need the adapter to be
 * enabled. Starting creates the checker thread and its handler; stopping ends the scan and that
 * thread.
 */
package com.velveria.pclinklibrary.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleUtilsV21 extends BaseBleUtils {

    /**
     * Set by initScanner. The filter list stays empty, and an empty list applies no filtering, so
     * every advertiser is reported.
     */
    private ScanSettings mSettings;
    private BluetoothLeScanner mScanner;
    private List<ScanFilter> mFilters;

    /**
     *
     * @param bluetoothAdapter
     * @param listener
     *            receives scanned and lost devices
     */
    public BleUtilsV21(BluetoothAdapter bluetoothAdapter, BleUtilsListener listener) {
        super(bluetoothAdapter, listener);
    }

    public void initScanner() {
        // This returns null while Bluetooth is off, which leaves scanning disabled until
        // initScanner is called again with the adapter on.
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        mFilters = new ArrayList<ScanFilter>();
    }

    public void scanLeDevice( final Activity activity, boolean enable) {
        if ( mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        if (mScanner != null) {
            if (enable) {
                // A second start while the checker thread of a running scan exists is ignored, so
                // only one scan with this callback is active.
                if(mCheckDevThread == null){
                    // The checker thread is created only after startScan. postOnScanResult drops
                    // any result that arrives before the thread exists.
                    mScanner.startScan(mFilters, mSettings, mScanCallback);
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
                // This must be the same callback instance passed to startScan, or the running scan
                // is not stopped.
                mScanner.stopScan(mScanCallback);

                if(mCheckDevThread != null)
                    mCheckDevThread.stopThread();
            }
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            postOnScanResult(result.getDevice(), result.getRssi() );
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Each batched result goes through the same per-address one-second throttle as single
            // results.
            for(ScanResult result : results){
                postOnScanResult(result.getDevice(), result.getRssi() );
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Scan failures reach no listener; the error code goes only to the superclass.
            super.onScanFailed(errorCode);
        }
    };

}
