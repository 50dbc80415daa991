/*
 * Runs a meter connection through UsbUtils and reads UsbUtils' gRecvData list as the received
 * values. UsbUtils reports through ITD4143Conn callbacks, which set STATE_CONNECTED, run
 * disconnect() or set STATE_CENCEL_PERMISSION. Each state is posted to the Handler with arg2 set
 * to 1 in VCP mode. send() clears gRecvData and passes the whole command to UsbUtils.sendData().
 * receive() polls gRecvData until it holds exactly the requested count or the timeout passes. Both
 * require STATE_CONNECTED and create the ConnectThread object on demand, only as a holder for
 * read() and write().
 */
package com.velveria.pclinklibrary.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.exception.connection.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exception.connection.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exception.meter.MeterCmdWrongException;
import com.velveria.pclinklibrary.exception.connection.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;

import java.util.Iterator;
import java.util.List;

public class TD4143Connection extends AbstractConnection implements IPL2303Connection {
    static final String TAG = "TD4143Connection";
    static final boolean SHOW_LOG = false;

    private final Handler mHandler;
    private final Context mContext;
    private ConnectThread mConnectThread;
    private int mState;
    /**
     * setState() reads its isVCP field, so it must be assigned before any callback can arrive.
     */
    private UsbUtils mUsbUtils;

    // set when reads and writes should stop
    private volatile boolean mInterrupted;


    
    public static final int STATE_NONE = 0;	// we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote device
	public static final int STATE_CENCEL_PERMISSION = 9; // the USB permission was not granted
	public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
	public static final int STATE_TD4143_NULL_EXCEPTION = 5;
    
    public TD4143Connection(Context context) {
        this(context, null, null);
    }
    
    /**
     * device may be null when called from the one-argument constructor. The TX command delay is
     * not set here, so it keeps AbstractConnection's value, while the receive timeout is 500 ms.
     * start() runs last, after every field a callback touches has been assigned.
     */
    public TD4143Connection(Context context, Handler handler, UsbDevice device) {
        setTxOneByteDelayInMillis(50);
        setRxTimeoutInMillis(500);
        setRetryTimes(300);

        mUsbUtils = new UsbUtils(context, new ITD4143Conn() {
        	@Override
            public void didConnect() {
                setState(STATE_CONNECTED);
            }

            @Override
            public void didDisconnect() {
                disconnect();
            }
            
            @Override
            public void cancelPermission() {
                setState(STATE_CENCEL_PERMISSION);
            }
        });

        mContext = context;
        mHandler = handler;
        mState = STATE_NONE;

        this.mUsbUtils.start(device);
    }
    
    /**
     * Same callbacks as the device constructor, but it also sets the 100 ms command delay and
     * starts UsbUtils without a device.
     */
    public TD4143Connection(Context context, Handler handler) {
    	setTxOneByteDelayInMillis(50);
        setTxCommandDelayInMillis(100);
		setRxTimeoutInMillis(500);
        setRetryTimes(300);
        
        mUsbUtils = new UsbUtils(context, new ITD4143Conn() {
            @Override
            public void didConnect() {
                setState(STATE_CONNECTED);
            }

            @Override
            public void didDisconnect() {
                disconnect();
            }
            
            @Override
            public void cancelPermission() {
                setState(STATE_CENCEL_PERMISSION);
            }
        });
        
        this.mContext = context;
		this.mHandler = handler;
        this.mState = STATE_NONE;

        this.mUsbUtils.start();
    }
    
    /**
     * UsbUtils is stopped only here; disconnect() leaves it running, so a later didConnect
     * callback can bring the state back to connected.
     */
    public void onDestroy() {
    	if (mUsbUtils != null)
    		mUsbUtils.stop();
    }

    @Override
    public synchronized void connect() {
		Log.d(TAG, "connect");

		// Cancel any previous connect thread
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Start the thread that waits for the connection
		mConnectThread = new ConnectThread();
		mConnectThread.start();
    }

    /**
     * Setting STATE_NONE is enough to make send() and receive() throw
     * NotConnectSerialPortException, since they test only the state.
     */
    @Override
    public synchronized void disconnect() {
		Log.d(TAG, "disconnect");

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		setState(STATE_NONE);
    }

	/**
	 * Callbacks from UsbUtils and calls from this class both come through here, and the lock keeps
	 * mState and the posted message in step.
	 */
	private synchronized void setState(int state) {
	    Log.d(TAG, "setState() " + mState + " -> " + state);
	    mState = state;
	    boolean isVCP = mUsbUtils.isVCP;

	    // Give the new state to the Handler so the UI Activity can update
	    if (mHandler != null) {
	    	// arg1 : state
	    	// arg2 : 1 in VCP mode, otherwise 0
	    	mHandler.obtainMessage(PCLinkLibraryConstant.MESSAGE_STATE_CHANGE, state, isVCP ? 1 : 0).sendToTarget();
	    }
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
	  	return mState;
	}

	
	public void setInterrupt(boolean b) {
		this.mInterrupted = b;
		Log.d(TAG, "interrupt() " + mInterrupted + " -> " + mInterrupted);
	}
	
	public boolean isInterrupted() {
	    Log.d(TAG, "interrupt() " + mInterrupted + " -> " + mInterrupted);
	    return mInterrupted;
	}

    @Override
    public int[] receive(int rxCmdLength) {
    	ConnectThread r;
    	synchronized (this) {

			if (this.mInterrupted) {
				throw new InterruptSerialPortThreadException();
			}

			if (mState != STATE_CONNECTED) {
				throw new NotConnectSerialPortException();
			}

			// A device plugged in again connects without connect(); reads and writes need no
			// running thread.
			if (mConnectThread == null) {
				mConnectThread = new ConnectThread();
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

    @Override
    public void send(int[] txCmd) {
    	ConnectThread r;

    	synchronized (this) {
			if (this.mInterrupted) {
				throw new InterruptSerialPortThreadException();
			}
			
			if (mState != STATE_CONNECTED) {
				throw new NotConnectSerialPortException();
			}
			
			if (mConnectThread == null) {
				mConnectThread = new ConnectThread();
			}
            r = mConnectThread;			
		
			r.setContext(this.mContext);
		}

		// Perform the write unsynchronized
		r.write(txCmd);			
    }


    private class ConnectThread extends Thread {
		private Context context;
		
		public ConnectThread() {
		    Log.d(TAG, "create ConnectedThread");
		}

		/**
		 * Ends once a didConnect callback sets STATE_CONNECTED; it changes nothing itself.
		 */
		@Override
		public void run() {
			// busy-wait until the state becomes connected
			while (mState != STATE_CONNECTED) {
				
			}
		}

		public void cancel() {
			
		}

		public void setContext(Context context) {
			if (this.context == null)
			{
				this.context = context;
			}
		}

		/**
		 * Polls gRecvData without sleeping. A match returns a copy and leaves the list unchanged,
		 * and write() clears it before the next command. Every failure path clears the list and
		 * returns null.
		 */
		public int[] read(int rxCmdLength) {
		    Log.i(TAG, "Start Receive connected InputStream.");

            int[] rxCmd = null;
            long startReceiveInMillis, endReceiveInMillis;
			try {
                int len = 0;
                startReceiveInMillis = System.currentTimeMillis();

                while (true) {
                    if (mInterrupted) {
                        return null;
                    }
					if (mInterrupted) 
					{
						throw new InterruptSerialPortThreadException();
					}
					if (mState != STATE_CONNECTED) {
						throw new NotConnectSerialPortException();
					}
					
					len = mUsbUtils.gRecvData.size();
                    endReceiveInMillis = System.currentTimeMillis();

                    // There is no size > 0 guard here, so an rxCmdLength of 0 returns an empty
                    // array on the first pass while the list is empty.
                    if (len == rxCmdLength) {
                        rxCmd = changeRxCmdListToArray(mUsbUtils.gRecvData);
                        return rxCmd;
                    }
                    else if (endReceiveInMillis - startReceiveInMillis >
                    	getRxTimeoutInMillis()) {
                    	// Any non-empty list at the 500 ms timeout has the wrong length, so the
                    	// method reports the wrong length instead of a timeout.
                    	if (mUsbUtils.gRecvData.size() > 0 && len != rxCmdLength) {
                            rxCmd = changeRxCmdListToArray(mUsbUtils.gRecvData);

                            throw new MeterCmdWrongException("the return command length is not correct, " +
                                    "command length: " + mUsbUtils.gRecvData.size() + ", return rxCmd: " + MeterCmdService.convertToHexString(rxCmd));
                        }
                        else {
                            mUsbUtils.gRecvData.clear();
                            throw new CommunicationTimeoutException();
                        }
                    }
                }
            }
                catch (InterruptSerialPortThreadException e) {
                    mUsbUtils.gRecvData.clear();
                    Log.e(TAG, "serial object is interrupt", e);
                    return null;
                }
                catch (CommunicationTimeoutException e1)
            {
                mUsbUtils.gRecvData.clear();
                Log.e(TAG, "receive time out, and retry", e1);
            }
            catch (NotConnectSerialPortException e2)
            {
                mUsbUtils.gRecvData.clear();
                Log.e(TAG, "serial object is null", e2);
				return null;
            }
            catch (MeterCmdWrongException e3)
            {
                mUsbUtils.gRecvData.clear();
                Log.e(TAG, "the return command length error, and retry", e3);
            }

            return null;
		}
		
		/**
		 * Clears gRecvData before sending, so only values that arrive after this call count toward
		 * the next read(). Unlike the PL2303 version, the whole buffer goes to sendData() in a
		 * single call.
		 */
		public void write(int[] inBuffer) {
		    try {
                mUsbUtils.gRecvData.clear();
	            byte[] buffer = MeterCmdService.intArrayToByteArray(inBuffer);

	            Log.i(TAG, "clean buffer in InputStream before write data.");
	            // Three clears, 50 ms apart, drop any reply that comes in late, before the command
	            // delay and the send.
	            for (int i = 0; i < 3; i++) {
	            	if (mInterrupted) 
					{
						throw new InterruptSerialPortThreadException();
					}
					if (mState != STATE_CONNECTED) {
						throw new NotConnectSerialPortException();
					}
					
                    mUsbUtils.gRecvData.clear();
	                Thread.sleep(getTxOneByteDelayInMillis());
                }
                

                Thread.sleep(getTxCommandDelayInMillis());

	            Log.i(TAG, "Start write data to connected OutStream.");
                mUsbUtils.sendData(buffer);
                
	    		Thread.sleep(getTxCommandDelayInMillis());
		    } catch (InterruptSerialPortThreadException e) {
		    	Log.e(TAG, "Serial port is interrupt", e);
		    	
		    } catch (InterruptedException e) {
            } catch (NotConnectSerialPortException e) {
                Log.e(TAG, "Serial object is null", e);
            }
		}

        private int[] changeRxCmdListToArray(List<Integer> rxCmdList) {
		    int[] rxCmd = new int[rxCmdList.size()];

		    Iterator<Integer> iterator = rxCmdList.iterator();
		    for (int i = 0; i < rxCmd.length; i++) {
		    	// Copies exactly as many values as the list held when the array was created, in
		    	// iteration order.
		    	rxCmd[i] = iterator.next().intValue();
		    }
		    return rxCmd;
		}
    }
    
    
	public void showAlertDialog(Context ctx, String msg) {
		new AlertDialog.Builder(ctx).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

    public static final int TD4143_CONNECT_TIMEOUT = 10000;
}
