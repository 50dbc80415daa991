/*
 * Identifies the meter on an Android Bluetooth connection and returns a matching meter object.
 * detectConnectedMeter first sets the connection's detection timings, then detectMeterType wakes
 * the meter and reads its model record, and getConnectedMeter turns that record into a concrete
 * class. The timing values written here stay on the connection, and most model classes then write
 * the same values again through their six-argument constructor.
 */
package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exception.meter.MeterCmdWrongException;
import com.velveria.pclinklibrary.exception.meter.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmAndBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralIRTMeter;
import com.velveria.pclinklibrary.meter.GeneralWeightScaleMeter;
import com.velveria.pclinklibrary.meter.TD3258;
import com.velveria.pclinklibrary.meter.TD4283;
import com.velveria.pclinklibrary.meter.TD8002;
import com.velveria.pclinklibrary.meter.TD8201;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.util.LogUtil;

public class MeterManager {
    
    /**
     * Detect and connected meter and get meter object to control it.
     * 
     * @param connection
     *            AndroidBluetoothConnection object.
     * @return AbstractMeter
     */
    public static AbstractMeter detectConnectedMeter(final AndroidBluetoothConnection connection) {
        AbstractMeter meter = null;
        // Only NotSupportMeterException is handled here, and it is thrown again as a fresh
        // instance; other runtime exceptions from detection reach the caller unchanged.
        try {
            // 1.Set Rx/Tx delay time, timeout and retry times used for detection.
            connection.setTxOneByteDelayInMillis(50);
            connection.setTxCommandDelayInMillis(100);
            connection.setRxTimeoutInMillis(5000);
            connection.setRetryTimes(3);
            
            // 2.Detect meter type.
            final DeviceModelRecord projectCodeAndRevisionNoRecord = detectMeterType(connection);
            
            // 3.Create meter object using RX 24 / 22 CMD object.
            if (projectCodeAndRevisionNoRecord != null) {
                // A null record, which happens when the 24 request yields no reply, leaves meter
                // null.
                meter = getConnectedMeter(projectCodeAndRevisionNoRecord, connection);
            }
            
            // Null is also returned for an enum model that the switch in getConnectedMeter does
            // not list.
            return meter;
            
        } catch (NotSupportMeterException e) {
            // Rethrow when the meter is not supported.
            throw new NotSupportMeterException();
        }
    }
    
    private static DeviceModelRecord detectMeterType(final AndroidBluetoothConnection connection) {
        DeviceModelRecord projectCodeAndRevisionNoRecord = null;
        int[] rxCmd = null;
        try {
            // 1.Wake up meter.
            for (int i = 0; i < 2; i++) {
                // Both wake-up requests go out through send, so neither reply is awaited before
                // the model request.
                connection.send(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.WakeUpMeter));
            }
            
            // 2.Get meter model and firmware version.
            rxCmd = connection.sendAndReceive(MeterCmdService.createTx24Cmd());
            // 3.Parse Rx command create use model and revision no object.
            if (rxCmd != null) {
                projectCodeAndRevisionNoRecord = MeterCmdService.parseRx24Cmd(rxCmd);
            }
            
            // 4.Get project code when project code number is "00".
            if (projectCodeAndRevisionNoRecord != null
                    && projectCodeAndRevisionNoRecord.getProjectCode().equals("00")) {
                // Cleared before the request so that, if sendAndReceive throws
                // MeterCmdWrongException, the handler below sees null and rethrows the original
                // error instead of printing the earlier 24 reply.
                rxCmd = null;
                rxCmd = connection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.ProjectCode));
                projectCodeAndRevisionNoRecord = null;
                projectCodeAndRevisionNoRecord = MeterCmdService.parseRx22Cmd(rxCmd);
            }
        } catch (ExceedRetryTimesException e) {
            // Caught ahead of the general handler, which would otherwise turn a retry failure into
            // NotSupportMeterException.
            throw new ExceedRetryTimesException();
        } catch (MeterCmdWrongException e) {
            // A wrong reply is reported with its bytes. When rxCmd is null the request itself
            // failed, and its error is passed on as it is.
            if (rxCmd != null) {
                final String cmdString = MeterCmdService.convertToHexString(rxCmd);
                throw new MeterCmdWrongException("wrong cmd in detect meter: " + cmdString);
            }
            throw e;
        } catch (Exception e) {
            // Any other exception from the requests or from parsing is reported as an unsupported
            // meter.
            throw new NotSupportMeterException();
        }
        
        return projectCodeAndRevisionNoRecord;
    }
    
    /**
     * The enum name is "TD" plus the project code, so code 4283 gives TD4283 and its own class; a
     * code with no enum constant makes valueOf throw IllegalArgumentException, which becomes
     * NotSupportMeterException below.
     */
    private static AbstractMeter getConnectedMeter(final DeviceModelRecord projectCodeAndRevisionNoRecord,
            final AndroidBluetoothConnection connection) {
        AbstractMeter meter = null;
        try {
            // 1.Construct meter object using meter model and users.
            final PCLinkLibraryEnum.MeterModel meterModel = PCLinkLibraryEnum.MeterModel.valueOf("TD" + projectCodeAndRevisionNoRecord.getProjectCode());
            
            // The user layout comes from the model reply, or from the 22 reply when the project
            // code was "00", and is passed to every model constructor.
            PCLinkLibraryEnum.MeterUsers meterUsers = projectCodeAndRevisionNoRecord.getUser();
            
            switch (meterModel) {
            case TD3252:
            case TD3261:
            case TD3250:
                // Most models get the same timings used for detection: 50 per byte, 100 per
                // command, 5000 timeout and 3 retries.
                meter = new GeneralBgmAndBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
                break;
            case TD3132:
                meter = new GeneralBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
                break;
            case TD1261:
                meter = new GeneralIRTMeter(connection, meterUsers, 50, 100, 5000, 3);
                break;
            case TD4256:
            case TD4272:
                meter = new GeneralBgmMeter(connection, meterUsers, 50, 100, 5000, 3);
                break;
            case TD4283:
                meter = new TD4283(connection, meterUsers, 50, 100, 5000, 3);
                break;
            case TD2551:
                meter = new GeneralWeightScaleMeter(connection, meterUsers, 50, 100, 5000, 3);
                break;
            case TD8002:
                // Uses more retries than the other models.
                meter = new TD8002(connection, meterUsers, 50, 100, 5000, 15);
                break;
            case TD3258:
                meter = new TD3258(connection, meterUsers, 50, 100, 5000, 3);
                break;
            case TD8201:
                // Built with the two-argument constructor, so the connection keeps the timings set
                // during detection.
                meter = new TD8201(connection, meterUsers);
                break;
            // Enum models not listed above leave meter null, and it is returned as is.
            default:
                break;
            }
            
            return meter;
        } catch (IllegalArgumentException e) {
            // Unknown meter model.
            LogUtil.error(MeterManager.class, "not support meter", e);
            throw new NotSupportMeterException();
        }
    }
}
