/*
 * Model class that adds nothing to GeneralBgmAndBpmMeter: its constructor forwards the connection,
 * users, per-byte and per-command delays, receive timeout and retry count unchanged, so every read
 * behaves as the parent's.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * Behaves as GeneralBgmAndBpmMeter.
 */
public class TD3258 extends GeneralBgmAndBpmMeter {

    public TD3258(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers, final int txOneByteDelayInMillis,
            final int txCommandDelayInMillis, final int rxTimeoutInMillis, final int retryTimes) {
        super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }
}
