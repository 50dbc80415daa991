/*
 * Talks to a meter over Bluetooth in one of two ways, chosen by device type in connect(). Classic
 * devices get an RFCOMM socket, opened on ConnectThread, whose streams send() and receive() use
 * byte by byte. Low-energy devices get a GATT connection whose callback turns on every notifying
 * characteristic and buffers what arrives in mKNVData; that path never sets the streams. mState is
 * guarded by the object's monitor. connect() and disconnect() first tear down any earlier link
 * through closeLink(), and a ConnectThread that finishes after being replaced closes its own
 * socket.
 */
package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.exception.connection.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth link to a meter. A classic meter talks over an RFCOMM socket with the serial-port
 * profile; a low-energy device is reached over GATT, and what it notifies is appended to
 * mKNVData. State changes go to the handler as MESSAGE_STATE_CHANGE with the state in arg1, and a
 * failure as MESSAGE_TOAST with its text under TOAST.
 */
public class AndroidBluetoothConnection extends AbstractConnection {
    private static final String TAG = "AndroidBluetoothConnection";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * makes the device start notifying.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int STATE_NONE = 0;	// we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote device

    /**
     * Static, so all instances share it; each instance clears it only while it still holds that
     * instance's own GATT, so closing one connection leaves another's in place.
     */
    private static BluetoothGatt sBluetoothGatt;

    /**
     * Bytes a low-energy device notified, oldest first. Read and cut by another thread.
     */
    public List<Byte> mKNVData = Collections.synchronizedList(new ArrayList<Byte>());
    public boolean mV3KNV;

    private final Context mContext;
    private final Handler mHandler;
    private final BluetoothDevice mDevice;
    /**
     * Marks the live connect attempt; closeLink() nulls it so that an older ConnectThread can tell
     * it was replaced.
     */
    private ConnectThread mConnectThread;
    private BluetoothSocket mSocket;
    /**
     * Set only by ConnectThread; send() and receive() copy these under the monitor and then do
     * their I/O outside it.
     */
    private InputStream mInStream;
    private OutputStream mOutStream;
    private BluetoothGatt mGatt;
    /**
     * Filled in onServicesDiscovered and drained one entry per onDescriptorWrite.
     */
    private final LinkedList<BluetoothGattDescriptor> mPendingDescriptors = new LinkedList<>();
    private int mState;

    public AndroidBluetoothConnection(final Context context, final Handler handler, final BluetoothDevice device) {
        mContext = context;
        mHandler = handler;
        mDevice = device;
        mState = STATE_NONE;
    }

    /**
     * The GATT of the connected low-energy device, or null when none is connected.
     */
    public static BluetoothGatt getBluetoothGatt() {
        return sBluetoothGatt;
    }

    /**
     * Starts connecting and returns; STATE_CONNECTED is posted once the link is up.
     */
    @Override
    public synchronized void connect() {
        Log.d(TAG, "connect to: " + mDevice.getAddress());
        // Drops any earlier socket or GATT and orphans a running ConnectThread before the new
        // attempt begins.
        closeLink();
        setState(STATE_CONNECTING);
        // Only pure low-energy devices use GATT; classic, dual-mode and unknown types go to the
        // socket.
        if (mDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            // autoConnect false asks for a direct connection; the result arrives later in
            // mGattCallback.
            mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        } else {
            // socket.connect() blocks, so it runs on its own thread while connect() returns at
            // once.
            mConnectThread = new ConnectThread();
            mConnectThread.start();
        }
    }

    @Override
    public synchronized void disconnect() {
        Log.d(TAG, "disconnect");
        closeLink();
        setState(STATE_NONE);
    }

    /**
     * Callers hold the monitor. A socket that ConnectThread is still connecting is not in mSocket
     * yet and can't be closed here; nulling mConnectThread makes that thread close it itself.
     */
    private void closeLink() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
            mSocket = null;
        }
        if (mGatt != null) {
            mGatt.close();
            if (sBluetoothGatt == mGatt) {
                sBluetoothGatt = null;
            }
            mGatt = null;
        }
        mConnectThread = null;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(final int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        if (mHandler != null) {
            // arg1 carries the new state and arg2 is always -1.
            mHandler.obtainMessage(PCLinkLibraryConstant.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    private void sendToast(final String text) {
        if (mHandler != null) {
            final Message msg = mHandler.obtainMessage(PCLinkLibraryConstant.MESSAGE_TOAST);
            final Bundle bundle = new Bundle();
            bundle.putString(PCLinkLibraryConstant.TOAST, text);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Reached from I/O failures in send(), receive() and ConnectThread and from a GATT disconnect;
     * with STATE_NONE set, the next send() or receive() throws NotConnectSerialPortException.
     */
    private synchronized void connectionFailed(final String text) {
        mSocket = null;
        setState(STATE_NONE);
        sendToast(text);
    }

    /**
     * Clears stale input first, since some requests are sent without reading their replies, then
     * writes one byte at a time.
     */
    @Override
    public void send(final int[] txCmd) {
        final InputStream in;
        final OutputStream out;
        // Copying the streams under the monitor means a blocking write never holds it, which
        // leaves getState() and disconnect() free.
        synchronized (this) {
            if (mState != STATE_CONNECTED || mOutStream == null) {
                throw new NotConnectSerialPortException();
            }
            in = mInStream;
            out = mOutStream;
        }
        try {
            // Drops whatever is already buffered, such as the tail of a reply that timed out, so
            // the next receive() starts at this request's reply.
            in.skip(in.available());
            for (final byte b : MeterCmdService.intArrayToByteArray(txCmd)) {
                out.write(b);
                out.flush();
                // Each byte is flushed and then followed by the per-byte delay, so n bytes take at
                // least n times txOneByteDelayInMillis.
                Thread.sleep(getTxOneByteDelayInMillis());
            }
            Log.i(TAG, "Send txCmd: " + MeterCmdService.convertToHexString(txCmd));
            Thread.sleep(getTxCommandDelayInMillis());
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
            // The failure is reported but not thrown; sendAndReceive then calls receive(), which
            // throws NotConnectSerialPortException because the state is now STATE_NONE.
            connectionFailed("Device connection was lost");
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception during thread sleep", e);
        }
    }

    /**
     * Waits up to the receive timeout for rxCmdLength bytes; fewer, or none, give null.
     */
    @Override
    public int[] receive(final int rxCmdLength) {
        final InputStream in;
        synchronized (this) {
            if (mState != STATE_CONNECTED || mInStream == null) {
                throw new NotConnectSerialPortException();
            }
            in = mInStream;
        }
        final int[] rxCmd = new int[rxCmdLength];
        int count = 0;
        // One deadline covers the whole reply, not each byte. With a 1000 ms timeout and 5 of 8
        // bytes in by then, the method returns null and those 5 bytes are dropped.
        final long deadline = System.currentTimeMillis() + getRxTimeoutInMillis();
        try {
            while (count < rxCmdLength) {
                // Polls available() every 5 ms instead of blocking in read(), so the deadline can
                // end the wait.
                if (in.available() > 0) {
                    rxCmd[count++] = in.read() & 0xFF;
                } else if (System.currentTimeMillis() > deadline) {
                    Log.e(TAG, "receive time out after " + count + " of " + rxCmdLength + " bytes");
                    return null;
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception during read", e);
            connectionFailed("Device connection was lost");
            return null;
        } catch (InterruptedException e) {
            // An interrupt counts as no reply, so sendAndReceive resends just as it would after a
            // timeout.
            return null;
        }
        return rxCmd;
    }

    @Override
    public int[] receive2(final int rxCmdLength) {
        return receive(rxCmdLength);
    }

    private class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                final BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                synchronized (AndroidBluetoothConnection.this) {
                    // If connect() or disconnect() ran while socket.connect() was blocked,
                    // mConnectThread no longer points here, so this socket is closed instead of
                    // kept.
                    if (mConnectThread != this) {
                        socket.close();
                        return;
                    }
                    mSocket = socket;
                    mInStream = socket.getInputStream();
                    mOutStream = socket.getOutputStream();
                    // The streams are set before STATE_CONNECTED, so a caller who sees that state
                    // finds them ready.
                    setState(STATE_CONNECTED);
                }
            } catch (IOException e) {
                Log.e(TAG, "unable to connect", e);
                connectionFailed("Unable to connect device");
            }
        }
    }

    /**
     * On connection it discovers the services and turns on every notification they offer, one
     * descriptor write at a time.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Published before service discovery, so getBluetoothGatt() already returns it
                // while notifications are still being enabled.
                sBluetoothGatt = gatt;
                setState(STATE_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (sBluetoothGatt == gatt) {
                    sBluetoothGatt = null;
                }
                connectionFailed("Device connection was lost");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            for (final BluetoothGattService service : gatt.getServices()) {
                for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // A characteristic is queued only if it can notify, its local notification was
                    // turned on, and it has the configuration descriptor.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            && gatt.setCharacteristicNotification(characteristic, true)) {
                        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mPendingDescriptors.add(descriptor);
                        }
                    }
                }
            }
            writeNextDescriptor(gatt);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Moves on whatever the status, so one failed write does not stop the rest.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            if (value != null) {
                for (final byte b : value) {
                    mKNVData.add(b);
                }
            }
        }
    };

    /**
     * GATT takes one descriptor write at a time; each onDescriptorWrite starts the next.
     */
    private void writeNextDescriptor(final BluetoothGatt gatt) {
        // poll() removes the head and returns null once the queue is empty, which ends the chain.
        final BluetoothGattDescriptor descriptor = mPendingDescriptors.poll();
        if (descriptor != null) {
            gatt.writeDescriptor(descriptor);
        }
    }
}
