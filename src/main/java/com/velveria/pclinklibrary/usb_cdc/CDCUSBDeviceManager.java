/*
 * Adapts the VCP manager to a CDC ACM device: MakeLineControl keeps seven line-coding bytes in
 * lineCoding, and SetFeatureReport then sends them and sets the control lines over the open
 * connection, so MakeLineControl must run first for the chosen coding to be sent. send writes
 * straight to the inherited outEndPoint.
 */
package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.Arrays;

/**
 * CDC ACM serial device (vendor 0x04D9). It is found, opened and read like the VCP device, over
 * its CDC data interface (class 10); the line is set up with the standard CDC requests, and a
 * send writes the whole buffer.
 */
public class CDCUSBDeviceManager extends VCPUSBDeviceManager
{
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;

	/**
	 * Replaced, not filled in place, by MakeLineControl; SetFeatureReport sends whatever array it
	 * holds at that moment.
	 */
	private byte[] lineCoding = new byte[7];

	public CDCUSBDeviceManager(Context context, Handler handler, UsbManager usbManager) {
		super(context, handler, usbManager);
	}

	/**
	 * Takes the 7-byte CDC line coding from the start of portSetting: the baud rate as 4
	 * little-endian bytes, then stop bits, parity and data bits. {0, 75, 0, 0, 0, 0, 8} is 19200
	 * baud, 8N1.
	 */
	@Override
	public byte[] MakeLineControl(byte[] portSetting) throws USBTerminalException {
		if (portSetting.length < lineCoding.length)
			throw new USBTerminalException("line coding needs " + lineCoding.length + " bytes");
		// Bytes past the seventh are dropped; the copy means later changes to portSetting do not
		// reach the coding.
		lineCoding = Arrays.copyOf(portSetting, lineCoding.length);
		return lineCoding;
	}

	/**
	 * Sends SET_LINE_CODING, then raises DTR and RTS. Needs an open connection.
	 */
	@Override
	public boolean SetFeatureReport() {
		// Class request, host to device, interface recipient: 0x20 | 0x00 | 0x01 gives 0x21.
		int bmRequestType = UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01;
		int res = connection.controlTransfer(bmRequestType, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, 5000);
		// Value 0x03 sets bits 0 and 1; the result of this transfer is not checked, so only the
		// line coding decides the return value.
		connection.controlTransfer(bmRequestType, SET_CONTROL_LINE_STATE, 0x03, 0, null, 0, 5000);
		return res >= 0;
	}

	@Override
	public void send(byte[] data) {
		if (connection == null)
			return;

		// Waits up to 500 ms for the whole buffer; the byte count bulkTransfer returns is not
		// used.
		connection.bulkTransfer(outEndPoint, data, data.length, 500);
	}
}
