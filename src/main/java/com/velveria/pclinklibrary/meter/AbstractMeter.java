/*
 * Base class for meters: most operations build a TX command with MeterCmdService, exchange it over
 * the shared connection, and parse the reply into a record object. Subclasses supply how one
 * stored measurement is read for a given user, and this class builds the read-all loop and the
 * user check on top of that. The six-argument constructor writes timing and retry settings onto
 * the connection object itself, so they also apply to any other code that shares that connection.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractMeter {
    
    /**
     * Shared with subclasses, which send their own commands through it; this class never resets
     * its settings.
     */
    protected final AbstractConnection connection;
    /**
     * Decides in checkUserType which User values this meter accepts.
     */
    private PCLinkLibraryEnum.MeterUsers meterUsers;
    
    public AbstractMeter(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers) {
        this.connection = connection;
        this.meterUsers = meterUsers;
    }
    
    /**
     * Applies the four values to the connection at once; they stay on it for every later command,
     * not only for this meter's commands.
     */
    public AbstractMeter(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers, final int txOneByteDelayInMillis,
            final int txCommandDelayInMillis, final int rxTimeoutInMillis, final int retryTimes) {
        this.connection = connection;
        this.meterUsers = meterUsers;
        this.connection.setTxOneByteDelayInMillis(txOneByteDelayInMillis);
        this.connection.setTxCommandDelayInMillis(txCommandDelayInMillis);
        this.connection.setRxTimeoutInMillis(rxTimeoutInMillis);
        this.connection.setRetryTimes(retryTimes);
    }
    
    public SystemClockRecord getSystemClock() {
        final int[] rx23Cmd = this.connection.sendAndReceive(MeterCmdService.createTx23Cmd());
        return MeterCmdService.parseRx23Cmd(rx23Cmd);
    }
    
    public boolean setSystemClock(final Date date) {
        final int[] rx33Cmd = this.connection.sendAndReceive(MeterCmdService.createTx33Cmd(date));
        return MeterCmdService.parseRx33Cmd(rx33Cmd);
    }
    
    public DeviceModelRecord getDeviceModel() {
        final int[] rx24Cmd = this.connection.sendAndReceive(MeterCmdService.createTx24Cmd());
        return MeterCmdService.parseRx24Cmd(rx24Cmd);
    }
    
    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(final PCLinkLibraryEnum.User user) {
        final int[] rx2BCmd = this.connection.sendAndReceive(MeterCmdService.createTx2BCmd(user));
        return MeterCmdService.parseRx2BCmd(user, rx2BCmd);
    }
    
    abstract public AbstractRecord getStorageDataRecord(final int dataIndex, final PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException;
    
    /**
     * Shortcut that reads from the current user.
     */
    public AbstractRecord getStorageDataRecord(final int dataIndex) throws MethodCanNotBeInvokedException {
        return this.getStorageDataRecord(dataIndex, PCLinkLibraryEnum.User.CurrentUser);
    }
    
    /**
     * Checks the user before any traffic, then asks the meter for its record count and reads
     * indexes 0 to count - 1, one request each; a count of 3 sends the 2B request and then reads
     * indexes 0, 1 and 2, while a count of 0 returns an empty list.
     */
    public List<AbstractRecord> getAllStorageDataRecord(final PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        
        this.checkUserType(user);
        
        final int storageNumber = this.getStorageNumberAndNewestIndex(user).getStorageNumber();
        
        final List<AbstractRecord> storageRecordList = new ArrayList<>();
        for (int i = 0; i < storageNumber; i++) {
            storageRecordList.add(this.getStorageDataRecord(i, user));
        }
        
        return storageRecordList;
    }
    
    /**
     * Single-user meters accept CurrentUser or User1, two-user meters also accept User2, and
     * four-user meters take any user except AllUser; any other MeterUsers value leaves the result
     * false, so every call is rejected with MethodCanNotBeInvokedException.
     */
    protected void checkUserType(final PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        boolean checkResult = false;
        
        switch (this.meterUsers) {
        case SingleUserTypeZero:
        case SingleUserTypeOne:
            checkResult = user.equals(PCLinkLibraryEnum.User.CurrentUser) || user.equals(PCLinkLibraryEnum.User.User1);
            break;
        case TwoUsers:
            checkResult = user.equals(PCLinkLibraryEnum.User.CurrentUser) || user.equals(PCLinkLibraryEnum.User.User1)
                    || user.equals(PCLinkLibraryEnum.User.User2);
            break;
        case FourUsers:
            checkResult = !user.equals(PCLinkLibraryEnum.User.AllUser);
            break;
        default:
            break;
        }
        
        if(!checkResult) {
            throw new MethodCanNotBeInvokedException(PCLinkLibraryExceptionMessage.METER_IS_NOT_SUPPORT_THE_FUNCTION);
        }
    }
    
    /**
     * Needs two exchanges, 27 then 28, and the parser combines both replies into one serial number
     * record.
     */
    public SerialNumberRecord getSerialNumberRecord() {
        final int[] rx27Cmd = this.connection.sendAndReceive(MeterCmdService.createTx27Cmd());
        final int[] rx28Cmd = this.connection.sendAndReceive(MeterCmdService.createTx28Cmd());
        return MeterCmdService.parseRx27CmdAndRx28Cmd(rx27Cmd, rx28Cmd);
    }
    
    public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion() {
        final int[] rx29Cmd = this.connection.sendAndReceive(MeterCmdService.createTx29Cmd());
        return MeterCmdService.parseRx29Cmd(rx29Cmd);
    }
    
    /**
     * Uses send instead of sendAndReceive, so no reply is read or checked.
     */
    public void turnOffMeterOrBluetooth(final int deviceIndex) {
        this.connection.send(MeterCmdService.createTx50Cmd(deviceIndex));
    }
    
    public boolean clearMeasureRecords(final PCLinkLibraryEnum.User user) {
        final int[] rx52Cmd = this.connection.sendAndReceive(MeterCmdService.createTx52Cmd(user));
        return MeterCmdService.parseRx52Cmd(rx52Cmd);
    }
    
    /**
     * The reply is dropped; only the exchange matters, and any error from sendAndReceive still
     * reaches the caller.
     */
    public void wakeUpMeter() {
        this.connection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.WakeUpMeter));
    }
}
