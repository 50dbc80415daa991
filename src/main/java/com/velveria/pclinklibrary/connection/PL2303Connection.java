/*
 * Wraps a PL2303 USB serial driver as a meter connection. Constructors set the timing defaults and
 * throw NotConnectSerialPortException when the driver is neither connected nor able to enumerate a
 * device. connect() starts a ConnectThread that waits for the driver, initializes it at the chosen
 * baud rate and sets STATE_CONNECTED, which is posted to the Handler if one was given. send() and
 * receive() check the interrupt flag and the driver under the object lock, then call the current
 * ConnectThread's write() or read() outside the lock, so connect() must have run first.
 * disconnect() ends the driver and drops it, which stops waiting loops and makes later calls
 * throw.
 */
package com.velveria.pclinklibrary.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.exception.connection.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exception.connection.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exception.meter.MeterCmdWrongException;
import com.velveria.pclinklibrary.exception.connection.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;

import java.util.ArrayList;
import java.util.List;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class PL2303Connection extends AbstractConnection implements IPL2303Connection {
    private static final String TAG = "PL2303Connection";

    private static final String ACTION_USB_PERMISSION = "com.velveria.pclinklibrary.USB_PERMISSION";

    private final Handler mHandler;
    private final Context mContext;
    /**
     * Replaced by null in disconnect(); the thread's wait loop and every read or write check test
     * it for null before use.
     */
    private PL2303Driver mSerial;
    private ConnectThread mConnectThread;
    /**
     * Guarded by the synchronized setState() and getState(); ConnectThread.run() changes it only
     * through setState().
     */
    private int mState;

    // set when reads and writes should stop
    private volatile boolean mInterrupted;


    
    public static final int STATE_NONE = 0;	// we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote device
	public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
	public static final int STATE_PL2303_NULL_EXCEPTION = 5;

    /**
     * The values set here are 50 ms after each byte, 100 ms around each command, a 5000 ms receive
     * timeout and 3 retries. The driver is not initialized here; ConnectThread.run() sets its baud
     * rate after connect().
     */
    public PL2303Connection(Context context, Handler handler) {
		setTxOneByteDelayInMillis(50);
        setTxCommandDelayInMillis(100);
		setRxTimeoutInMillis(5000);
        setRetryTimes(3);

		UsbManager usbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mSerial = new PL2303Driver(usbmanager, context, ACTION_USB_PERMISSION);

		// Because of the short-circuit, enumerate() is tried only when the driver is not already
		// connected, and the constructor throws only when both fail.
		if (!mSerial.isConnected() && !mSerial.enumerate()) {
			throw new NotConnectSerialPortException();
		}
		
        mContext = context;
		mHandler = handler;
        mState = STATE_NONE;
    }

    /**
     * Unlike the Handler constructor, this one initializes an already connected driver at once and
     * keeps no Handler, so no state change is posted.
     */
    public PL2303Connection(Context context) {
    	setTxOneByteDelayInMillis(50);
        setTxCommandDelayInMillis(100);
		setRxTimeoutInMillis(5000);
        setRetryTimes(3);

		UsbManager usbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mSerial = new PL2303Driver(usbmanager, context, ACTION_USB_PERMISSION);

		if (!mSerial.isConnected() && !mSerial.enumerate()) {
			throw new NotConnectSerialPortException();
		} else {
			if (mSerial.isConnected()) {
				// The field initializer runs before this body and setBaudRate() cannot have been
				// called yet, so mBaudRate is "9600" here and B9600 is always chosen.
				PL2303Driver.BaudRate baudrate = PL2303Driver.BaudRate.B9600;
	    		// Only 9600, 19200 and 115200 are mapped; any other number falls back to 9600.
	    		int baudRateNumber = Integer.valueOf(mBaudRate);
	    		switch(baudRateNumber) {
	    		case 9600:
	    			baudrate = PL2303Driver.BaudRate.B9600;
	    			break;
	    		case 19200:
	    			baudrate = PL2303Driver.BaudRate.B19200;
	    			break;
	    		case 115200:
	    			baudrate = PL2303Driver.BaudRate.B115200;
	    			break;
	    		default:
	    			baudrate = PL2303Driver.BaudRate.B9600;
	    			break;
	    		}
				// an init failure is ignored
				if (!mSerial.InitByBaudRate(baudrate)) {
				}
			}
		}
		
        mContext = context;
		mHandler = null;
        mState = STATE_NONE;
    }

    /**
     * cancel() has an empty body, so the old thread is only dropped from the field; it keeps
     * running until its own wait loop ends.
     */
    @Override
    public synchronized void connect() {
		Log.d(TAG, "connect");

		// Cancel any previous connect thread
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Start the thread that waits for the device and initializes it
		mConnectThread = new ConnectThread();
		mConnectThread.start();
    }

    /**
     * Nulling mSerial ends the busy-wait of any ConnectThread still waiting, and makes send() and
     * receive() throw NotConnectSerialPortException until a new instance is built.
     */
    @Override
    public synchronized void disconnect() {
		Log.d(TAG, "disconnect");

		if (mSerial != null) {
			if (mSerial.isConnected()) {
				mSerial.end();
			}
			mSerial = null;
		}

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		setState(STATE_NONE);
    }

    private String mBaudRate = "9600";
    /**
     * Takes a decimal string that ConnectThread.run() parses, so call it before connect(). A
     * non-numeric value makes Integer.valueOf throw NumberFormatException in that thread.
     */
    public void setBaudRate(String strBaudRate) {
    	this.mBaudRate = strBaudRate;
    }

	/**
	 * Posts MESSAGE_STATE_CHANGE, arg1=new state, arg2=-1; nothing is posted when mHandler is null.
	 */
	private synchronized void setState(int state) {
	    Log.d(TAG, "setState() " + mState + " -> " + state);
	    mState = state;

	    // Give the new state to the Handler so the UI Activity can update
	    if (mHandler != null) {
	    	mHandler.obtainMessage(PCLinkLibraryConstant.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	    }
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
	  	return mState;
	}

	
	/**
	 * While true, send() and receive() throw InterruptSerialPortThreadException, and a running
	 * read or write stops at its next check. The flag stays set until it is cleared with false.
	 */
	public void setInterrupt(boolean b) {
		this.mInterrupted = b;
		Log.d(TAG, "interrupt() " + mInterrupted + " -> " + mInterrupted);
	}
	
	public boolean isInterrupted() {
	    Log.d(TAG, "interrupt() " + mInterrupted + " -> " + mInterrupted);
	    return mInterrupted;
	}

    /**
     * The checks run under the lock, but the read runs outside it, so a read that takes up to the
     * 5000 ms timeout does not block the synchronized disconnect(). The result is an array of
     * exactly rxCmdLength values, or null.
     */
    @Override
    public int[] receive(int rxCmdLength) {
    	ConnectThread r;
    	synchronized (this) {
			if (this.mInterrupted) {
				throw new InterruptSerialPortThreadException();
			}

			if (mSerial == null) {
				throw new NotConnectSerialPortException();
			}
			
			if (!mSerial.isConnected()) {
				throw new NotConnectSerialPortException();
			}

			r = mConnectThread;
		}

        r.setContext(this.mContext);
		return r.read(rxCmdLength);
    }

    @Override
    public int[] receive2(int rxCmdLength) {
		return receive(rxCmdLength);
    }

    /**
     * Write failures are logged inside write() and never reach the caller, so a return from send()
     * does not prove the bytes went out.
     */
    @Override
    public void send(int[] txCmd) {
    	ConnectThread r;

    	synchronized (this) {
			if (this.mInterrupted) {
				throw new InterruptSerialPortThreadException();
			}
			
			if (mSerial == null) {
				throw new NotConnectSerialPortException();
			}

			if (!mSerial.isConnected()) {
				throw new NotConnectSerialPortException();
			}

            r = mConnectThread;
			r.setContext(this.mContext);
		}

		// Perform the write unsynchronized
		r.write(txCmd);			
    }


    /**
     * Only connect() creates this thread; its run() performs the setup, and send() and receive()
     * call read() and write() on the same object from the caller's thread.
     */
    private class ConnectThread extends Thread {
		private Context context;
		
		public ConnectThread() {
		    Log.d(TAG, "create ConnectedThread");
		}

		@Override
		public void run() {
			
			// busy-wait until the device is connected; disconnect() drops the driver, which ends
			// the wait and the thread
			PL2303Driver serial;
			// The local copy makes the null check and isConnected() use the same driver even if
			// disconnect() nulls mSerial in between.
			while((serial = mSerial) != null && !serial.isConnected()) {
				
			}
			// A null driver means disconnect() ran while waiting, so the thread ends without
			// initializing or changing state.
			if (serial == null) {
				return;
			}
			PL2303Driver.BaudRate baudrate = PL2303Driver.BaudRate.B9600;
    		// 9600 unless setBaudRate() was called with another decimal number before connect().
    		int baudRateNumber = Integer.valueOf(mBaudRate);
    		switch(baudRateNumber) {
    		case 9600:
    			baudrate = PL2303Driver.BaudRate.B9600;
    			break;
    		case 19200:
    			baudrate = PL2303Driver.BaudRate.B19200;
    			break;
    		case 115200:
    			baudrate = PL2303Driver.BaudRate.B115200;
    			break;
    		default:
    			baudrate = PL2303Driver.BaudRate.B9600;
    			break;
    		}
			// an init failure is ignored
			if (!serial.InitByBaudRate(baudrate)) {
			}
			
		    // STATE_CONNECTED is set even when InitByBaudRate returned false.
		    setState(STATE_CONNECTED);
		    
		}

		public void cancel() {
			
		}

		/**
		 * Keeps the first context it receives; later calls with another context do not replace it.
		 */
		public void setContext(Context context) {
			if (this.context == null)
			{
				this.context = context;
			}
		}

		/**
		 * Polls the driver in chunks of up to 512 bytes until the count equals rxCmdLength
		 * exactly. A timeout, a wrong length, an interrupt or a missing driver all end in a log
		 * entry and a null return.
		 */
		public int[] read(int rxCmdLength) {
		    Log.i(TAG, "Start Receive connected InputStream.");

            int[] rxCmd = null;
            long startReceiveInMillis, endReceiveInMillis;
			try {
				List<Integer> rxCmdList = new ArrayList<Integer>();

                startReceiveInMillis = System.currentTimeMillis();

                while (true) {
                    // This check returns null before the throwing checks below are reached.
                    if (mInterrupted || mSerial == null || !mSerial.isConnected()) {
                        return null;
                    }

                    if (mInterrupted) {
                        throw new InterruptSerialPortThreadException();
                    }

                    if (mSerial == null) {
						throw new NotConnectSerialPortException();
					}
					
                    if (!mSerial.isConnected()) {
						throw new NotConnectSerialPortException();
					}
                    byte[] readBuffer = new byte[512];
                    int len = mSerial.read(readBuffer);

                    for (int i = 0; i < len; i++) {
                        // Masking makes each value unsigned: byte -1 (0xFF) becomes 255.
                        rxCmdList.add(readBuffer[i] & 0xFF);

                    }

                    endReceiveInMillis = System.currentTimeMillis();
                    // Extra bytes are never trimmed. If 10 bytes arrive when 8 are expected, the
                    // size never equals 8, so the loop runs until the 5000 ms timeout and the
                    // method returns null. An rxCmdLength of 0 also never matches, because of the
                    // size > 0 guard.
                    if (rxCmdList.size() > 0 && rxCmdList.size() == rxCmdLength) {
                        rxCmd = changeRxCmdListToArray(rxCmdList);
                        return rxCmd;
                    }
                    else if (endReceiveInMillis - startReceiveInMillis > getRxTimeoutInMillis()) {
                        if (rxCmdList.size() > 0 && rxCmdList.size() != rxCmdLength) {
                            rxCmd = changeRxCmdListToArray(rxCmdList);

                            throw new MeterCmdWrongException("the return command length is not correct, " +
                                    "command length: " + rxCmdList.size() + ", return rxCmd: " + MeterCmdService.convertToHexString(rxCmd));
                        }
                        else {
                            throw new CommunicationTimeoutException();
                        }
                    }
                }
            }
			catch (InterruptSerialPortThreadException e)
			{				
				Log.e(TAG, "serial object is interrupt", e);
				return null;
			}
			catch (CommunicationTimeoutException e1)
            {
                Log.e(TAG, "receive time out, and retry", e1);
            }
            catch (NotConnectSerialPortException e2)
            {
            	Log.e(TAG, "serial object is null", e2);
				return null;
            }
            catch (MeterCmdWrongException e3)
            {
                Log.e(TAG, "the return command length error, and retry", e3);
            }

            return null;
		}
		
		/**
		 * With the defaults, a 6-byte command takes about 3×50 + 100 + 6×50 + 100 = 650 ms. Every
		 * exception is logged here, and the caller is not told of it.
		 */
		public void write(int[] inBuffer) {
		    try {
	            byte[] buffer = MeterCmdService.intArrayToByteArray(inBuffer);

	            Log.i(TAG, "clean buffer in InputStream before write data.");
	            // Three reads into a throwaway buffer, 50 ms apart, drop stale input so that the
	            // next read() sees only the reply to this command.
	            for (int i = 0; i < 3; i++) {
	            	if (mInterrupted) 
					{
						throw new InterruptSerialPortThreadException();
					}
					if (mSerial == null) {
						throw new NotConnectSerialPortException();
					}
					
					if (!mSerial.isConnected()) {
						throw new NotConnectSerialPortException();
					}
					
	                byte[] readBuffer = new byte[512];
	                mSerial.read(readBuffer);
	                Thread.sleep(getTxOneByteDelayInMillis());
                }

                Thread.sleep(getTxCommandDelayInMillis());

	            byte[] tmp = new byte[1];
	            Log.i(TAG, "Start write data to connected OutStream.");
	            // send one byte at a time with a delay between bytes
	            for (int i = 0; i < buffer.length; i++) {
	            	tmp[0] = buffer[i];
					if (mInterrupted) 
					{
						throw new InterruptSerialPortThreadException();
					}
					if (mSerial == null) {
						throw new NotConnectSerialPortException();
					}
					
					if (!mSerial.isConnected()) {
						throw new NotConnectSerialPortException();
					}
					
					mSerial.write(tmp);
		            Thread.sleep(getTxOneByteDelayInMillis());
	            }

	            Log.i(TAG, "Send txCmd: " + MeterCmdService.convertToHexString(buffer));
		        Thread.sleep(getTxCommandDelayInMillis());
		    } catch (InterruptSerialPortThreadException e) {
		    	Log.e(TAG, "Serial port is interrupt", e);
		    	
		    } catch (InterruptedException e) {
		    	Log.e(TAG, "Exception during thread sleep", e);
		    } catch (NotConnectSerialPortException e) {
            	Log.e(TAG, "Serial object is null", e);
            }
		}

        /**
         * Copies the boxed values in list order into a new array of the same length.
         */
        private int[] changeRxCmdListToArray(List<Integer> rxCmdList) {
		    int[] rxCmd = new int[rxCmdList.size()];

		    int i = 0;
		    for (Integer r : rxCmdList) {
		    	rxCmd[i] = r.intValue();
		    	i++;
		    }
		    return rxCmd;
		}
		
    }
    
    
	/**
	 * Builds a dialog with the message and a single OK button whose null listener only closes it.
	 */
	public void showAlertDialog(Context ctx, String msg) {
		new AlertDialog.Builder(ctx).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static final int PL2303_CONNECT_TIMEOUT = 10000;
    
}
