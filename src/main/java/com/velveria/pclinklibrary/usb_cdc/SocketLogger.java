/*
 * Collects debug output in a static concurrent queue. When ENABLE_LOGGING is set, class
 * initialization routes System.out and System.err through an instance. After that, each write or
 * debug call queues its data, but only while isConnected is true. With the flag false, as set
 * here, every method returns at once and nothing is queued.
 */
package com.velveria.pclinklibrary.usb_cdc;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentLinkedQueue;

//this class is for debug only
public class SocketLogger extends OutputStream {
	static boolean ENABLE_LOGGING = false;
	
	public static boolean isConnected = false;
	private static ConcurrentLinkedQueue<Object> queue = new ConcurrentLinkedQueue<Object>();
	
	static {
		if ( ENABLE_LOGGING ) {
			PrintStream ps = new PrintStream(new SocketLogger());
			System.setOut(ps); 
			System.setErr(ps);
		}
	}
	
	public SocketLogger() {
		if ( ENABLE_LOGGING ) {
			Thread thread = new Thread() {
				@Override
				public void run() {
				}
			};
			thread.start();
		}
	}
	
	public static void debug(String message) {
		if ( !ENABLE_LOGGING )
			return;
		
		if ( isConnected ) {
			queue.offer(message+"\n");
		}
	}
	
	@Override
	public void write(int oneByte) {
		if ( !ENABLE_LOGGING )
			return;
		
		if ( isConnected ) {
			// The single byte is queued as a boxed Integer.
			queue.offer(oneByte);
		}
	}

	@Override
	public void write(byte[] buffer) {
		if ( !ENABLE_LOGGING )
			return;
		
		if ( isConnected ) {
			queue.offer(buffer);
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length) {
		if ( !ENABLE_LOGGING )
			return;
		
		if ( isConnected ) {
			// Copies only the requested slice, so a caller reusing its buffer cannot change queued
			// bytes.
			byte[] newbuf = new byte[length];
			System.arraycopy(buffer, offset, newbuf, 0, length);
			queue.offer(newbuf);
		}
	}
}
