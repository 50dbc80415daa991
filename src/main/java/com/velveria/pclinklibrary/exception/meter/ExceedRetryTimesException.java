/*
 * Unchecked exception thrown by AbstractConnection.sendAndReceive once every attempt, retryTimes
 * plus one, has gone unanswered; its message is the fixed EXCEED_RETRY_TIMES text.
 */
package com.velveria.pclinklibrary.exception.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;

/**
 * No reply came after the connection's retries were spent.
 */
public class ExceedRetryTimesException extends RuntimeException {

    public ExceedRetryTimesException() {
        super(PCLinkLibraryExceptionMessage.EXCEED_RETRY_TIMES);
    }
}
