/*
 * Unchecked exception whose message is always VERIFY_CHECK_SUM_ERROR; it carries nothing about
 * which bytes failed.
 */
package com.velveria.pclinklibrary.exception.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;

/**
 * A reply's checksum does not match its bytes.
 */
public class CheckSumErrException extends RuntimeException {

    public CheckSumErrException() {
        super(PCLinkLibraryExceptionMessage.VERIFY_CHECK_SUM_ERROR);
    }
}
