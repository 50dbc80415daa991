/*
 * Meter class for the TD4283 model: it keeps all GeneralBgmMeter behaviour and adds one command,
 * BA, and MeterManager builds it when the detected project code is 4283.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;

public class TD4283 extends GeneralBgmMeter{
    
    public TD4283(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(connection, meterUsers);
    }
    
    public TD4283(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers, final int txOneByteDelayInMillis,
            final int txCommandDelayInMillis, final int rxTimeoutInMillis, final int retryTimes) {
        super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }
    
    /**
     * The reply to BA is discarded; callers learn of a failure only through an exception from
     * sendAndReceive.
     */
    public void sendBACommand() {
        this.connection.sendAndReceive(MeterCmdService.createTxBACmd());
    }
}
