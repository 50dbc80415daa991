/*
 * Unchecked exception carrying the caller's message as given, with no other state.
 */
package com.velveria.pclinklibrary.exception.connection;

/**
 * The mobile device has no Bluetooth adapter.
 */
public class NotSupportBluetoothException extends RuntimeException {

    public NotSupportBluetoothException(final String message) {
        super(message);
    }
}
