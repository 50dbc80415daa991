/*
 * Base of the USB serial managers. The fields start null and only subclasses assign them;
 * initDevice, send, recv and close are left to subclasses, while sendMessageToHandler and
 * printRawDescriptors are shared helpers.
 */
package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.util.LogUtil;

/**
 * What a USB serial device manager holds: the open device, its interface and connection, and
 * the handler that receives its data and status messages.
 */
public abstract class AbstractUSBDeviceManager {

	/**
	 * All five fields start null and nothing in this class sets them, so a subclass must assign
	 * them before use.
	 */
	protected UsbManager usbManager = null;
	protected Handler handler = null;
	protected UsbDeviceConnection connection = null;
	protected UsbInterface intf = null;
	protected UsbDevice usbDevice = null;

	public abstract boolean initDevice(Context context, UsbManager usbManager,
			UsbDevice usbDevice, SerialSettings setting) throws USBTerminalException;

	/**
	 * Abstract transfer methods; each subclass decides what an empty read or a closed connection
	 * returns.
	 */
	public abstract byte[] recv();

	public abstract void send(byte[] data);

	public abstract void close();

	public Handler getUIHandler() {
		return handler;
	}

	/**
	 * Posts an empty message with the given code; nothing is posted without a handler.
	 */
	protected void sendMessageToHandler(int what) {
		if (handler != null)
			handler.sendEmptyMessage(what);
	}

	/**
	 * Writes through LogUtil.debug, so nothing appears unless debug logging is on; a null
	 * descriptor array logs as none.
	 */
	protected void printRawDescriptors(byte[] rawDescriptors, String serialNumber) {
		LogUtil.debug(getClass(), "serial number: " + serialNumber + ", raw descriptors: "
				+ (rawDescriptors == null ? "none" : MeterCmdService.convertToHexString(rawDescriptors)));
	}
}
