package com.velveria.pclinklibrary.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Tracks devices seen during a BLE scan and reports them to the listener. onScanned fires when a
 * device is first seen, then at most once a second. onLost fires after three seconds without a
 * report. Paired devices are never reported.
 */
public class BaseBleUtils {

    protected static final long SCAN_PERIOD = 10000;

    protected BluetoothAdapter mBluetoothAdapter;
    private BleUtilsListener mListener;

    private final int MSG_LOST = 0;
    private final String BUNDLE_DEV_ADDRESS = "BUNDLE_DEV_ADDRESS";

    protected checkDevThread mCheckDevThread;
    protected checkDevHandler mCheckDevHandler;
    private List<BluetoothDevice> mPairedDevices;
    private List<scanDevice> mScanDevices;

    /**
     *
     * @param bluetoothAdapter
     * @param listener
     *            receives scanned and lost devices
     */
    public BaseBleUtils( BluetoothAdapter bluetoothAdapter, BleUtilsListener listener) {
        this.mBluetoothAdapter = bluetoothAdapter;
        this.mListener = listener;
        this.mPairedDevices = new ArrayList<BluetoothDevice>();
        this.mScanDevices = new ArrayList<scanDevice>();
    }

    /**
     * Scan results are dropped unless a checker thread exists, that is, between starting a scan
     * and stopping it.
     */
    protected void postOnScanResult(final BluetoothDevice dev, int rssi) {
        if (dev == null || TextUtils.isEmpty(dev.getAddress())) {
            return;
        }

        if(mCheckDevThread != null){
            // Sets the flag the checker thread waits on before its next sweep. Every return path
            // below must call onResume, or the sweeps stop for good.
            mCheckDevThread.onPause();
            int index = indexOfDevices(mPairedDevices, dev);
            if (index != -1) {
            	// if paired, remove the device from the scanned list
            	index = indexOfBluetoothDevices(mScanDevices, dev);
                if (index != -1) {
                    mScanDevices.remove(index);
                }
            	
                mCheckDevThread.onResume();
                return;
            }
            Calendar cal = Calendar.getInstance();
            index = indexOfBluetoothDevices(mScanDevices, dev);
            if (index == -1) {
                //first add into the list, the first timestamp is current timestamp
                scanDevice device = new scanDevice();
                device.device = dev;
                device.date = cal.getTime();
                device.processing = false;
                mScanDevices.add(device);

                mListener.onScanned(dev, rssi);

            } else {
                scanDevice device = mScanDevices.get(index);
                // Whole seconds since the last report. A device seen 999 ms after its last report
                // is skipped; one seen at 1000 ms is reported again. Skipped sightings leave the
                // timestamp unchanged.
                long diffSeconds = calculateDifferenceInSeconds(cal.getTimeInMillis(), device.date.getTime());
                if(diffSeconds < 1){
                    //refresh time is in 1 second
                    // DO NOT do anything.
                    mCheckDevThread.onResume();
                    return;
                }
                //update the timestamp again.
                device.date = cal.getTime();
                // A fresh report re-arms the lost report for this device.
                device.processing = false;
                mScanDevices.set(index, device);
                mListener.onScanned(dev, rssi);

            }

            mCheckDevThread.onResume();
        }
    }

    /*
     * @param list : the list of bonded BluetoothDevice
     * @param dev :  the BluetoothDevice which is found.
     * @return index in th list, and -1 if it is not in the list
     */
    public int indexOfDevices(List<BluetoothDevice> list, BluetoothDevice dev) {
        BluetoothDevice paired;
        for (int i = 0; i < list.size(); i++) {
            paired = list.get(i);
            if (paired.getAddress().equals(dev.getAddress() ) ) {
                return i;
            }
        }
        return -1;
    }
    /*
     * @param list : the list of bonded BluetoothDevice
     * @param paired :  the BluetoothDevice which is already bonded.
     */
    public int indexOfPaired(List<BluetoothDevice> list, BluetoothDevice paired) {
        BluetoothDevice bonded;
        for (int i = 0; i < list.size(); i++) {
            bonded = list.get(i);
            if (bonded.getAddress().equals(paired.getAddress() ) ) {
                return i;
            }
        }
        return -1;
    }


    private int indexOfBluetoothDevices(List<scanDevice> list, BluetoothDevice dev) {
        scanDevice scanned;
        for (int i = 0; i < list.size(); i++) {
            scanned = list.get(i);
            if (scanned.device.getAddress().equals(dev.getAddress() ) ) {
                return i;
            }
        }
        return -1;
    }


    private int indexOfBluetoothDevices(List<scanDevice> list, String address) {
        scanDevice scanned;
        for (int i = 0; i < list.size(); i++) {
            scanned = list.get(i);
            if (scanned.device.getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Absolute difference truncated to whole seconds, so argument order does not matter: 5999 ms
     * apart gives 5.
     */
    private long calculateDifferenceInSeconds(long lastCalendar, long period) {
         final long SECOND_IN_MILLIS = 1000L;
         return Math.abs(period-lastCalendar)/SECOND_IN_MILLIS ;
    }

    /**
     * Each device is held once, by equals. postOnScanResult matches paired devices by address.
     */
    public void addPairedDevice(BluetoothDevice dev) {
        if(!mPairedDevices.contains(dev)) {
            mPairedDevices.add(dev);
        }
    }

    public void removePairedDevice(BluetoothDevice dev) {
        if(mPairedDevices.contains(dev)) {
            mPairedDevices.remove(dev);
        }
    }

    public void removeAllPairedDevice() {
        mPairedDevices.clear();
    }


    /**
     * date is the time of the last report, not the last sighting. processing marks that a lost
     * message for this device is already queued.
     */
    public class scanDevice {
        public BluetoothDevice device;
        public Date date;
        public boolean processing;
    }

    /**
     * Every second, queues one lost message per device whose last report is three or more seconds
     * old. A device is flagged lost between three and about four seconds after its last report.
     * Interrupts do not end the thread; only stopThread does.
     */
    protected class checkDevThread extends Thread {
        private boolean stop;
        private boolean mPaused;
        private Object mPauseLock = new Object();

        public checkDevThread() {

        }

        public void onPause() {
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }

        public void onResume() {
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }

        /**
         * A paused thread is woken so it can see the stop flag and leave the loop. The scan lets go
         * of it at once, so a new scan may start before it ends; what it still sends is ignored.
         */
        public void stopThread() {
            stop = true;
            mCheckDevThread = null;
            if(mPaused){
                onResume();
            }
        }


        @Override
        public void run() {
            super.run();

            while(!stop){
                try {
                    // Sleeping first means the first sweep runs a second after start.
                    Thread.sleep(1000);
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            mPauseLock.wait();
                        }
                        Calendar currentCal = Calendar.getInstance();
                        for (int i = 0; i < mScanDevices.size(); i++) {
                            scanDevice dev = mScanDevices.get(i);
                            long diffSeconds = calculateDifferenceInSeconds(currentCal.getTimeInMillis(), dev.date.getTime() );
                            //DO have timeout 3 seconds
                            if (diffSeconds >= 3) {
                                if ( !dev.processing) {
                                    // Keeps later sweeps from queuing a second lost message for
                                    // the same device.
                                    dev.processing = true;
                                    mScanDevices.set(i, dev);

                                    Message msg = new Message();
                                    msg.what = MSG_LOST;
                                    msg.obj = this;
                                    Bundle bundle = new Bundle();
                                    bundle.putString(BUNDLE_DEV_ADDRESS, dev.device.getAddress() );
                                    msg.setData(bundle);
                                    mCheckDevHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Runs on the Looper of the thread that built it, so onLost is called on that thread.
     */
    protected class checkDevHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != mCheckDevThread) {
                return;
            }
            switch(msg.what){
                case MSG_LOST:
                    mCheckDevThread.onPause();
                    Bundle bundle = msg.getData();
                    String address = bundle.getString(BUNDLE_DEV_ADDRESS);
                    if(!TextUtils.isEmpty(address)) {
                        // Looked up by address because entries may have been removed or shifted
                        // since the message was queued. A device already removed is not reported
                        // again.
                        int removeIndex =  indexOfBluetoothDevices(mScanDevices, address);
                        if (removeIndex != -1) {
                            if (removeIndex < mScanDevices.size() ) {
                                //delete and report
                                BluetoothDevice device = mScanDevices.get(removeIndex).device;
                                mScanDevices.remove(removeIndex);
                                mListener.onLost(device);
                            }
                        }
                    }

                    mCheckDevThread.onResume();
                    break;
            }
        }
    }
}
