package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;
import com.velveria.pclinklibrary.exception.connection.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exception.connection.NotSupportBluetoothException;
import com.velveria.pclinklibrary.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * BluetoothAdapter related util.
 */
public class BluetoothUtil {

	private static BluetoothAdapter bluetoothAdapter;
	private static final boolean D = true;
	
	private static final int THREAD_SLEEP_TIME = 2000; 
	
	/**
	 * To get BluetoothAdapter instance handle.
	 * <br />
	 * @return BluetoothAdapter
	 */
	public static synchronized BluetoothAdapter getBluetoothAdapter() { 
		
		// The default adapter is looked up once and cached. The method is synchronized so
		// concurrent callers share one instance.
		if(bluetoothAdapter == null) {
			
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		// On hardware without Bluetooth, getDefaultAdapter returns null and every caller gets this
		// exception.
		if (bluetoothAdapter == null) {
            LogUtil.error(BluetoothUtil.class,
                    PCLinkLibraryExceptionMessage.MOBILE_DEVICE_DOES_NOT_SUPPORT_BLUETOOTH);
            throw new NotSupportBluetoothException(PCLinkLibraryExceptionMessage.MOBILE_DEVICE_DOES_NOT_SUPPORT_BLUETOOTH);
        }		
		
		return bluetoothAdapter;
	}

	/**
	 * Enable Android Bluetooth module.
	 */
	public static synchronized void turnOnBlutoothModule() {
		
		LogUtil.debug(BluetoothUtil.class, "start turnOnBlutoothModule()");
		
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		
		/** Bluetooth must be enabled */
		if (!bluetoothAdapter.isEnabled()) {
			
			// A refused enable() would leave the wait below without end.
			if (!bluetoothAdapter.enable()) {
				throw new AndroidDeviceBluetoothUtilException("Enable Bluetooth fail.");
			}
			
			// Spins without sleeping until the adapter reports STATE_ON. The class lock is held
			// the whole time, so every other synchronized method here waits as well.
			while (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {}
			
            LogUtil.debug(BluetoothUtil.class, "Enable Bluetooth");
        } 
		
		LogUtil.debug(BluetoothUtil.class, "end turnOnBlutoothModule()");	
	}

	/**
	 * Disable Android Bluetooth module.
	 */
	public static synchronized void turnOffBlutoothModule() {	
		
		LogUtil.debug(BluetoothUtil.class, "start turnOffBlutoothModule()");
	
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		
		if (bluetoothAdapter.isEnabled()) {
			
			if (!bluetoothAdapter.disable()) {
				throw new AndroidDeviceBluetoothUtilException("Disable Bluetooth fail.");
			}
			
			// Spins until the adapter reports STATE_OFF while holding the class lock.
			while (bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {}
			
			LogUtil.debug(BluetoothUtil.class, "Disable Bluetooth");
		}
		
		LogUtil.debug(BluetoothUtil.class, "end turnOffBlutoothModule()");    	
	}

	/**
	 * Start discovery and wait until the adapter reports that it is discovering.
	 */
	public static synchronized void startDiscovery() {
		
		LogUtil.debug(BluetoothUtil.class, "start startDiscovery()");
		
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		
		if (bluetoothAdapter.isDiscovering() == false) {
			
	        // A scan that does not start would leave the wait below without end.
	        if (!bluetoothAdapter.startDiscovery()) {
	        	throw new AndroidDeviceBluetoothUtilException("Start discovery fail.");
	        }
			
	        // Returns as soon as the adapter reports that a scan has begun, not when the scan
	        // ends.
	        while (bluetoothAdapter.isDiscovering() == false) {}	                
        }
		
		LogUtil.debug(BluetoothUtil.class, "end startDiscovery()");  	
	}
	
	/**
	 * @see BluetoothAdapter#cancelDiscovery()
	 */
	public static synchronized void cancelDiscovery() {
		
		LogUtil.debug(BluetoothUtil.class, "start cancelDiscovery()");
		
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		
        if(bluetoothAdapter.isDiscovering()) {
        	
        	bluetoothAdapter.cancelDiscovery();
        	
        	// Spins until the adapter stops reporting discovery.
        	while (bluetoothAdapter.isDiscovering()) {}        	
        }
        
		LogUtil.debug(BluetoothUtil.class, "end cancelDiscovery()"); 
	}
	
	/**
	 * Search for unpaired Bluetooth devices and return what was found list.
	 * <br />
	 * @param context - The handle of Context.
	 * @return List<BluetoothDevice> - discovered devices list.
	 */
	public static List<BluetoothDevice> searchRemoteDevices(Context context) {
		
		try {
			
			turnOnBlutoothModule();
			
			// startDiscovery does nothing if a scan is already running. Cancelling first makes
			// sure the receiver sees a fresh scan.
			cancelDiscovery();
			
			final List<BluetoothDevice> remoteDeviceList = new ArrayList<BluetoothDevice>();
			
			BroadcastReceiver discoverBTDeviceReceiver = new BroadcastReceiver() {
	            public void onReceive(Context context, Intent intent) {
	            	
	            	/**
	            	 * When discovery finds a device
	            	 */
	                String action = intent.getAction();
	                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                 
	                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                    
	                    /**
	                     * Get the BluetoothDevice object from the Intent
	                     * and keep it only if it is still unpaired
	                     * int BOND_NONE = 10
	                     */
	                    if(device.getBondState() == BluetoothDevice.BOND_NONE) { 
	                    	
	                    	remoteDeviceList.add(device);
	                    }	                    
	                }
	            }
	        };	
	        
	        context.registerReceiver(discoverBTDeviceReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	        
	        try {
	        	startDiscovery();
	        
	        	// Devices are found until the scan ends, so the receiver stays registered till then.
	        	while (getBluetoothAdapter().isDiscovering()) {}
	        } finally {
	        	context.unregisterReceiver(discoverBTDeviceReceiver);
	        }
	        
	        return remoteDeviceList;
		} catch (Exception e) {
			LogUtil.error(BluetoothUtil.class, PCLinkLibraryExceptionMessage.SEARCH_REMOTE_BLUETOOTH_DEVICE_FAIL, e);
			throw new AndroidDeviceBluetoothUtilException(PCLinkLibraryExceptionMessage.SEARCH_REMOTE_BLUETOOTH_DEVICE_FAIL);
		}        
    }
	
	/**
	 * Pairing with Bluetooth devices and return paired devices list.
	 * <br />
	 * @param context - The handle of Context.
	 * @param remoteDeviceList - the remote device list.
	 * @return List<BluetoothDevice> - paired devices list.
	 */
	public static List<BluetoothDevice> pairWithRemoteDevices(Context context, final List<BluetoothDevice> remoteDeviceList) {
		
		try {			
			turnOnBlutoothModule();
			
			// Stops any running scan so that no discovery is in progress while bonds are created.
			cancelDiscovery();		
			
			BroadcastReceiver pairBTDeviceReceiver = new BroadcastReceiver(){
			    public void onReceive(Context context, Intent intent) {
			
			        BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);		
			        // Only pairing requests for devices in the caller's list get the PIN. Requests
			        // for any other device are ignored.
			        if (device != null && remoteDeviceList.contains(device)) {
			        	// Every listed device is given the same fixed six-digit PIN. setPin
			        	// swallows its own errors, so a rejected PIN never stops the loop.
			        	setPin(device, PCLinkLibraryConstant.METER_PIN_CODE);
			        }
			    }
			};		
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
	        context.registerReceiver(pairBTDeviceReceiver, filter);
	        
	        List<BluetoothDevice> pairedRemoteDeviceList = new ArrayList<BluetoothDevice>();
	        
	        int bondState;
	        
	        for(BluetoothDevice remoteDevice : remoteDeviceList) {
	        	
	        	// The device is counted as paired when createBond reports that pairing started,
	        	// before the bond state settles.
	        	if(createBond(remoteDevice)) {
	        		
	        		pairedRemoteDeviceList.add(remoteDevice);	
	        	}
	        	
	        	// Waits until the bond state leaves BOND_BONDING and settles at BOND_NONE or
	        	// BOND_BONDED. If createBond failed and the state is already BOND_NONE, the loop
	        	// exits at once.
	        	do {
		        	bondState = remoteDevice.getBondState();	 
		        	
		        } while(!((bondState == BluetoothDevice.BOND_NONE) || (bondState == BluetoothDevice.BOND_BONDED)));			        	
	        	
				// This only sleeps on HTC devices. Everywhere else, the next device starts right
				// away.
				deviceDelay(THREAD_SLEEP_TIME);
	        }
	        
	        context.unregisterReceiver(pairBTDeviceReceiver);
	        
	        return pairedRemoteDeviceList;
		} catch (Exception e) {
			
			LogUtil.error(BluetoothUtil.class, PCLinkLibraryExceptionMessage.PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL, e);
			
			throw new AndroidDeviceBluetoothUtilException(PCLinkLibraryExceptionMessage.PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL);
		}        
    }

	/**
	 * Un-pair with remote Bluetooth devices.
	 * <br />
	 * @param context - The handle of Context.
	 * @param pairedRemoteDeviceList - the paired remote device list.
	 */	
	public static void unPairWithRemoteDevices(Context context, List<BluetoothDevice> pairedRemoteDeviceList) {
		
		try {			
			turnOnBlutoothModule();
			
			cancelDiscovery();

	        for(BluetoothDevice remoteDevice : pairedRemoteDeviceList) {
						
	        	// Spins until the bond is gone. A bond that removeBond did not start removing is
	        	// reported as a failure instead, since nothing else would end the wait.
	        	if (!removeBond(remoteDevice) && remoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {
	        		throw new AndroidDeviceBluetoothUtilException(PCLinkLibraryExceptionMessage.UN_PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL);
	        	}
	        	while(remoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {}
		        	
				deviceDelay(THREAD_SLEEP_TIME);	        	
	        }
		} catch (Exception e) {
			
			LogUtil.error(BluetoothUtil.class, PCLinkLibraryExceptionMessage.UN_PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL, e);
			
			throw new AndroidDeviceBluetoothUtilException(PCLinkLibraryExceptionMessage.UN_PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL);
		}		
    }
	
	/**
	 * Un-pair with specific remote Bluetooth devices.
	 * <br />
	 * @param context - The handle of Context.
	 * @param pairedRemoteDevice - The specific paired remote device.
	 */	
	public static void unPairWithRemoteDevice(Context context, BluetoothDevice pairedRemoteDevice) {
		
		try {					
			turnOnBlutoothModule();
			
			cancelDiscovery();			

        	if (!removeBond(pairedRemoteDevice) && pairedRemoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {
        		throw new AndroidDeviceBluetoothUtilException(PCLinkLibraryExceptionMessage.UN_PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL);
        	}
        	while(pairedRemoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {}
	        	
			deviceDelay(THREAD_SLEEP_TIME);	        	
		} catch (Exception e) {
			
			LogUtil.error(BluetoothUtil.class, PCLinkLibraryExceptionMessage.UN_PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL, e);
			
			throw new AndroidDeviceBluetoothUtilException(PCLinkLibraryExceptionMessage.UN_PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL);
		}		
    }	
	
	/**
	 * Return the list of devices bonded to the local adapter.
	 * <br />
	 * @return List<BluetoothDevice> - paired devices list.
	 */
	public static List<BluetoothDevice> getPairedDevices(){		
		
		try {
			BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
			
			// Bluetooth is switched on before the bonded set is read.
			turnOnBlutoothModule();
			
			List<BluetoothDevice> pairedRemoteDeviceList = new ArrayList<BluetoothDevice>();	
			
	        Set<BluetoothDevice> pairedRemoteDeviceSet = bluetoothAdapter.getBondedDevices();
	        
	        // Both branches return the same list, which is empty when nothing is bonded.
	        if (pairedRemoteDeviceSet.size() > 0) {
	        	
	            for (BluetoothDevice pairedBluetoothDevice : pairedRemoteDeviceSet) {
	            	
	            	pairedRemoteDeviceList.add(pairedBluetoothDevice);
	            }
	            
	            return pairedRemoteDeviceList;	            
	        } else {
	        	
	        	return pairedRemoteDeviceList;
	        }
		} catch (Exception e) {
			LogUtil.error(BluetoothUtil.class, PCLinkLibraryExceptionMessage.SEARCH_REMOTE_BLUETOOTH_DEVICE_FAIL, e);
			throw new AndroidDeviceBluetoothUtilException(PCLinkLibraryExceptionMessage.SEARCH_REMOTE_BLUETOOTH_DEVICE_FAIL);
		}  	
    }
	
	/**
	 * Return the remote Bluetooth device with the specific MAC address.
	 * <br />
	 * @param macAddress - The MAC address of remote Bluetooth device.
	 * @return BluetoothDevice.
	 * @see BluetoothAdapter#getRemoteDevice(String)
	 */
	public static BluetoothDevice getPairedDevice(String macAddress){		
		try {
			BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
			
			turnOnBlutoothModule();
			
	        // getRemoteDevice accepts only upper-case hex addresses, so a lower-case address is
	        // normalised first. A null or malformed address ends up in the catch below.
	        return bluetoothAdapter.getRemoteDevice(macAddress.toUpperCase());
		} catch (Exception e) {
			LogUtil.error(BluetoothUtil.class, PCLinkLibraryExceptionMessage.SEARCH_REMOTE_BLUETOOTH_DEVICE_FAIL, e);
			throw new AndroidDeviceBluetoothUtilException(PCLinkLibraryExceptionMessage.SEARCH_REMOTE_BLUETOOTH_DEVICE_FAIL);
		}  	
    }

	/**
	 * Determine meter series based on device name, this process is for compatibility.
	 * <br />
	 * @param deviceName
	 * @return true or false
	 */
    public static boolean checkMeterSeries(String deviceName) {		
		// The match is case-sensitive against lower-case fragments, so "VelveRia" does not match. A
		// null name throws NullPointerException.
		if(deviceName.contains(PCLinkLibraryConstant.VELVERIA_SERIES_METER_NAME_PREFIX) || 
					deviceName.contains(PCLinkLibraryConstant.DIAMOND_SERIES_METER_NAME_PREFIX) || 
					deviceName.contains(PCLinkLibraryConstant.FORA_SERIES_METER_NAME_PREFIX)) {
			
			return true;
		} else {
			
			return false;
		}		
	}
	
    /**
	 * Device need delay for creating bond and remove bond.
	 */
	public static void deviceDelay(int delayTime) {
		try {
			
			String manufacturer = Build.MANUFACTURER;	
			
			LogUtil.debug(BluetoothUtil.class, "Manufacturer:" + manufacturer);

			// The manufacturer is compared case-insensitively, so "htc" and "HTC" both trigger the
			// delay.
			if(manufacturer.toUpperCase().equals(PCLinkLibraryConstant.hTC_BRAND_NAME)) {
				
				LogUtil.debug(BluetoothUtil.class, "hTC device need to delay:" + delayTime + " millisecond");
				
				Thread.sleep(delayTime);
			}	
			
		} catch (InterruptedException e) {
			LogUtil.warn(BluetoothUtil.class, e.getMessage(), e);
		}			
	}	
    
	/**
	 * @param pin - The PIN to set.
	 * @return the PIN as a UTF-8 byte array, or null if an error occurred
	 */
	private static byte[] convertPinToBytes(String pin) {
		
		if (pin == null) {
            return null;
        }
		
		byte[] pinBytes = null;
		
		try {
            pinBytes = pin.getBytes("UTF8");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
		
		// The PIN must be 1 to 16 bytes once encoded as UTF-8. For example, "111111" gives 6
		// bytes. An empty or longer PIN yields null.
		if ((pinBytes == null) || (pinBytes.length <= 0) || (pinBytes.length > 16)) {
            return null;
        }

		return pinBytes;
	} 
	
	/**
	 * Sets the (Legacy)PIN.
	 * <br />
	 * @param bluetoothDevice - The handle of BluetoothDevice.
	 * @param pin - The PIN for Bluetooth pairing.
	 * @return true, the pin has been set to the device.
	 */
	private static boolean setPin(BluetoothDevice bluetoothDevice, String pin) {
		
		LogUtil.debug(BluetoothUtil.class, "BluetoothDevice Name : " + bluetoothDevice.getName());
		
		boolean isProcessSuccess = false;
		
		try {	
			Method setPinMethod = BluetoothDevice.class.getMethod("setPin", byte[].class);
			
			// setPin is found by reflection. Any failure, including a missing method, leaves the
			// result false instead of throwing.
			isProcessSuccess = (Boolean)setPinMethod.invoke(bluetoothDevice, convertPinToBytes(pin));

			LogUtil.debug(BluetoothUtil.class, "BluetoothDevice.setPin(...) is called");
		} catch (Exception e) {
			
			LogUtil.error(BluetoothUtil.class, e.getMessage(), e);
		}
		
		LogUtil.debug(BluetoothUtil.class, "setPin(...) Result : " + isProcessSuccess);
		
		return isProcessSuccess;
	}
	
	/**
	 * Start to create a pairing with the remote device.
	 * <br />
	 * @param bluetoothDevice - The remote device.
	 * @return true, if the pairing process is started.
	 */
	private static boolean createBond(BluetoothDevice bluetoothDevice) {
		
		LogUtil.debug(BluetoothUtil.class, "BluetoothDevice Name : " + bluetoothDevice.getName());
		
		boolean isProcessSuccess = false;
		
		try {
			// createBond is looked up by reflection. A lookup or invoke failure is logged and
			// reported as false.
			Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
			
			isProcessSuccess = (Boolean) createBondMethod.invoke(bluetoothDevice);			
		} catch (Exception e) {
			
			LogUtil.error(BluetoothUtil.class, e.getMessage(), e);
		}
		
		LogUtil.debug(BluetoothUtil.class, "createBond(...) Result : " + isProcessSuccess);
		
		return isProcessSuccess;
	} 
	
	/**
	 * Remove the bond with the remote device.
	 * <br />
	 * @param bluetoothDevice - The remote device.
	 * @return true, if the bond has been removed.
	 */
	private static boolean removeBond(BluetoothDevice bluetoothDevice) {
		
		LogUtil.debug(BluetoothUtil.class, "BluetoothDevice Name : " + bluetoothDevice.getName());
		
		boolean isProcessSuccess = false;
		
		try {
			// removeBond is looked up by reflection. A lookup or invoke failure is logged and
			// reported as false.
			Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
			
			isProcessSuccess = (Boolean) removeBondMethod.invoke(bluetoothDevice);
		} catch (Exception e) {
			
			LogUtil.error(BluetoothUtil.class, e.getMessage(), e);
		}
		
		LogUtil.debug(BluetoothUtil.class, "removeBond(...) Result : " + isProcessSuccess);
		
		return isProcessSuccess;
	} 	    
    
	private static void btThreadSleep() {
		try {
			Thread.sleep(THREAD_SLEEP_TIME);
		} catch (InterruptedException e) {
			LogUtil.warn(BluetoothUtil.class, e.getMessage(), e);
		}
	}	
}
