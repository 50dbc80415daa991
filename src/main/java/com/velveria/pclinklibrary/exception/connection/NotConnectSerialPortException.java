/*
 * Unchecked exception with no message, thrown by AndroidBluetoothConnection's send() and receive()
 * while the link is not up.
 */
package com.velveria.pclinklibrary.exception.connection;

/**
 * The serial port (USB adapter or device) is not connected.
 */
public class NotConnectSerialPortException extends RuntimeException {

    public NotConnectSerialPortException() {
        super();
    }
}
