/*
 * Talks to a peak-flow meter through MeterCmdService: each method builds a command, sends it with
 * mConnection.sendAndReceive and parses the reply. Stored records come from getRecord, since
 * getStorageDataRecord always throws.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.PefFev1Interval;
import com.velveria.pclinklibrary.meter.record.PefFev1Standard;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class PeakflowMeter extends AbstractMeter {

    public PeakflowMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers numOfUsers) {
        super(connection, numOfUsers);
    }

    public PeakflowMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers numOfUsers, int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int rxCommandRetries) {
        super(connection, numOfUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, rxCommandRetries);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int recordCount, PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        throw new MethodCanNotBeInvokedException("");
    }

    /**
     * Sends all five read commands, codes 21 to 25 (0x15 to 0x19, which match the rx names), for
     * the same indexes, even when an earlier one failed.
     */
    public AbstractRecord getRecord(int countIndex, int readIndex) {
        int[] rx15Cmd = mConnection.sendAndReceive(MeterCmdService.createPeakflowReadDataCmd((byte) 21, countIndex, readIndex));
        int[] rx16Cmd = mConnection.sendAndReceive(MeterCmdService.createPeakflowReadDataCmd((byte) 22, countIndex, readIndex));
        int[] rx17Cmd = mConnection.sendAndReceive(MeterCmdService.createPeakflowReadDataCmd((byte) 23, countIndex, readIndex));
        int[] rx18Cmd = mConnection.sendAndReceive(MeterCmdService.createPeakflowReadDataCmd((byte) 24, countIndex, readIndex));
        int[] rx19Cmd = mConnection.sendAndReceive(MeterCmdService.createPeakflowReadDataCmd((byte) 25, countIndex, readIndex));

        // A single null reply makes the whole record null.
        if (rx15Cmd != null && rx16Cmd != null && rx17Cmd != null && rx18Cmd != null && rx19Cmd != null) {
            return MeterCmdService.parsePeakflowReadData(rx15Cmd, rx16Cmd, rx17Cmd, rx18Cmd, rx19Cmd);
        }
        return null;
    }

    public PefFev1Interval ReadPefFev1Interval() {
        int[] cmd20 = mConnection.sendAndReceive(MeterCmdService.createTx20Cmd());
        return MeterCmdService.parseCmd20(cmd20);
    }

    public PefFev1Standard ReadPefFev1Standard() {
        int[] cmd12 = mConnection.sendAndReceive(MeterCmdService.createTx12Cmd());
        return MeterCmdService.parseCmd12(cmd12);
    }

    public PefFev1Standard ReadPefFev1DefaultStandard() {
        int[] cmd13 = mConnection.sendAndReceive(MeterCmdService.createTx13Cmd());
        return MeterCmdService.parseCmd13(cmd13);
    }

    /**
     * Writes the standard with command 14 and returns true only when the parsed reply carries back
     * both values sent; a null parse or any mismatch gives false.
     */
    public boolean WritePefFev1Standard(int inputPefStandard, int inputFev1Standard) {
        int[] cmd14 = mConnection.sendAndReceive(MeterCmdService.createTx14Cmd(inputPefStandard, inputFev1Standard));
        PefFev1Standard t = MeterCmdService.parseCmd14(cmd14);
        if (t != null && t.getmPefStandard() == inputPefStandard && t.getmFev1Standard() == inputFev1Standard)
            return true;
        else
            return false;
    }
}
