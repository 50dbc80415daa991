/*
 * Drives a USB serial device over bulk endpoints. initDevice picks the first interface of class
 * 10, opens and claims it, and finds its bulk IN and OUT endpoints. recv reads up to 32 bytes per
 * call and appends them to rxList, which a receive thread drains under the list's lock. Every send
 * overload clears rxList first, so replies are not mixed with earlier data. SetFeatureReport
 * configures the line with control transfers, and GetFeatureReport reads a feature report into
 * portSetting. recv, send and GetFeatureReport return early without a connection, while
 * SetFeatureReport and close use it directly.
 */
package com.velveria.pclinklibrary.usb_cdc;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.ArrayList;

public class VCPUSBDeviceManager extends AbstractUSBDeviceManager
{
	UsbEndpoint inEndPoint = null;
	int InterfaceNo = 0;
	UsbEndpoint outEndPoint = null;
	/**
	 * Byte 0 is set to zero by MakeLineControl and GetFeatureReport; the rest comes from the
	 * caller's settings or the report read.
	 */
	public byte[] portSetting = new byte[8];
	Context context = null;
	final int VCP_HID_INTERFACE_CLASSTYPE = 10;
	/**
	 * Shared with the receive thread; every access in this class holds the list's monitor.
	 */
	public ArrayList<Byte> rxList = new ArrayList<Byte>();
	
	int baudRate;
	
	public VCPUSBDeviceManager(Context context, Handler handler, UsbManager usbManager) {
		this.usbManager = usbManager;
		this.handler = handler;
		this.context = context;
	}

	/**
	 * The last bulk endpoint seen in each direction wins, and other endpoint types are ignored; if
	 * either direction is missing it returns false and leaves that field null.
	 */
	private boolean checkEndPoints(UsbInterface usbInterface) {
		inEndPoint = null;
		outEndPoint = null;

		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endPoint = usbInterface.getEndpoint(i);

			if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endPoint.getDirection() == UsbConstants.USB_DIR_IN)
					inEndPoint = endPoint;
				else if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT)
					outEndPoint = endPoint;
			}
		}

		if (inEndPoint == null || outEndPoint == null)
			return false;

		return true;
	}

	/**
	 * Copies the caller's bytes into slots 1 to 7; a 3-byte input fills slots 1 to 3 and leaves 4
	 * to 7 unchanged, and input past 7 bytes is dropped. The field array itself is returned, so
	 * later calls change what the caller holds.
	 */
	public byte[] MakeLineControl(byte[] portSetting)
			throws USBTerminalException {
		// Data Terminal Ready
		this.portSetting[0] = 0x00;

		for (int i = 0; i < portSetting.length; i++) {
			if (i + 1 < this.portSetting.length)
				this.portSetting[i + 1] = portSetting[i];
			else
				break;
		}

		return this.portSetting;
	}

	@Override
	public void close() {
		// The interface is released only if initDevice found one.
		if (intf != null)
			connection.releaseInterface(intf);

		connection.close();
		intf = null;
		usbDevice = null;
	}

	public int getBaudrate() {
		return baudRate;
	}

	public UsbInterface findHIDInterface(UsbDevice device) {
		UsbInterface hidInterface = null;
		// The first match wins, and its index is kept in InterfaceNo for use as wIndex in
		// GetFeatureReport.
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			hidInterface = device.getInterface(i);
			if (hidInterface.getInterfaceClass() == VCP_HID_INTERFACE_CLASSTYPE) {
                InterfaceNo = i;
				return hidInterface;
			}
		}
		return null;
	}
	
	@TargetApi(18)
	@Override
	public boolean initDevice(Context context, UsbManager usbManager,
			UsbDevice usbDevice, SerialSettings setting) throws USBTerminalException {
		this.usbDevice = usbDevice;
		
		if ( usbDevice == null ) {
			return false;
		}
		
		// locate USB interface 
		intf = findHIDInterface(usbDevice);
		if ( intf == null ) {
			// Message 2 goes to the UI handler only when no interface is found or opening fails;
			// claim and endpoint failures return false silently.
			sendMessageToHandler(2);
			return false;
		}
		
		// open the device
		connection = usbManager.openDevice(usbDevice);
		
		if ( connection == null ) {
			sendMessageToHandler(2);
			return false;
		}
		
		// Passing true lets Android detach a kernel driver already bound to the interface.
		if (!connection.claimInterface(intf, true))
		{
			return false;
		}

		if (!checkEndPoints(intf))
			return false;
		
		byte[] rawDes = connection.getRawDescriptors();
		String serialNumber = connection.getSerial();
		
		printRawDescriptors(rawDes, serialNumber);
		
		return true;
	}

	@Override
	public byte[] recv() {
		if (connection == null)
			return null;

		byte[] rbuf = new byte[32];
		// Waits up to 500 ms. A negative result returns null and leaves rxList untouched; a
		// zero-length read returns an empty array.
		int len =  connection.bulkTransfer(inEndPoint, rbuf, rbuf.length, 500);
		
		if (len < 0)
			return null;

		synchronized (rxList) {
			for (int i = 0; i < len; i++)
				rxList.add(rbuf[i]);
		}

		byte[] retBuf = new byte[len];
		System.arraycopy(rbuf, 0, retBuf, 0, len);
		
		return retBuf;
	}

	/**
	 * The receive thread copies rxList under its lock, so a send clears it under the same lock.
	 */
	private void clearRxList() {
		synchronized (rxList) {
			rxList.clear();
		}
	}

	public void send(String data) {
		clearRxList();

		if (connection == null)
			return;

		// Encoded with the platform default charset.
		byte[] txBuf = data.getBytes();
		connection.bulkTransfer(outEndPoint, txBuf, txBuf.length,
				500);
	}

	@TargetApi(18)
	@Override
	public void send(byte[] data) {

		clearRxList();

		if (connection == null)
			return;

		// The buffer starts zero-filled, so a 3-byte array goes out with bytes 3 to 7 as zeros.
		byte[] txBuf = new byte[4096];

		for (int i = 0; i < data.length; i++)
			txBuf[i] = data[i];

		// only the first 8 bytes are transferred
		connection.bulkTransfer(outEndPoint, txBuf, 8, 500);
	}

	public void send(byte[] data, int len) {
		clearRxList();

		if (connection == null)
			return;

		// Sends len bytes from the start of data, with no copy.
		connection.bulkTransfer(outEndPoint, data, len, 500);
	}
	
	public boolean SetFeatureReport() {
		// channel is added to or shifted into wIndex below; at 0, (channel << 8) | 0x03 is just
		// 0x03.
		int channel = 0;
		// line coding: 19200 baud, 1 stop bit, no parity, 8 data bits
		byte[] txPacket = { (byte)0x00, (byte)0x4B, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x08 };
		int bmRequestType;

		//control_transfer(bmRequestType, bRequest, wValue, wIndex, byteBuffer, length, timeout)
		bmRequestType = UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01;
		connection.controlTransfer(bmRequestType, 0x20, 0x00, 0x00, txPacket, (txPacket!=null)?txPacket.length:0, 5000);
		
		// The vendor requests are sent in this fixed order, and none of their results is checked;
		// the method returns true whatever they report.
		bmRequestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
		connection.controlTransfer(bmRequestType, 0x00, 0x00, 0x0410 + channel, null, 0, 5000);
		connection.controlTransfer(bmRequestType, 0x00, 0x00, (channel << 8) | 0x03, null, 0, 5000);
		connection.controlTransfer(bmRequestType, 0x00, 0x00, (channel << 8) | 0x0C, null, 0, 5000);
		connection.controlTransfer(bmRequestType, 0x00, 0x00, 0x6603, null, 0, 5000);
		connection.controlTransfer(bmRequestType, 0x00, 0x01, 0x0418 + channel, null, 0, 5000);
		connection.controlTransfer(bmRequestType, 0x00, 0x01, 0x041C + channel, null, 0, 5000);
		connection.controlTransfer(bmRequestType, 0x00, 0x01, 0x0410 + channel, null, 0, 5000);
		connection.controlTransfer(bmRequestType, 0x00, 0x03, (channel << 8) | 0x03, null, 0, 5000);
		connection.controlTransfer(bmRequestType, 0x00, 0x03, 0x0410 + channel, null, 0, 5000);

		return true;
	}
	
	
	public boolean GetFeatureReport() {	
	
		// Byte 0 is zeroed even when there is no connection, in which case the method returns
		// false.
		portSetting[0] = 0x00;
		
		if ( connection != null ) {
			// read the feature report into portSetting
			int  res=connection.controlTransfer(
					UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | 0x01,
					0x01, // GET_REPORT
					0x0300, // feature report, ID 0
					InterfaceNo, portSetting,  portSetting.length, 100); //Buffer
           // Any non-negative count counts as success, including a short read.
           if(res>=0)
        	   return true;
        	   
		}
		return false;	
		
	}
}
