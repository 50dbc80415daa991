/*
 * Reads stored record dataIndex for a user as a 0x25 reply followed by a 0x26 reply, and has
 * MeterCmdService turn the pair into a glucose record. Both constructors hand their arguments to
 * AbstractMeter; the short one passes no timing settings of its own.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * Blood glucose meter: a stored record is a 0x25/0x26 pair read as a glucose reading.
 */
public class GeneralBgmMeter extends AbstractMeter {

    public GeneralBgmMeter(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(connection, meterUsers);
    }

    public GeneralBgmMeter(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers, final int txOneByteDelayInMillis,
            final int txCommandDelayInMillis, final int rxTimeoutInMillis, final int retryTimes) {
        super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(final int dataIndex, final PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        // Runs before either request is sent.
        this.checkUserType(user);
        // 0x25 is sent and answered before 0x26 goes out, and both use the same index and user.
        final int[] rx25Cmd = this.connection.sendAndReceive(MeterCmdService.createTx25Cmd(dataIndex, user));
        final int[] rx26Cmd = this.connection.sendAndReceive(MeterCmdService.createTx26Cmd(dataIndex, user));
        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRec(user, rx25Cmd, rx26Cmd);
    }
}
