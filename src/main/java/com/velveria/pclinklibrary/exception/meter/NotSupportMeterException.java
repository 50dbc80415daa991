/*
 * Unchecked exception with the fixed NOT_SUPPORT_METER_MODEL message, so instances differ only in
 * their stack traces, not in what they report.
 */
package com.velveria.pclinklibrary.exception.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;

/**
 * The connected meter's model is not one this library drives.
 */
public class NotSupportMeterException extends RuntimeException {

    public NotSupportMeterException() {
        super(PCLinkLibraryExceptionMessage.NOT_SUPPORT_METER_MODEL);
    }
}
