/*
 * Wraps the platform NFC adapter for one Activity. init confirms the device has NFC hardware, then
 * either shows a dialog (when NFCUtil reports NFC must be turned on) or fetches the adapter and a
 * pending intent from NFCUtil at once. startListen and stopListen switch foreground dispatch on
 * and off for NDEF, tag and tech discovery. The activity passes each incoming intent to
 * onNewIntent, which picks how much NFCUtil reads and reports through the shared result handler.
 * startListen does nothing until init has produced an adapter.
 */
package com.velveria.pclinklibrary.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.velveria.pclinklibrary.util.NFCUtil;

public class NFCTool {

	/**
	 * Read length used by onNewIntent for any nfcMode other than the 2048 and area-memory values.
	 */
	public static final int SETTING_SIZE = 48;
	public static final int READ_SIZE = 2048;
	public static final int READ_OFFSET = 0;

	private Activity mActivity = null;
	private NFCUtil.onResult mHandler;
	private NfcAdapter mAdapter;
	private PendingIntent mPIntent;
	private IntentFilter[] mWriteTagFilters;
	private String mPayloadStr;
	private boolean mNfcWriteMode;
	private IntentFilter[] mNDefExchangeFilters;

	/**
	 * onNewIntent compares the int from getValue against its nfcMode argument, not the enum
	 * constants themselves.
	 */
	public static enum NewIntendType {
		NFC_NEW_INTENT_2048(0x0001), NFC_NEW_INTENT_48(0x0002), NFC_READ_AREA_MEMORY(
				0x0003);

		private final int value;

		private NewIntendType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public NFCTool(Activity activity, NFCUtil.onResult handler) {
		super();
		this.mActivity = activity;
		this.mHandler = handler;
	}

	public boolean init() {
		// Without NFC hardware, init returns false at once and no adapter is fetched.
		if (false == mActivity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_NFC)) {
			return false;
		}

		if (NFCUtil.needOpenNFCFunction(mActivity)) {

			// On this path init returns false immediately; the adapter and pending intent are set
			// only later, when the user taps OK, so a false result here is not final.
			new AlertDialog.Builder(mActivity)
					.setMessage("Open NFC function")
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mAdapter = NFCUtil
											.checkNFCFunction(mActivity);
									if (null != mAdapter) {
										mNDefExchangeFilters = new IntentFilter[3];
										mPIntent = NFCUtil.initNFC(mActivity,
												mNDefExchangeFilters);
									}
								}
							}).show();
			return false;
		} else {
			mAdapter = NFCUtil.checkNFCFunction(mActivity);
			if (null != mAdapter) {
				mNDefExchangeFilters = new IntentFilter[3];
				mPIntent = NFCUtil.initNFC(mActivity, mNDefExchangeFilters);
				return true;
			}
		}

		// Reached when NFCUtil.checkNFCFunction returns null.
		return false;
	}

	/**
	 * No-op while the adapter is null or disabled; an exception from enabling dispatch is
	 * swallowed, so the caller gets no sign of failure.
	 */
	public void startListen() {
		if (mAdapter != null) {
			if (mAdapter.isEnabled()) {
				try {
					enableTagWriteMode();
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	public void stopListen() {
		if (mAdapter != null) {
			if (mAdapter.isEnabled()) {
				try {
					disableTagWriteMode();
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	public void onNewIntent(Tag tag, String password, byte[] uid,
			byte[] payload) {
		// Always writes from offset 0.
		NFCUtil.techWrite(mActivity, tag, password, uid, 0, payload, mHandler);
	}

	public void onNewIntent(Intent intent, int nfcMode, byte[] payload) {

		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TECH_DISCOVERED
						.equals(intent.getAction())) {

			// Mode 3 reads the area memory, mode 1 reads 2048 bytes from offset 0, and any other
			// value (2 included) reads 48 bytes.
			if (nfcMode == NewIntendType.NFC_READ_AREA_MEMORY.getValue()) {
				NFCUtil.techDiscovered(mActivity, intent,
						NewIntendType.NFC_READ_AREA_MEMORY, mHandler);
			} else {
				if (nfcMode == NewIntendType.NFC_NEW_INTENT_2048
						.getValue()) {
					NFCUtil.techDiscovered(mActivity, intent, READ_OFFSET,
							READ_SIZE, mHandler);
				} else {
					NFCUtil.techDiscovered(mActivity, intent, READ_OFFSET,
							SETTING_SIZE, mHandler);
				}
			}
		}
	}

	// Route NDEF, tag and tech discovery intents to this activity while it
	// is in the foreground.
	public void enableTagWriteMode() {
		mNfcWriteMode = true;

		IntentFilter ndefDiscovery = new IntentFilter(
				NfcAdapter.ACTION_NDEF_DISCOVERED);
		IntentFilter tagDiscovery = new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED);
		IntentFilter techDiscovery = new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED);

		// The filters are rebuilt on each call and passed with a null tech-list argument.
		mWriteTagFilters = new IntentFilter[] { ndefDiscovery, tagDiscovery,
				techDiscovery };

		// Enable it in the foreground dispatch
		mAdapter.enableForegroundDispatch(mActivity, mPIntent,
				mWriteTagFilters, null);
	}

	/**
	 * Android requires foreground dispatch to be disabled before the activity leaves the
	 * foreground, so stopListen belongs in onPause.
	 */
	public void disableTagWriteMode() {
		mNfcWriteMode = false;
		mAdapter.disableForegroundDispatch(mActivity);
	}

	/**
	 * True when NFCUtil reports NFC needs no turning on.
	 */
	public boolean NFCReady() {
		return !NFCUtil.needOpenNFCFunction(mActivity);
	}
}
