/*
 * Unchecked exception that passes the caller's message text on unchanged.
 */
package com.velveria.pclinklibrary.exception.connection;

/**
 * A Bluetooth adapter operation (search, pair, un-pair) failed.
 */
public class AndroidDeviceBluetoothUtilException extends RuntimeException {

    public AndroidDeviceBluetoothUtilException(final String message) {
        super(message);
    }
}
