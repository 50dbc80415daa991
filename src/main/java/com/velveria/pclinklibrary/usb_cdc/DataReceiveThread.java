/*
 * Polls the CDC device on its own thread and hands each nonempty read to the manager's UI handler,
 * logging it to a file first when asked; it runs until interrupted.
 */
package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * CDC twin of VCPDataReceiveThread: every 5 ms it reads the device and posts what arrived to the
 * UI handler with what = 5. Byte 0 of the message counts the data, so n bytes go out as n followed
 * by the data, in a 1024-byte buffer as the VCP thread's.
 */
public class DataReceiveThread extends Thread {

	CDCUSBDeviceManager deviceManager = null;
	FileLogger fileLogger = null;

	private Handler handler = null;

	public DataReceiveThread(Context context, CDCUSBDeviceManager deviceManager, boolean logEnable) {
		this.deviceManager = deviceManager;
		// The handler is taken once here, so the manager must already hold it; a handler set later
		// is not seen.
		this.handler = deviceManager.getUIHandler();

		if ( logEnable == true )
			fileLogger = new FileLogger(context);
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Sleep clears the interrupt flag when it throws, so returning here is what ends
				// the loop.
				return;
			}

			byte[] data = deviceManager.recv();
			if (data == null || data.length == 0)
				continue;

			if (fileLogger != null)
				fileLogger.log(data);

			// recv reads at most 32 bytes, so the signed length byte never overflows.
			byte[] showBytes = new byte[1024];
			showBytes[0] = (byte) data.length; /* the data bytes */
			System.arraycopy(data, 0, showBytes, 1, data.length);

			// Each message owns a fresh array, so the receiver can keep it while the next read
			// goes on.
			Message msg = handler.obtainMessage();
			msg.what = 5;
			msg.obj = showBytes;
			handler.sendMessage(msg);
		}
	}
}
