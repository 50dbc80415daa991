package com.velveria.pclinklibrary.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.meter.GeneralBgmMeter;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.standin.StandInMeter;
import com.velveria.pclinklibrary.usb_cdc.DataReceiveThread;
import com.velveria.pclinklibrary.usb_cdc.VCPDataReceiveThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * PL2303Connection and TD4143Connection reach a stand-in meter behind a USB device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbMeterConnection.class)
public class UsbConnectionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final List<Message> states = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            final Message copy = new Message();
            copy.copyFrom(msg);
            states.add(copy);
        }
    };

    private UsbDevice attach(final int vendorId, final int productId, final int interfaceClass, final boolean permission) {
        ShadowUsbMeterConnection.meter = new StandInMeter("4283", 1, false);
        final UsbDevice device = ShadowUsbMeterConnection.usbDevice("/dev/bus/usb/001/002", vendorId, productId, interfaceClass);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Runs the call on a worker while the main Looper, which carries the USB data, keeps turning. */
    private <T> T whileLooping(final java.util.concurrent.Callable<T> call) throws Exception {
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            final Future<T> result = worker.submit(call);
            while (!result.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return result.get();
        } finally {
            worker.shutdown();
        }
    }

    private Message lastState() {
        shadowOf(Looper.getMainLooper()).idle();
        return states.get(states.size() - 1);
    }

    @Test
    public void pl2303ConnectsAndAMeterReadsItsModel() throws Exception {
        attach(0x067B, 0x2303, 0xFF, true);
        final PL2303Connection connection = new PL2303Connection(context, handler);
        connection.setBaudRate("9600");
        connection.connect();
        for (int i = 0; i < 500 && connection.getState() != PL2303Connection.STATE_CONNECTED; i++) {
            Thread.sleep(10);
        }
        assertEquals(PL2303Connection.STATE_CONNECTED, lastState().arg1);

        final GeneralBgmMeter meter = new GeneralBgmMeter(connection, MeterUsers.SingleUserTypeOne, 0, 0, 2000, 1);
        assertEquals("4283", meter.getDeviceModel().getProjectCode());
        connection.disconnect();
        assertEquals(PL2303Connection.STATE_NONE, lastState().arg1);

        // Connecting again after a disconnect crashes no thread.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            connection.connect();
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void pl2303WithoutHandlerOrBaudRateReachesTheMeter() throws Exception {
        attach(0x067B, 0x2303, 0xFF, true);
        final PL2303Connection connection = new PL2303Connection(context);
        connection.connect();
        for (int i = 0; i < 500 && connection.getState() != PL2303Connection.STATE_CONNECTED; i++) {
            Thread.sleep(10);
        }
        final GeneralBgmMeter meter = new GeneralBgmMeter(connection, MeterUsers.SingleUserTypeOne, 0, 0, 2000, 1);
        assertEquals("4283", meter.getDeviceModel().getProjectCode());
        connection.disconnect();
    }

    @Test
    public void td4143ReachesTheMeterOnVcpAndCdcDevicesUntilDetached() throws Exception {
        final int[][] vcpAndCdc = { { 0x04E2, 0x1410, 1 }, { 0x04D9, 0xB564, 0 } };
        for (final int[] kind : vcpAndCdc) {
            states.clear();
            final UsbDevice device = attach(kind[0], kind[1], 10, true);
            final TD4143Connection connection = new TD4143Connection(context, handler, device);
            connection.connect();
            final Message connected = lastState();
            assertEquals(TD4143Connection.STATE_CONNECTED, connected.arg1);
            assertEquals(kind[2], connected.arg2);

            final int[] reply = whileLooping(() -> connection.sendAndReceive(MeterCmdService.createTx24Cmd()));
            assertArrayEquals(new int[] { 0x51, 0x24, 0x83, 0x42, 0x01, 0x01, 0xA5, 0xE1 }, reply);

            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            assertEquals(TD4143Connection.STATE_NONE, lastState().arg1);

            // Plugged in again, the device answers without another connect().
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            assertEquals(TD4143Connection.STATE_CONNECTED, lastState().arg1);
            assertArrayEquals(reply, whileLooping(() -> connection.sendAndReceive(MeterCmdService.createTx24Cmd())));

            // Destroyed while connected, the connection lets go of the device.
            connection.onDestroy();
            boolean receiving = true;
            for (int i = 0; i < 100 && receiving; i++) {
                Thread.sleep(10);
                receiving = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.isAlive()
                        && (thread instanceof DataReceiveThread || thread instanceof VCPDataReceiveThread));
            }
            assertFalse(receiving);
        }
    }

    @Test
    public void aCdcMessageCarriesAsManyBytesAsItsFirstByteSays() {
        final UsbUtils usbUtils = new UsbUtils(context, null);
        usbUtils.handler.handleMessage(usbUtils.handler.obtainMessage(5, new byte[] { 3, 0x51, 0x24, 0x00, 0x7F }));
        assertEquals(Arrays.asList(0x51, 0x24, 0x00), usbUtils.gRecvData);
    }

    @Test
    public void refusedPermissionIsReported() throws Exception {
        final UsbDevice device = attach(0x04D9, 0xB564, 10, false);
        final TD4143Connection connection = new TD4143Connection(context, handler, device);
        context.sendBroadcast(new Intent("com.holtek.usb_cdc.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertEquals(TD4143Connection.STATE_CENCEL_PERMISSION, lastState().arg1);

        // The system answers a grant through the library's own request, adding the device and the grant.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        final PendingIntent request = PendingIntent.getBroadcast(context, 0, new Intent("com.holtek.usb_cdc.USB_PERMISSION")
                .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(TD4143Connection.STATE_CONNECTED, lastState().arg1);
        connection.onDestroy();
    }
}
