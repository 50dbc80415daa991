/*
 * Reads one stored nebulizer record by sending two commands to the meter and parsing their two
 * replies together.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class NebulizerMeter extends AbstractMeter {

    public NebulizerMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers numOfUsers) {
        super(connection, numOfUsers);
    }

    public NebulizerMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers numOfUsers, int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int rxCommandRetries) {
        super(connection, numOfUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, rxCommandRetries);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int recordCount, PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        checkUserType(user);
        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(recordCount, user));
        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(recordCount, user));
        return MeterCmdService.parseRx25CmdAndRx26CmdToTemperatureTotalTimRec(rx25Cmd, rx26Cmd);
    }
}
