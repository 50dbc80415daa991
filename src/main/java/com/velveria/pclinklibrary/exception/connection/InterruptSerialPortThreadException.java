/*
 * Unchecked exception with no message and no cause; only its type tells the caller what happened.
 */
package com.velveria.pclinklibrary.exception.connection;

/**
 * Reads and writes on the serial port were interrupted by the caller.
 */
public class InterruptSerialPortThreadException extends RuntimeException {

    public InterruptSerialPortThreadException() {
        super();
    }
}
