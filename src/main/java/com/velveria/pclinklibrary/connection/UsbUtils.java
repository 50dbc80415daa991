/*
 * Connects to a USB serial device of one of two kinds and reports connection changes to an
 * ITD4143Conn callback. One kind is driven by CDCUSBDeviceManager and the other by
 * VCPUSBDeviceManager, and vendor and product ids decide which one is used. The public isVCP flag
 * picks the manager for prepareDevice, sendData and recvData, so each entry point sets it before
 * calling prepareDevice. The usual sequence is: ask for permission, wait for the grant broadcast,
 * init the device, send a line-control and feature report, start a receive thread, then call
 * didConnect. Detach or stop interrupts that thread and closes the manager.
 */
package com.velveria.pclinklibrary.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velveria.pclinklibrary.exception.connection.NotConnectSerialPortException;
import com.velveria.pclinklibrary.usb_cdc.CDCUSBDeviceManager;
import com.velveria.pclinklibrary.usb_cdc.DataReceiveThread;
import com.velveria.pclinklibrary.usb_cdc.SerialSettings;
import com.velveria.pclinklibrary.usb_cdc.SocketLogger;
import com.velveria.pclinklibrary.usb_cdc.USBTerminalException;
import com.velveria.pclinklibrary.usb_cdc.VCPDataReceiveThread;
import com.velveria.pclinklibrary.usb_cdc.VCPUSBDeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsbUtils {
    /**
     * There is one permission action per device kind, and mUsbReceiver tells the two kinds apart
     * by which action arrives.
     */
    static final String USB_REQUEST_PERMISSION_ACTION = "com.holtek.usb_cdc.USB_PERMISSION";
    static final String USB_REQUEST_PERMISSION_ACTION_VCP = "com.exarusb.android.exarusb.USB_PERMISSION";
    private Context mContext;
    private UsbManager usbManager = null;
    private CDCUSBDeviceManager usbDeviceManager = null;
    private VCPUSBDeviceManager usbDeviceManagerVCP = null;
    private DataReceiveThread dataReceiveThread = null;
    private VCPDataReceiveThread dataReceiveThreadVCP = null;
    private PendingIntent permissionIntent = null;
    private PendingIntent permissionIntentVCP = null;
    private SerialSettings serialSettings = new SerialSettings();
    private IntentFilter filter;
    private IntentFilter filterVCP;
    private IntentFilter filterAttached;
    private IntentFilter filterDetached;
    private UsbDevice usbDevice;
    private ITD4143Conn mConnectionCallbacks;
    /**
     * The handler appends payload bytes here, each widened to an unsigned value from 0 to 255.
     */
    List<Integer> gRecvData = new ArrayList<>();

    /**
     * Both managers share the same handler. EnumerateDevice may request permission here, and the
     * grant broadcast reaches mUsbReceiver only once start has registered it.
     */
    public UsbUtils(Context context, ITD4143Conn connectionCallbacks) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        usbDeviceManager = new CDCUSBDeviceManager(context, handler, usbManager);
        usbDeviceManagerVCP = new VCPUSBDeviceManager(context, handler, usbManager);
        // From Android 12 a PendingIntent must declare its mutability. The system adds the device
        // and the grant to these intents, so they are mutable, and explicit to this app as Android
        // 14 requires of a mutable one. Both intents use request code 0 but stay distinct because
        // their actions differ.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {// Android 12 and above
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_REQUEST_PERMISSION_ACTION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            permissionIntentVCP = PendingIntent.getBroadcast(context, 0, new Intent(USB_REQUEST_PERMISSION_ACTION_VCP).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_REQUEST_PERMISSION_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            permissionIntentVCP = PendingIntent.getBroadcast(context, 0, new Intent(USB_REQUEST_PERMISSION_ACTION_VCP), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Matches the permission results for CDC devices; filterVCP matches the VCP ones.
        filter = new IntentFilter(USB_REQUEST_PERMISSION_ACTION);
        filterVCP = new IntentFilter(USB_REQUEST_PERMISSION_ACTION_VCP);

        filterAttached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filterDetached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The returned device is discarded here; only the permission request it may make has an
        // effect.
        EnumerateDevice();

        loadPreferences();
    }

    /**
     * Registers one receiver under four filters. A single unregisterReceiver call in
     * unRegisterFilter removes all four registrations.
     */
    private void registerFilter() {
        mContext.registerReceiver(mUsbReceiver, filter);
        mContext.registerReceiver(mUsbReceiver, filterAttached);
        mContext.registerReceiver(mUsbReceiver, filterDetached);
        mContext.registerReceiver(mUsbReceiver, filterVCP);
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not registered, so stop must
     * follow a start.
     */
    private void unRegisterFilter() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    private void loadPreferences() {
        // Fills serialSettings from the private "cdc_settings" store. The settings are later
        // passed to initDevice, and their enableFileLogging flag goes to the receive thread.
        final SharedPreferences preferences = mContext.getSharedPreferences("cdc_settings", Context.MODE_PRIVATE);
        serialSettings.loadPreferences(preferences);
    }

    // Enum usb device list
    private UsbDevice EnumerateDevice() {
        UsbDevice usbDevice = null;
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();

        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            if (device.getVendorId() == 0x04D9/*1241*/) {
                UsbInterface usbInterface = usbDeviceManager.findHIDInterface(device);
                if (usbInterface != null && device.getVendorId() == 0x04D9/*1241*/) {
                    usbDevice = device;
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    break;
                }
            } else {
                UsbInterface usbInterface = usbDeviceManagerVCP.findHIDInterface(device);
                if (usbInterface != null && device.getVendorId() == 0x04E2/*1250*/) {
                    usbDevice = device;
                    usbManager.requestPermission(usbDevice, permissionIntentVCP);
                    break;
                }
            }
        }

        return usbDevice;
    }

    /**
     * Relies on isVCP already matching usbDevice. Without permission it requests it and returns
     * false, and the grant broadcast calls this method again. It returns true only after the
     * receive thread has started and didConnect has run.
     */
    private boolean prepareDevice(UsbDevice usbDevice) {

        if (isVCP) {
            if (!usbManager.hasPermission(usbDevice)) {
                usbManager.requestPermission(usbDevice, permissionIntentVCP);
                return false;
            }
        } else {
            if (!usbManager.hasPermission(usbDevice)) {
                usbManager.requestPermission(usbDevice, permissionIntent);
                return false;
            }
        }

        SocketLogger.debug("prepareDevice: " + serialSettings);

        try {
            if (isVCP) {
                if (!usbDeviceManagerVCP.initDevice(mContext, usbManager, usbDevice, serialSettings)) {
                    return false;
                }
            } else {
                if (!usbDeviceManager.initDevice(mContext, usbManager, usbDevice, serialSettings)) {
                    return false;
                }
            }
        } catch (USBTerminalException exception) {
            exception.printStackTrace();
            return false;
        }

        // If MakeLineControl or SetFeatureReport throws, the exception is swallowed and setup
        // still goes on to start the receive thread.
        byte cmd[] = new byte[]{0, 75, 0, 0, 0, 0, 8, 0};
        try {
            if (isVCP) {
                usbDeviceManagerVCP.MakeLineControl(cmd);
                usbDeviceManagerVCP.SetFeatureReport();
            } else {
                usbDeviceManager.MakeLineControl(cmd);
                usbDeviceManager.SetFeatureReport();
            }
        } catch (Exception e) {
        }

        // A non-null thread field is what releaseDevice and releaseDeviceVCP take as proof that a
        // device is open.
        if (isVCP) {
            dataReceiveThreadVCP = new VCPDataReceiveThread(mContext, usbDeviceManagerVCP, serialSettings.enableFileLogging);
            dataReceiveThreadVCP.start();
        } else {
            dataReceiveThread = new DataReceiveThread(mContext, usbDeviceManager, serialSettings.enableFileLogging);
            dataReceiveThread.start();
        }

        mConnectionCallbacks.didConnect();
        return true;
    }

    /**
     * The receiver is registered before the null check, so a null device throws
     * NotConnectSerialPortException with the receiver already registered. Only vendor 0x04E2 with
     * product 0x1410 counts as VCP; every other device takes the CDC path. Nothing happens if the
     * chosen manager finds no interface.
     */
    public void start(UsbDevice usbDevice) {
        registerFilter();
        if (usbDevice != null) {
            this.usbDevice = usbDevice;
        } else {
            throw new NotConnectSerialPortException();
        }

        isVCP = this.usbDevice.getVendorId() == 0x04E2 && this.usbDevice.getProductId() == 0x1410;
        if (isVCP) {
            if (usbDeviceManagerVCP.findHIDInterface(this.usbDevice) != null) {
                prepareDevice(this.usbDevice);
            }
        } else {
            if (usbDeviceManager.findHIDInterface(this.usbDevice) != null) {
                prepareDevice(this.usbDevice);
            }
        }
    }

    /**
     * Only listens. A connection then comes from an attach broadcast or a permission grant.
     */
    public void start() {
        registerFilter();
    }

    /**
     * Also lets go of a connected device, as its detach does, without reporting it.
     */
    public void stop() {
        // Both kinds are released whatever isVCP says; each release does nothing if its thread was
        // never started.
        unRegisterFilter();
        releaseDevice();
        releaseDeviceVCP();
    }

    /**
     * Acts only if a receive thread exists, i.e. after a successful prepareDevice. The thread is
     * interrupted before the manager is closed. Returns whether a device was let go of.
     */
    private boolean releaseDevice() {
        if (dataReceiveThread == null) {
            return false;
        }
        SocketLogger.debug("Interrupt thread");
        dataReceiveThread.interrupt();
        dataReceiveThread = null;
        usbDeviceManager.close();
        return true;
    }

    /**
     * VCP counterpart of releaseDevice, without the debug log.
     */
    private boolean releaseDeviceVCP() {
        if (dataReceiveThreadVCP == null) {
            return false;
        }
        dataReceiveThreadVCP.interrupt();
        dataReceiveThreadVCP = null;
        usbDeviceManagerVCP.close();
        return true;
    }

    /**
     * Sends through the manager selected by isVCP. Any exception gives false.
     */
    public boolean sendData(byte[] data) {
        try {
            if (isVCP) {
                usbDeviceManagerVCP.send(data);
            } else {
                usbDeviceManager.send(data);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the whole result of recv into data and returns its length. An exception from recv, or
     * data too short for the copy, gives 0.
     */
    public int recvData(byte[] data) {
        int recvLength = 0;
        try {
            byte[] arrData;
            if (isVCP) {
                arrData = usbDeviceManagerVCP.recv();
            } else {
                arrData = usbDeviceManager.recv();
            }

            recvLength = arrData.length;

            System.arraycopy(arrData, 0, data, 0, recvLength);

            return recvLength;

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs on the main looper and is handed to both managers. Only messages whose what is 5 are
     * handled, and their obj is read as a byte array.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 5:
                    // First byte holds the payload length
                    byte[] arrayData = (byte[]) message.obj;
                    if (arrayData == null || arrayData.length == 0) {
                        break;
                    }
                    // The length byte is signed and capped by the bytes that follow. For {3, 10,
                    // 20, 30, 40}, recvLength is 3 and 10, 20, 30 are added. For {9, 1, 2}, it is
                    // min(9, 2) = 2. A first byte of 0x80 or above is negative, so nothing is
                    // added.
                    int recvLength = Math.min(arrayData[0], arrayData.length - 1);
                    if (isVCP) {
                        for (int i = 1; i <= recvLength; i++) {
                            gRecvData.add(arrayData[i] & 0xFF);
                        }
                    } else {
                        for (int i = 1; i <= recvLength; i++) {
                            gRecvData.add(arrayData[i] & 0xFF);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Written by start, by the permission branch and by the attach and detach branches of
     * mUsbReceiver. Read by prepareDevice, sendData and recvData.
     */
    public boolean isVCP = false;
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (USB_REQUEST_PERMISSION_ACTION.equals(action) ||
                    USB_REQUEST_PERMISSION_ACTION_VCP.equals(action)) {
                // Locks on the receiver instance itself, so the branches of onReceive do not
                // overlap one another.
                synchronized (this) {
                    // Set from the action so that prepareDevice uses the manager and intent of the
                    // kind that was granted.
                    isVCP = USB_REQUEST_PERMISSION_ACTION_VCP.equals(action);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denial calls cancelPermission. A grant that carries no device is ignored.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            prepareDevice(usbDevice);
                        }
                    } else {
                        mConnectionCallbacks.cancelPermission();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only the exact vendor and product pairs are handled; other devices are
                    // ignored. If permission is not held, prepareDevice requests it, and the
                    // connection finishes in the permission branch.
                    if (device != null && device.getVendorId() == 0x04D9/*1241*/ && device.getProductId() == 0xB564) {
                        isVCP = false;
                        UsbInterface usbInterface = usbDeviceManager.findHIDInterface(device);
                        if (usbInterface != null) {
                            prepareDevice(device);
                        }
                    } else if (device != null && device.getVendorId() == 0x04E2/*1250*/ && device.getProductId() == 0x1410) {
                        isVCP = true;
                        UsbInterface usbInterfaceVCP = usbDeviceManagerVCP.findHIDInterface(device);
                        if (usbInterfaceVCP != null) {
                            prepareDevice(device);
                        }
                    }
                }

            } else {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // didDisconnect fires only if a receive thread was actually released.
                        // isVCP is still updated for a matching device that was never opened.
                        if (device != null && device.getVendorId() == 0x04D9/*1241*/ && device.getProductId() == 0xB564) {
                            isVCP = false;
                            if (releaseDevice()) {
                                mConnectionCallbacks.didDisconnect();
                            }
                        } else if (device != null && device.getVendorId() == 0x04E2 && device.getProductId() == 0x1410) {
                            isVCP = true;
                            if (releaseDeviceVCP()) {
                                mConnectionCallbacks.didDisconnect();
                            }
                        }
                    }
                }
            }
        }
    };
}
