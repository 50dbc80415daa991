/*
 * Unchecked exception whose message is always the fixed COMMUNICATION_TIMEOUT text, so every
 * instance reports the same thing and carries no cause.
 */
package com.velveria.pclinklibrary.exception.connection;

import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;

/**
 * No reply came within the connection's receive timeout.
 */
public class CommunicationTimeoutException extends RuntimeException {

    public CommunicationTimeoutException() {
        super(PCLinkLibraryExceptionMessage.COMMUNICATION_TIMEOUT);
    }
}
