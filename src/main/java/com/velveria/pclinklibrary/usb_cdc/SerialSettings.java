/*
 * Holds the serial link options as public fields that loadPreferences overwrites from the given
 * preferences.
 */
package com.velveria.pclinklibrary.usb_cdc;

import android.content.SharedPreferences;

/**
 * Settings of the USB serial link, kept in the "cdc_settings" preferences.
 */
public class SerialSettings {

	public boolean enableFileLogging = false;

	public void loadPreferences(SharedPreferences preferences) {
		// A missing key gives false, so logging stays off unless it was saved as on.
		enableFileLogging = preferences.getBoolean("enable_file_logging", false);
	}

	@Override
	public String toString() {
		return "SerialSettings [enableFileLogging=" + enableFileLogging + "]";
	}
}
