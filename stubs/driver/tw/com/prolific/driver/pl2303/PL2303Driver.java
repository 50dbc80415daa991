/*
 * Stand-in for Prolific's PL2303 USB-serial driver, which no package registry serves. Written for
 * this library from what PL2303Connection calls; it is not Prolific's code and is left out of the
 * packaged jar. It finds the PL2303 adapter among UsbManager's devices, opens it, sets the line
 * with the CDC SET_LINE_CODING request and moves bytes over the bulk endpoints.
 */
package tw.com.prolific.driver.pl2303;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class PL2303Driver {

    public enum BaudRate {
        /**
         * Only three rates are offered here, while Prolific's driver's BaudRate lists many more.
         */
        B9600(9600), B19200(19200), B115200(115200);

        private final int value;

        BaudRate(int value) {
            this.value = value;
        }
    }

    private static final int PROLIFIC_VENDOR_ID = 0x067B;
    private static final int PL2303_PRODUCT_ID = 0x2303;
    private static final int READ_TIMEOUT_MILLIS = 50;
    private static final int WRITE_TIMEOUT_MILLIS = 500;

    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    public PL2303Driver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    public synchronized boolean isConnected() {
        return connection != null;
    }

    /**
     * Finds the adapter. With permission it is opened at once; otherwise permission is asked for
     * and the adapter is opened when it is granted. False when no adapter is attached.
     */
    public boolean enumerate() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == PROLIFIC_VENDOR_ID && device.getProductId() == PL2303_PRODUCT_ID) {
                if (usbManager.hasPermission(device)) {
                    return open(device);
                }
                context.registerReceiver(permissionReceiver, new IntentFilter(permissionAction));
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
                return true;
            }
        }
        return false;
    }

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                open(device);
            }
        }
    };

    private synchronized boolean open(UsbDevice device) {
        UsbInterface intf = device.getInterface(0);
        UsbDeviceConnection opened = usbManager.openDevice(device);
        if (opened == null || !opened.claimInterface(intf, true)) {
            return false;
        }
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        usbInterface = intf;
        connection = opened;
        return true;
    }

    /**
     * Sets the baud rate with 1 stop bit, no parity and 8 data bits.
     */
    public synchronized boolean InitByBaudRate(BaudRate baudRate) {
        if (connection == null) {
            return false;
        }
        int rate = baudRate.value;
        byte[] lineCoding = { (byte) rate, (byte) (rate >> 8), (byte) (rate >> 16), (byte) (rate >> 24), 0, 0, 8 };
        return connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01, 0x20, 0, 0,
                lineCoding, lineCoding.length, WRITE_TIMEOUT_MILLIS) >= 0;
    }

    /**
     * Returns how many bytes were read into buffer, 0 when none arrived.
     */
    public int read(byte[] buffer) {
        UsbDeviceConnection c = connection;
        if (c == null) {
            return 0;
        }
        return Math.max(0, c.bulkTransfer(inEndpoint, buffer, buffer.length, READ_TIMEOUT_MILLIS));
    }

    public int write(byte[] buffer) {
        UsbDeviceConnection c = connection;
        if (c == null) {
            return -1;
        }
        return c.bulkTransfer(outEndpoint, buffer, buffer.length, WRITE_TIMEOUT_MILLIS);
    }

    public synchronized void end() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
