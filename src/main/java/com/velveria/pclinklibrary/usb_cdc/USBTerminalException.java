/*
 * Checked exception, with an optional message, declared by the USB device manager's line-control
 * and device-initialization methods.
 */
package com.velveria.pclinklibrary.usb_cdc;

/** 
  * data transmit exception.
  */
public class USBTerminalException extends Exception{

	private static final long serialVersionUID = -3327015735930423302L;

	public USBTerminalException() {
		super();
	}
    
	public USBTerminalException(String message) {
        super(message);
    }

}
