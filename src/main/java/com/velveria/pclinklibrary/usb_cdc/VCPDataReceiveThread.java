package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class VCPDataReceiveThread extends Thread{

	VCPUSBDeviceManager deviceManager = null;
	FileLogger fileLogger = null;
	
	private Handler handler = null;
	private static Object lock = new Object();
	
	@SuppressWarnings("unused")
	private VCPDataReceiveThread() 
	{

	}
	
	public VCPDataReceiveThread(Context context, VCPUSBDeviceManager deviceManager, boolean logEnable) {
		this.deviceManager = deviceManager;
		this.handler = deviceManager.getUIHandler();

		if ( logEnable == true )
			fileLogger = new FileLogger(context);
	}

	private boolean isVCP = true;
	
	/**
	 * Polls every 5 ms and exits when interrupted during sleep. It waits until at least 8 bytes
	 * have accumulated, posts them to the UI handler with what = 5, then clears rxList.
	 */
	public void run() {
		byte[] showBytes = new byte[1024];
		
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}

			deviceManager.recv();
			
			// send() clears rxList from another thread, so the copy and its clear hold its lock.
			if (isVCP) synchronized (deviceManager.rxList) {
				if (deviceManager.rxList.size() < 8)
					continue;

				// Index 0 is reserved, so at most 1023 received bytes fit. For example, 40 bytes
				// land in showBytes[1..40].
				int count = Math.min(deviceManager.rxList.size(), showBytes.length - 1);
				for (int i = 0; i < count; i++)
					showBytes[i+1] = deviceManager.rxList.get(i).byteValue();

				// Always 8, whatever count is.
				showBytes[0] = 8; /* means the total bytes */

				Message msg = handler.obtainMessage();
				msg.what = 5;
				// A copy, so the next pass does not overwrite what the handler is still to read.
				msg.obj = showBytes.clone();
				handler.sendMessage(msg);

				deviceManager.rxList.clear();
			}
		}
	}
}
