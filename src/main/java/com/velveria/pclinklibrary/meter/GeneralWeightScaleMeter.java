/*
 * Reads one stored weighing from a scale: the user is checked first, then a 0x71 request for the
 * given index is sent over the connection kept by AbstractMeter, and the raw reply is parsed into
 * a weight scale record. The constructor hands connection, users, delays, timeout and retry count
 * to AbstractMeter unchanged.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * Weight scale: a stored record is one 0x71 reply.
 */
public class GeneralWeightScaleMeter extends AbstractMeter {

    public GeneralWeightScaleMeter(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers, final int txOneByteDelayInMillis,
            final int txCommandDelayInMillis, final int rxTimeoutInMillis, final int retryTimes) {
        super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    /**
     * The 0x71 request names no user; the user is only checked against the meter's users.
     */
    @Override
    public AbstractRecord getStorageDataRecord(final int dataIndex, final PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        // Done before the request, so a failed check sends nothing to the meter.
        this.checkUserType(user);
        final int[] rx71Cmd = this.connection.sendAndReceive(MeterCmdService.createTx71Cmd(dataIndex));
        return MeterCmdService.parseRx71CmdToWeightScaleRec(rx71Cmd);
    }
}
