/*
 * Drives BluetoothUtil's static calls against Robolectric's Bluetooth shadows. Calls that block
 * until broadcasts arrive run on a worker thread. Meanwhile the test thread shapes adapter and
 * device shadows, sends the broadcasts and idles the main Looper to deliver them, then collects
 * the Future. The static adapter field is cleared before each test so no adapter carries over.
 */
package com.velveria.pclinklibrary.android.bluetooth.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velveria.pclinklibrary.exception.connection.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exception.connection.NotSupportBluetoothException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * BluetoothUtil on Robolectric's adapter and devices.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void freshAdapter() {
        // BluetoothUtil keeps the adapter it found; each test has a new one.
        ReflectionHelpers.setStaticField(BluetoothUtil.class, "bluetoothAdapter", null);
        // The tests set state on this adapter's shadow and read it back after BluetoothUtil acts,
        // as in turnsTheAdapterOnAndOff.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothDevice device(final String address, final int bondState) {
        // The device for this address gets the requested bond state on its shadow before it is
        // handed out.
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** Starts the call on a worker, since it waits for what arrives on the main Looper. */
    private static <T> Future<T> onWorker(final Callable<T> call) {
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        final Future<T> result = worker.submit(call);
        // Shutting down right after submit lets the single thread end once the task finishes; the
        // Future still gives the result.
        worker.shutdown();
        return result;
    }

    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Up to 500 checks 10 ms apart, about 5 s. A timeout returns quietly, and the assertions
        // after it then fail instead.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void turnsTheAdapterOnAndOff() {
        // Starting from OFF makes the ON check prove that the call switched the adapter.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        BluetoothUtil.turnOnBlutoothModule();
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        BluetoothUtil.turnOffBlutoothModule();
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
    }

    @Test
    public void searchReturnsTheUnpairedDevicesFoundUntilDiscoveryEnds() throws Exception {
        final BluetoothDevice unpaired = device("00:11:22:AA:BB:01", BluetoothDevice.BOND_NONE);
        final BluetoothDevice paired = device("00:11:22:AA:BB:02", BluetoothDevice.BOND_BONDED);
        final Future<List<BluetoothDevice>> found = onWorker(() -> BluetoothUtil.searchRemoteDevices(context));
        // The ACTION_FOUND broadcasts are sent only once discovery has started, so the search is
        // under way when they arrive.
        waitFor(adapter::isDiscovering);

        for (final BluetoothDevice device : Arrays.asList(unpaired, paired)) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Delivers the queued broadcasts. Both devices are reported, yet the result below holds
        // only the unbonded one.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(found.isDone());
        // Ending discovery is what lets the search return.
        adapter.cancelDiscovery();
        assertEquals(Collections.singletonList(unpaired), found.get());
    }

    @Test
    public void pairsWithTheMeterPinAndUnpairs() throws Exception {
        final BluetoothDevice started = device("00:11:22:AA:BB:03", BluetoothDevice.BOND_NONE);
        // createBond succeeds for this device; the wait below then needs its bond state to become
        // BOND_BONDED.
        shadowOf(started).setCreatedBond(true);
        // Left in BOND_BONDING with no created bond, this device keeps the pairing call waiting
        // until its state is set to BOND_NONE below.
        final BluetoothDevice refused = device("00:11:22:AA:BB:04", BluetoothDevice.BOND_BONDING);
        final BluetoothDevice other = device("00:11:22:AA:BB:05", BluetoothDevice.BOND_NONE);
        final Future<List<BluetoothDevice>> paired = onWorker(
                () -> BluetoothUtil.pairWithRemoteDevices(context, Arrays.asList(started, refused)));
        waitFor(() -> started.getBondState() == BluetoothDevice.BOND_BONDED);

        // The second device is still bonding: pairing requests come in.
        for (final BluetoothDevice device : Arrays.asList(refused, other)) {
            context.sendBroadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The PIN is set only for the device in the pairing list; the request for the other device
        // leaves its PIN null.
        assertArrayEquals("111111".getBytes(), shadowOf(refused).getPin());
        assertNull(shadowOf(other).getPin());
        // Ending the refused device's bonding lets the call return, with only the device that
        // bonded.
        shadowOf(refused).setBondState(BluetoothDevice.BOND_NONE);
        assertEquals(Collections.singletonList(started), paired.get());

        BluetoothUtil.unPairWithRemoteDevices(context, Collections.singletonList(started));
        assertEquals(BluetoothDevice.BOND_NONE, started.getBondState());

        // A bond that removeBond does not remove is reported, not waited for.
        final BluetoothDevice kept = device("00:11:22:AA:BB:07", BluetoothDevice.BOND_BONDED);
        for (final Callable<Void> unpair : Arrays.<Callable<Void>>asList(
                () -> { BluetoothUtil.unPairWithRemoteDevice(context, kept); return null; },
                () -> { BluetoothUtil.unPairWithRemoteDevices(context, Collections.singletonList(kept)); return null; })) {
            final Future<Void> result = onWorker(unpair);
            // The 5-second bound keeps a waiting call from hanging the test. The thrown exception
            // arrives wrapped, so its cause is checked.
            final ExecutionException failure = assertThrows(ExecutionException.class, () -> result.get(5, TimeUnit.SECONDS));
            assertTrue(failure.getCause() instanceof AndroidDeviceBluetoothUtilException);
        }
    }

    @Test
    public void listsAndFindsPairedDevicesAndTellsAMeterSeries() {
        final BluetoothDevice paired = device("00:11:22:AA:BB:06", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(paired)));
        assertEquals(Collections.singletonList(paired), BluetoothUtil.getPairedDevices());
        // The address asked for belongs to none of the bonded devices, and the device returned
        // carries it in upper case.
        assertEquals("00:11:22:AA:BB:0C", BluetoothUtil.getPairedDevice("00:11:22:aa:bb:0c").getAddress());

        // Lowercase names with a model pass, while a bare brand name in mixed case does not.
        assertTrue(BluetoothUtil.checkMeterSeries("velveria-td4283"));
        assertTrue(BluetoothUtil.checkMeterSeries("fora d40"));
        assertFalse(BluetoothUtil.checkMeterSeries("VelveRia"));
    }

    @Test
    public void aDeviceWithoutBluetoothIsReported() {
        // With Bluetooth reported as unsupported, turning the module on throws instead of touching
        // an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(NotSupportBluetoothException.class, BluetoothUtil::turnOnBlutoothModule);
    }
}
