/*
 * Reads one stored record by asking the meter for its two halves, a 0x25 reply and then a 0x26
 * reply for the same index and user. MeterCmdService then decides from the pair whether to build a
 * glucose record or a pressure record. Both constructors only pass their arguments on to
 * AbstractMeter.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * Meter that stores both glucose and pressure readings; the 0x25 reply tells which a record is.
 */
public class GeneralBgmAndBpmMeter extends AbstractMeter {

    public GeneralBgmAndBpmMeter(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(connection, meterUsers);
    }

    public GeneralBgmAndBpmMeter(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers, final int txOneByteDelayInMillis,
            final int txCommandDelayInMillis, final int rxTimeoutInMillis, final int retryTimes) {
        super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(final int dataIndex, final PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        // Runs before any request is sent.
        this.checkUserType(user);
        final int[] rx25Cmd = this.connection.sendAndReceive(MeterCmdService.createTx25Cmd(dataIndex, user));
        // Each sendAndReceive retries on its own; if this second exchange throws, the first reply
        // is dropped and no record is returned.
        final int[] rx26Cmd = this.connection.sendAndReceive(MeterCmdService.createTx26Cmd(dataIndex, user));
        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(user, rx25Cmd, rx26Cmd);
    }
}
