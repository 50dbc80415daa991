/*
 * Unchecked exception that keeps only the message its thrower supplies, with no fields for the
 * expected or received bytes.
 */
package com.velveria.pclinklibrary.exception.meter;

/**
 * A reply carries another command code or another length than the request expects.
 */
public class MeterCmdWrongException extends RuntimeException {

    public MeterCmdWrongException(final String message) {
        super(message);
    }
}
