/*
 * Replaces UsbDeviceConnection in tests so USB code talks to a StandInMeter over in-memory pipes.
 * usbDevice builds a device the USB code can open. claimInterface then wires two pipe pairs to the
 * static meter, which must be set beforehand. bulkTransfer writes OUT data to the meter and polls
 * for its replies, and releaseInterface closes the meter's input. Control transfers and close do
 * nothing.
 */
package com.velveria.pclinklibrary.connection;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import com.velveria.pclinklibrary.standin.StandInMeter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Test-side shadow of UsbDeviceConnection: the USB device's stand-in. Claiming the interface puts
 * the stand-in meter on the far end; OUT bulk transfers go to it and IN bulk transfers read what
 * it answered, or time out. (Robolectric's own shadow writes every transfer one way.)
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbMeterConnection {

    /** The meter that the next claimed interface reaches. */
    static StandInMeter meter;

    /**
     * Set only by claimInterface; transfers and release before a claim find them null.
     */
    private PipedOutputStream toMeter;
    private PipedInputStream fromMeter;

    /** A device with one interface of the given class holding a bulk IN and a bulk OUT endpoint. */
    static UsbDevice usbDevice(final String name, final int vendorId, final int productId, final int interfaceClass) {
        // Endpoint 0x81 has the direction bit set and so is IN, while 0x02 is OUT. Both are bulk
        // with 64-byte packets.
        final UsbInterface intf = new UsbInterface(0, 0, "serial", interfaceClass, 0, 0);
        intf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        final UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] { intf });
        // UsbDevice's constructor is not public API, so it is called by reflection; the argument
        // types must match it exactly.
        return ReflectionHelpers.callConstructor(UsbDevice.class, from(String.class, name), from(int.class, vendorId),
                from(int.class, productId), from(int.class, 0), from(int.class, 0), from(int.class, 0),
                from(String.class, "maker"), from(String.class, "meter"), from(String.class, "1.0"),
                from(UsbConfiguration[].class, new UsbConfiguration[] { configuration }),
                from(IUsbSerialReader.class, new IUsbSerialReader.Default()), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false), from(boolean.class, false));
    }

    @Implementation
    protected boolean claimInterface(final UsbInterface intf, final boolean force) throws IOException {
        final PipedInputStream meterInput = new PipedInputStream();
        final PipedOutputStream meterOutput = new PipedOutputStream();
        // The pairs are crossed: bytes written to toMeter come out of meterInput for the meter,
        // and what the meter writes to meterOutput is read from fromMeter.
        toMeter = new PipedOutputStream(meterInput);
        fromMeter = new PipedInputStream(meterOutput);
        // Reads the static meter, so a test sets it before the code under test claims the
        // interface.
        meter.start(meterInput, meterOutput);
        return true;
    }

    @Implementation
    protected boolean releaseInterface(final UsbInterface intf) throws IOException {
        // Closing the writing end makes the meter's reads hit end of stream once the buffered
        // bytes are used up.
        toMeter.close();
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(final int requestType, final int request, final int value, final int index, final byte[] buffer,
            final int length, final int timeout) {
        // Every control request reports its full length as transferred, and the buffer is left
        // unchanged.
        return length;
    }

    @Implementation
    protected int bulkTransfer(final UsbEndpoint endpoint, final byte[] buffer, final int length, final int timeout)
            throws IOException {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            toMeter.write(buffer, 0, length);
            toMeter.flush();
            return length;
        }
        // Polls every 2 ms until the meter has answered. It returns -1 on a timeout and on an
        // interrupt, which is flagged again on the thread.
        final long deadline = System.currentTimeMillis() + timeout;
        while (fromMeter.available() == 0) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            if (System.currentTimeMillis() > deadline) {
                return -1;
            }
        }
        // Takes at most length bytes and at most what is already buffered, so the read does not
        // block.
        return fromMeter.read(buffer, 0, Math.min(length, fromMeter.available()));
    }
}
