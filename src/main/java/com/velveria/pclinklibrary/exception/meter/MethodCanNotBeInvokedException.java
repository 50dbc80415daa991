/*
 * Unchecked exception carrying a caller-supplied message; the meter classes list it in the throws
 * clause of getStorageDataRecord.
 */
package com.velveria.pclinklibrary.exception.meter;

/**
 * The meter does not offer the call, for example for a user it does not keep.
 */
public class MethodCanNotBeInvokedException extends RuntimeException {

    public MethodCanNotBeInvokedException(final String message) {
        super(message);
    }
}
