/*
 * Drives BleUtils through Robolectric's adapter and LE scanner by feeding ScanResults straight
 * into the callback it registers. Each listener call is recorded as a string such as "scanned
 * <address> <rssi>" or "lost <address>". The single test checks repeat reports, the skipped paired
 * device, the order of losses, and stopping and restarting the scan.
 */
package com.velveria.pclinklibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BleUtils on Robolectric's adapter and LE scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void reportsDevicesFoundAtMostOnceASecondAndLostAfterThreeSeconds() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:AA:BB:01");
        final BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:AA:BB:02");
        final BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:AA:BB:03");
        final BleUtils bleUtils = new BleUtils(adapter, new BleUtilsListener() {
            @Override
            public void onScanned(final BluetoothDevice device, final int rssi) {
                events.add("scanned " + device.getAddress() + " " + rssi);
            }

            @Override
            public void onLost(final BluetoothDevice device) {
                events.add("lost " + device.getAddress());
            }
        });
        // The paired device is registered before scanning, and its scan result below produces no
        // event.
        bleUtils.addPairedDevice(paired);
        bleUtils.initScanner();
        bleUtils.scanLeDevice(true);

        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The one callback BleUtils registered with the LE scanner; results are passed to it
        // directly.
        final ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        // The meter's second result, coming right after its first, is not reported again, and the
        // paired device is not reported at all.
        for (final BluetoothDevice device : Arrays.asList(meter, scale, paired, meter)) {
            callback.onScanResult(0, new ScanResult(device, null, -60, 0));
        }
        assertEquals(Arrays.asList("scanned 00:11:22:AA:BB:01 -60", "scanned 00:11:22:AA:BB:02 -60"), events);

        // After more than a second the meter is reported again, this time with its new signal
        // strength.
        Thread.sleep(1100);
        callback.onScanResult(0, new ScanResult(meter, null, -55, 0));
        assertEquals("scanned 00:11:22:AA:BB:01 -55", events.get(2));

        // The scale, unseen since the start, is lost first; then the meter.
        for (int i = 0; i < 700 && events.size() < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("lost 00:11:22:AA:BB:02", "lost 00:11:22:AA:BB:01"), events.subList(3, 5));

        bleUtils.scanLeDevice(false);
        // Stopping removes the scan callback from the scanner.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        // Started again at once, before the stopped checker thread has ended: the scan runs again.
        bleUtils.scanLeDevice(true);
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        bleUtils.scanLeDevice(false);
    }
}
