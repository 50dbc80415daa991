/*
 * Appends each received chunk as a line, opening the file in append mode and closing it on every
 * call, so earlier lines are kept.
 */
package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;

import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.util.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends received USB data, one hex line per read, to usb_recv.log in the app's files folder.
 */
public class FileLogger {

	private final File file;

	public FileLogger(Context context) {
		file = new File(context.getFilesDir(), "usb_recv.log");
	}

	public void log(byte[] data) {
		// Each line is the current time in milliseconds, a space and the hex of the data.
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(System.currentTimeMillis() + " " + MeterCmdService.convertToHexString(data) + "\n");
		} catch (IOException e) {
			// A write failure is only logged, never thrown, so reception goes on.
			LogUtil.error(FileLogger.class, "cannot write " + file, e);
		}
	}
}
