/*
 * Builds command frames to send to a meter, and checks and decodes the frames it sends back into
 * record objects. Every outgoing frame starts with 0x51, carries a command code in byte 1, and has
 * 0xA3 just before a final one-byte checksum: the low 8 bits of the sum of all earlier bytes.
 * Parsers hand their reply packets to verifyRxCmd, which throws on a checksum or command-code
 * mismatch. They then read fields at fixed byte positions, log them and wrap the raw packets with
 * the decoded values in a record. All members are static and no state is shared, but each reply
 * must go to the parser for the command that produced it.
 */
package com.velveria.pclinklibrary.meter.business.service;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ObjectType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;
import com.velveria.pclinklibrary.exception.meter.CheckSumErrException;
import com.velveria.pclinklibrary.exception.meter.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;
import com.velveria.pclinklibrary.meter.record.TeleMedicalProfileRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.pclinklibrary.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeterCmdService {
    /**
     * Prints each value in lowercase hex without zero padding, joined by ", " inside brackets.
     * {0x51, 0x05} gives "[51, 5]" and an empty array gives "[]". The MeterCmdWrongException
     * message uses this form to show the rejected packet.
     */
    public static String convertToHexString(final int[] cmd) {
	final StringBuffer resultStr = new StringBuffer("[");
	for (int i = 0; i < cmd.length; i++) {
	    if (i != cmd.length - 1) {
		resultStr.append(Integer.toHexString(cmd[i]) + ", ");
	    } else {
		resultStr.append(Integer.toHexString(cmd[i]));
	    }
	}
	resultStr.append("]");
	return resultStr.toString();
    }

    /**
     * Same form as the int[] version, each byte read as unsigned: {0x51, (byte) 0xA3} prints as
     * "[51, a3]".
     */
    public static String convertToHexString(final byte[] cmd) {
	final int[] intCmd = new int[cmd.length];
	for (int i = 0; i < cmd.length; i++) {
	    intCmd[i] = cmd[i] & 0xFF;
	}
	return convertToHexString(intCmd);
    }

    /**
     * Keeps the low 8 bits of each value, so 0xA3 becomes the byte -93.
     */
    public static byte[] intArrayToByteArray(final int[] cmd) {
	final byte[] byteCmd = new byte[cmd.length];
	for (int i = 0; i < cmd.length; i++) {
	    byteCmd[i] = (byte) cmd[i];
	}
	return byteCmd;
    }

    /**
     * Decimal counterpart of convertToHexString, in the java.util.Arrays form "[81, 39]".
     */
    public static String convertToDecString(final int[] cmd) {
	return Arrays.toString(cmd);
    }

    /**
     * Adds cmd[startIndex] through cmd[endIndex] with both ends included, then keeps the low 8
     * bits. For 0x51, 0x27, 0, 0, 0, 0, 0xA3 the sum is 283 (0x11B), giving 0x1B. Callers pass the
     * last index to cover, not one past it.
     */
    public static int calculateOneByteCheckSum(final int[] cmd,
	    final int startIndex, final int endIndex) {
	int checkSum = 0;
	for (int i = startIndex; i <= endIndex; i++) {
	    checkSum += cmd[i];
	}
	return checkSum & 0xFF;
    }

    /**
     * Treats the final element as the checksum of everything before it and recomputes over indices
     * 0 to length-2. An empty array throws ArrayIndexOutOfBoundsException. A one-element array
     * matches only if that element is 0, because the sum over no elements is 0.
     */
    public static boolean isDoLastByteCheckSumSuccess(final int[] cmd) {
	final int lastByteCheckSumFromCmd = cmd[cmd.length - 1];
	final int calculatedLastByteCheckSum = calculateOneByteCheckSum(cmd, 0,
		cmd.length - 2);
	if (lastByteCheckSumFromCmd == calculatedLastByteCheckSum) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Bytes 2 (low) and 3 (high) hold a 16-bit sum of the payload, read as little-endian pairs
     * from byte 4 up to but excluding the last two bytes. Even indices add as low bytes and odd
     * indices as high bytes. A payload of 0x01, 0x02, 0x03, 0x04 sums to 0x0201 + 0x0403 = 0x0604,
     * so byte 2 must be 0x04 and byte 3 must be 0x06.
     */
    public static boolean isDoTwoByteCheckSumSuccess(final int[] cmd) {
	final int checkSumFromCmd = (cmd[3] << 8) + cmd[2];
	int calculatedLastTwoByteCheckSum = 0;
	for (int i = 4; i < cmd.length - 2; i++) {
	    if (i % 2 == 0) {
		calculatedLastTwoByteCheckSum += cmd[i];
	    } else {
		calculatedLastTwoByteCheckSum += (cmd[i] << 8);
	    }
	}
	// Carries beyond 16 bits are dropped, so the sum wraps the way a two-byte field must.
	calculatedLastTwoByteCheckSum = calculatedLastTwoByteCheckSum & 0xFFFF;
	if (checkSumFromCmd == calculatedLastTwoByteCheckSum) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Returns a new array one element longer, with the checksum of every source element appended;
     * the source array is not written to. This is how the 7-element templates become 8-byte
     * frames.
     */
    public static int[] appendOneByteCheckSumToCmd(final int[] sourceCmd) {
	final int checkSum = calculateOneByteCheckSum(sourceCmd, 0,
		sourceCmd.length - 1);
	final int[] cmdWithCheckSum = new int[sourceCmd.length + 1];
	System.arraycopy(sourceCmd, 0, cmdWithCheckSum, 0, sourceCmd.length);
	cmdWithCheckSum[cmdWithCheckSum.length - 1] = checkSum;
	return cmdWithCheckSum;
    }

    /**
     * Parameterless request; the returned frame is 0x51, 0x27, 0, 0, 0, 0, 0xA3, 0x1B.
     */
    public static int[] createTx27Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x27;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Same layout with command 0x28; its reply supplies the first half of the string built by
     * parseRx27CmdAndRx28Cmd.
     */
    public static int[] createTx28Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x28;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Builds a 16-digit hex string from bytes 5 down to 2 of the 0x28 reply, followed by bytes 5
     * down to 2 of the 0x27 reply. Each byte is padded to two digits, so 0x28 bytes 2..5 of 0x78,
     * 0x56, 0x34, 0x12 start the string with "12345678". The argument order matters because
     * verifyRxCmd matches packets to 0x27 and then 0x28 by position.
     */
    public static SerialNumberRecord parseRx27CmdAndRx28Cmd(
	    final int[] rx27Cmd, final int[] rx28Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx27Cmd);
	rxCmdList.add(rx28Cmd);

	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x27);
	verifyCmdList.add(0x28);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final StringBuilder serialNumber = new StringBuilder();
	for (int i = 5; i >= 2; i--) {
	    if (rx28Cmd[i] < 0x10) {
		serialNumber.append("0");
	    }
	    serialNumber.append(Integer.toHexString(rx28Cmd[i]));
	}
	for (int i = 5; i >= 2; i--) {
	    if (rx27Cmd[i] < 0x10) {
		serialNumber.append("0");
	    }
	    serialNumber.append(Integer.toHexString(rx27Cmd[i]));
	}
	LogUtil.debug(MeterCmdService.class,
		"Serial Number : " + serialNumber);
	return new SerialNumberRecord(rxCmdList, serialNumber.toString());
    }

    /**
     * Carries the User value in byte 2. parseRx2BCmd does not read the user back from the reply,
     * so the caller passes the same User there.
     */
    public static int[] createTx2BCmd(final User user) {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x2B;
	txCmd[2] = user.getValue();
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Both values are 16-bit little-endian: bytes 2 and 3 give the storage number, and bytes 4 and
     * 5 give the newest index. Bytes 4 = 0x2C and 5 = 0x01 give 300. The user comes from the
     * argument, not the packet.
     */
    public static StorageNumberAndNewestIndexRecord parseRx2BCmd(
	    final User user, final int[] rx2BCmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx2BCmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x2B);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final int storageNumber = (rx2BCmd[3] << 8) + rx2BCmd[2];
	final int newestIndex = (rx2BCmd[5] << 8) + rx2BCmd[4];
	LogUtil.debug(
		MeterCmdService.class,
		"User(0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : "
			+ user);
	LogUtil.debug(MeterCmdService.class, "Storage Number : "
		+ storageNumber);
	LogUtil.debug(MeterCmdService.class, "Newest Index : " + newestIndex);
	return new StorageNumberAndNewestIndexRecord(rxCmdList, user,
		storageNumber, newestIndex);
    }

    /**
     * Builds a 134-element frame in place instead of using appendOneByteCheckSumToCmd. The index
     * goes to byte 2, 0xA3 to byte 132, and the checksum of bytes 0..132 to byte 133. The index is
     * written unmasked, so only 0..255 survives conversion to a byte.
     */
    public static int[] createTx16Cmd(final int index) {
	final int[] tx16Cmd = new int[134];
	tx16Cmd[0] = 0x51;
	tx16Cmd[1] = 0x16;
	tx16Cmd[2] = index;
	tx16Cmd[tx16Cmd.length - 2] = 0xA3;
	tx16Cmd[tx16Cmd.length - 1] = calculateOneByteCheckSum(tx16Cmd, 0,
		tx16Cmd.length - 2);
	return tx16Cmd;
    }

    /**
     * Takes five 0x16 replies in order and requires both checksums on each. Bytes 4..131 of the
     * first packet are cut into five fields of 16, 32, 16, 32 and 32 characters. Each of the other
     * four packets supplies one 128-character field from its bytes 4..131. Every byte becomes one
     * char and nothing is trimmed, so zero padding stays in the strings as NUL characters.
     */
    public static TeleMedicalProfileRecord parseRx16Cmd(final int[] rx16Cmd1,
	    final int[] rx16Cmd2, final int[] rx16Cmd3, final int[] rx16Cmd4,
	    final int[] rx16Cmd5) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx16Cmd1);
	rxCmdList.add(rx16Cmd2);
	rxCmdList.add(rx16Cmd3);
	rxCmdList.add(rx16Cmd4);
	rxCmdList.add(rx16Cmd5);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x16);
	verifyCmdList.add(0x16);
	verifyCmdList.add(0x16);
	verifyCmdList.add(0x16);
	verifyCmdList.add(0x16);
	// These packets also go through the two-byte checksum check.
	verifyRxCmd(rxCmdList, verifyCmdList, true);

	final StringBuffer gatewayType = new StringBuffer();
	for (int i = 4; i < 20; i++) {
	    gatewayType.append((char) rx16Cmd1[i]);
	}

	final StringBuffer gatewayId = new StringBuffer();
	for (int i = 20; i < 52; i++) {
	    gatewayId.append((char) rx16Cmd1[i]);
	}

	final StringBuffer deviceType = new StringBuffer();
	for (int i = 52; i < 68; i++) {
	    deviceType.append((char) rx16Cmd1[i]);
	}

	final StringBuffer deviceId = new StringBuffer();
	for (int i = 68; i < 100; i++) {
	    deviceId.append((char) rx16Cmd1[i]);
	}

	final StringBuffer apn = new StringBuffer();
	for (int i = 100; i < 132; i++) {
	    apn.append((char) rx16Cmd1[i]);
	}

	final StringBuffer dataPostAddress = new StringBuffer();
	for (int i = 4; i < 132; i++) {
	    dataPostAddress.append((char) rx16Cmd2[i]);
	}

	final StringBuffer timePostAddress = new StringBuffer();
	for (int i = 4; i < 132; i++) {
	    timePostAddress.append((char) rx16Cmd3[i]);
	}

	final StringBuffer dataGetsAddress = new StringBuffer();
	for (int i = 4; i < 132; i++) {
	    dataGetsAddress.append((char) rx16Cmd4[i]);
	}

	final StringBuffer timeGetsAddress = new StringBuffer();
	for (int i = 4; i < 132; i++) {
	    timeGetsAddress.append((char) rx16Cmd5[i]);
	}
	LogUtil.debug(MeterCmdService.class, "GatewayType[D00~D15] : "
		+ gatewayType);
	LogUtil.debug(MeterCmdService.class, "GatewayId[D16~D47] : "
		+ gatewayId);
	LogUtil.debug(MeterCmdService.class, "DeviceType[D18~D63] : "
		+ deviceType);
	LogUtil.debug(MeterCmdService.class, "DeviceId[D64~D95] : " + deviceId);
	LogUtil.debug(MeterCmdService.class, "APN[D96~D127] : " + apn);
	LogUtil.debug(MeterCmdService.class, "DataPostAddress : "
		+ dataPostAddress);
	LogUtil.debug(MeterCmdService.class, "TimePostAddress : "
		+ timePostAddress);
	LogUtil.debug(MeterCmdService.class, "DataGetsAddress : "
		+ dataGetsAddress);
	LogUtil.debug(MeterCmdService.class, "TimeGetsAddress : "
		+ timeGetsAddress);
	return new TeleMedicalProfileRecord(rxCmdList, gatewayType.toString(),
		gatewayId.toString(), deviceType.toString(), deviceId.toString(),
		apn.toString(), dataPostAddress.toString(),
		timePostAddress.toString(), dataGetsAddress.toString(),
		timeGetsAddress.toString());
    }

    /**
     * Differs from the parameterless requests only by 0x04 in byte 4.
     */
    public static int[] createTx21Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x21;
	txCmd[4] = 0x04;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Bytes 4 and 5 of the reply are passed on unchanged as the global flag and the status code.
     */
    public static SpO2DeviceStatusRecord parseRx21Cmd(final int[] rx21Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx21Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x21);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final int globalFlag = rx21Cmd[4];
	final int statusCode = rx21Cmd[5];
	LogUtil.debug(MeterCmdService.class, "Global Flag : " + globalFlag);
	LogUtil.debug(MeterCmdService.class, "Status Code : " + statusCode);
	return new SpO2DeviceStatusRecord(rxCmdList, globalFlag, statusCode);

    }

    public static int[] createTx23Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x23;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Command byte 0x23 selects the packed layout in convertRxCmdToDateObj, which reads bytes
     * 2..5; seconds and milliseconds come out as zero.
     */
    public static SystemClockRecord parseRx23Cmd(final int[] rx23Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx23Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x23);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final Date systemClockTime = convertRxCmdToDateObj(rx23Cmd);
	LogUtil.debug(MeterCmdService.class, "System Clock Time : "
		+ systemClockTime);
	return new SystemClockRecord(rxCmdList, systemClockTime);
    }

    public static int[] createTx24Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x24;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Bytes 2 and 3 form the project code, byte 4 the revision, and byte 5 the user configuration.
     */
    public static DeviceModelRecord parseRx24Cmd(final int[] rx24Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx24Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x24);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	// The two bytes as one hex number, high byte first: 0x32 and 0x61 give "3261", 0x80 and 0x02
	// give "8002", and two zero bytes give "00".
	final String projectCode = String.format("%02x", rx24Cmd[3] << 8 | rx24Cmd[2]);
	// Adds 64 to the byte: 1 gives 'A', 2 gives 'B', and 0 gives '@'.
	final String revisionNo = (char) (rx24Cmd[4] + 64) + "";
	// Values other than 0, 1, 2 and 4 keep this default.
	MeterUsers user = MeterUsers.SingleUserTypeOne;
	switch (rx24Cmd[5]) {
	case 0:
	    user = MeterUsers.SingleUserTypeZero;
	    break;
	case 1:
	    user = MeterUsers.SingleUserTypeOne;
	    break;
	case 2:
	    user = MeterUsers.TwoUsers;
	    break;
	case 4:
	    user = MeterUsers.FourUsers;
	    break;
	}
	LogUtil.debug(MeterCmdService.class, "Project Code : " + projectCode);
	LogUtil.debug(MeterCmdService.class, "Revision No. : " + revisionNo);
	LogUtil.debug(MeterCmdService.class,
		"User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : "
			+ user.getValue());
	return new DeviceModelRecord(rxCmdList, projectCode, revisionNo, user);
    }

    /**
     * Every variant is a 0x22 frame that differs only in byte 2. ProjectCode and
     * GetsSystemClockYear both use 0x02, so they produce the same frame. Month-and-day uses 0x04,
     * hour-and-minute uses 0x06, and WakeUpMeter and any other type leave byte 2 at 0. Each result
     * is 8 bytes after the checksum is appended.
     */
    public static int[] createTx22Cmd(final CmdType cmdType) {
	int[] cmd = null;
	if (cmdType == CmdType.WakeUpMeter) {
	    final int[] txCmd = new int[7];
	    txCmd[0] = 0x51;
	    txCmd[1] = 0x22;
	    txCmd[6] = 0xA3;
	    cmd = appendOneByteCheckSumToCmd(txCmd);
	} else if (cmdType == CmdType.ProjectCode) {
	    final int[] txCmd = new int[7];
	    txCmd[0] = 0x51;
	    txCmd[1] = 0x22;
	    txCmd[2] = 0x02;
	    txCmd[6] = 0xA3;
	    cmd = appendOneByteCheckSumToCmd(txCmd);
	} else if (cmdType == CmdType.GetsSystemClockYear) {
	    final int[] txCmd = new int[7];
	    txCmd[0] = 0x51;
	    txCmd[1] = 0x22;
	    txCmd[2] = 0x02;
	    txCmd[6] = 0xA3;
	    cmd = appendOneByteCheckSumToCmd(txCmd);
	} else if (cmdType == CmdType.GetsSystemClockMonthAndDay) {
	    final int[] txCmd = new int[7];
	    txCmd[0] = 0x51;
	    txCmd[1] = 0x22;
	    txCmd[2] = 0x04;
	    txCmd[6] = 0xA3;
	    cmd = appendOneByteCheckSumToCmd(txCmd);
	} else if (cmdType == CmdType.GetsSystemClockHourAndMinute) {
	    final int[] txCmd = new int[7];
	    txCmd[0] = 0x51;
	    txCmd[1] = 0x22;
	    txCmd[2] = 0x06;
	    txCmd[6] = 0xA3;
	    cmd = appendOneByteCheckSumToCmd(txCmd);
	} else {
	    final int[] txCmd = new int[7];
	    txCmd[0] = 0x51;
	    txCmd[1] = 0x22;
	    txCmd[6] = 0xA3;
	    cmd = appendOneByteCheckSumToCmd(txCmd);
	}
	return cmd;
    }

    /**
     * Only checks that the reply is a valid 0x22 packet. It returns true or throws
     * CheckSumErrException or MeterCmdWrongException, and never returns false.
     */
    public static boolean parseRx22Cmds(final int[] rx22Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx22Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x22);
	verifyRxCmd(rxCmdList, verifyCmdList, false);
	return true;
    }

    /**
     * Reads the project code from bytes 5 (high) and 4 (low), two bytes later than parseRx24Cmd
     * does. Revision and user are not read from the packet: the record gets an empty revision and
     * SingleUserTypeOne.
     */
    public static DeviceModelRecord parseRx22Cmd(final int[] rx22Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx22Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x22);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final String projectCode = String.format("%02x", rx22Cmd[5] << 8 | rx22Cmd[4]);
	final String revisionNo = "";
	MeterUsers user = MeterUsers.SingleUserTypeOne;

	LogUtil.debug(MeterCmdService.class, "Project Code : " + projectCode);
	LogUtil.debug(MeterCmdService.class, "Revision No. : " + revisionNo);
	LogUtil.debug(MeterCmdService.class,
		"User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : "
			+ user.getValue());
	return new DeviceModelRecord(rxCmdList, projectCode, revisionNo, user);
    }

    /**
     * Combines the replies to the year, month-and-day and hour-and-minute requests, which must be
     * passed in that order. Only byte 5 of the year reply is used, as an offset from 2000.
     */
    public static SystemClockRecord parseRx22Cmd(final int[] rx22CmdYear,
	    final int[] rx22CmdMonthAndDay, final int[] rx22CmdHourAndMinute) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx22CmdYear);
	rxCmdList.add(rx22CmdMonthAndDay);
	rxCmdList.add(rx22CmdHourAndMinute);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x22);
	verifyCmdList.add(0x22);
	verifyCmdList.add(0x22);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	// As with the project code, a 0x22 reply carries its two data bytes in bytes 4 and 5.
	final int year = rx22CmdYear[5] + 2000;
	final int month = rx22CmdMonthAndDay[4];
	final int day = rx22CmdMonthAndDay[5];
	final int hour = rx22CmdHourAndMinute[4];
	final int minute = rx22CmdHourAndMinute[5];

	// Calendar.getInstance starts from the current time in the default time zone, and every field
	// from year down to millisecond is then overwritten. Calendar is lenient by default, so
	// out-of-range values roll over: a month byte of 13 becomes January of the following year.
	final Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.YEAR, year);
	calendar.set(Calendar.MONTH, month - 1);
	calendar.set(Calendar.DATE, day);
	calendar.set(Calendar.HOUR_OF_DAY, hour);
	calendar.set(Calendar.MINUTE, minute);
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);

	final Date systemClockTime = calendar.getTime();

	LogUtil.debug(MeterCmdService.class, "System Clock Time : "
		+ systemClockTime);
	return new SystemClockRecord(rxCmdList, systemClockTime);
    }

    /**
     * Rejects indexes outside 0..65535. It then stores the index little-endian in bytes 2 and 3
     * and the user in byte 5. Index 300 (0x12C) gives byte 2 = 0x2C and byte 3 = 0x01.
     */
    public static int[] createTx25Cmd(final int dataIndex, final User user) {
	isOutOfIndex(dataIndex);
	final int dataLowIndex = convertDataLowIndex(dataIndex);
	final int dataHighIndex = convertDataHighIndex(dataIndex);
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x25;
	txCmd[2] = dataLowIndex;
	txCmd[3] = dataHighIndex;
	txCmd[5] = user.getValue();
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Same layout as createTx25Cmd with command 0x26. The record parsers take the 0x25 and 0x26
     * replies together.
     */
    public static int[] createTx26Cmd(final int dataIndex, final User user) {
	isOutOfIndex(dataIndex);
	final int dataLowIndex = convertDataLowIndex(dataIndex);
	final int dataHighIndex = convertDataHighIndex(dataIndex);
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x26;
	txCmd[2] = dataLowIndex;
	txCmd[3] = dataHighIndex;
	txCmd[5] = user.getValue();
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * The 0x25 reply gives the time and flags, and the 0x26 reply gives the reading. Glucose is
     * little-endian in 0x26 bytes 2 and 3, and the ambient value is byte 4. Byte 5 packs the code
     * number in its low 6 bits and the type in its top 2 bits.
     */
    public static BloodGlucoseRecord parseRx25CmdAndRx26CmdToBloodGlucoseRec(
	    final User user, final int[] rx25Cmd, final int[] rx26Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx25Cmd);
	rxCmdList.add(rx26Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x25);
	verifyCmdList.add(0x26);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	// Bit 6 of byte 5 is the transmitted flag. convertRxCmdToDateObj reads the hour from only the
	// low 5 bits of the same byte, so the two do not mix.
	final Date measureTime = convertRxCmdToDateObj(rx25Cmd);
	boolean isTxed = false;
	if (((rx25Cmd[5] >> 6) & 0x01) == 1) {
	    isTxed = true;
	}
	final int glucoseValue = (rx26Cmd[3] << 8) + rx26Cmd[2];
	final int ambientValue = rx26Cmd[4];
	final int codeNo = rx26Cmd[5] & 0x3F;
	BloodGlucoseType type = BloodGlucoseType.General;
	// For byte 5 = 0x85, the code number is 5 and 0x85 >> 6 is 2, so the type is PC.
	switch (rx26Cmd[5] >> 6) {
	case 0:
	    type = BloodGlucoseType.General;
	    break;
	case 1:
	    type = BloodGlucoseType.AC;
	    break;
	case 2:
	    type = BloodGlucoseType.PC;
	    break;
	case 3:
	    type = BloodGlucoseType.QC;
	    break;
	}
	LogUtil.debug(MeterCmdService.class,
		"User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : "
			+ user);
	LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
	LogUtil.debug(MeterCmdService.class,
		"The reading has been transmitted or not : " + isTxed);
	LogUtil.debug(MeterCmdService.class, "Glucose Value : " + glucoseValue);
	LogUtil.debug(MeterCmdService.class, "Ambient Value : " + ambientValue);
	LogUtil.debug(MeterCmdService.class, "Code No : " + codeNo);
	LogUtil.debug(MeterCmdService.class,
		"Type (0:General , 1:AC , 2:PC , 3:QC) : " + type.getValue());
	return new BloodGlucoseRecord(rxCmdList, measureTime, user, isTxed,
		glucoseValue, codeNo, type, ambientValue);
    }

    /**
     * The flags sit in bits that the date decoder masks off. Byte 4 bit 6 is arrhythmia, while the
     * minute uses bits 0..5. Byte 5 bits 5, 6 and 7 are evening, transmitted and average, while
     * the hour uses bits 0..4.
     */
    public static BloodPressureRecord parseRx25CmdAndRx26CmdToBloodPressureRec(
	    final User user, final int[] rx25Cmd, final int[] rx26Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx25Cmd);
	rxCmdList.add(rx26Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x25);
	verifyCmdList.add(0x26);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final Date measureTime = convertRxCmdToDateObj(rx25Cmd);
	boolean isArrhy = false;
	if (((rx25Cmd[4] >> 6) & 0x01) == 1) {
	    isArrhy = true;
	}
	boolean isEve = false;
	if (((rx25Cmd[5] >> 5) & 0x01) == 1) {
	    isEve = true;
	}
	boolean isTxed = false;
	if (((rx25Cmd[5] >> 6) & 0x01) == 1) {
	    isTxed = true;
	}
	boolean isAvg = false;
	// Without a mask this compares the whole shifted value, which is 1 exactly when bit 7 is set,
	// provided the byte is within 0..255.
	if ((rx25Cmd[5] >> 7) == 1) {
	    isAvg = true;
	}

	// Bytes 2..5 hold systolic, MAP, diastolic and pulse, one unsigned byte each. The record
	// constructor takes diastolic before MAP.
	final int systolicValue = rx26Cmd[2];
	final int mapValue = rx26Cmd[3];
	final int diastolicValue = rx26Cmd[4];
	final int pulseValue = rx26Cmd[5];

	LogUtil.debug(MeterCmdService.class,
		"User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : "
			+ user);
	LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
	LogUtil.debug(MeterCmdService.class,
		"Is Arrhythmia or not(true:Arrhythmia , false:Normal) : "
			+ isArrhy);
	LogUtil.debug(
		MeterCmdService.class,
		"Is evening time measurement(true:Evening time measurement, false:Day time measurement) : "
			+ isEve);
	LogUtil.debug(MeterCmdService.class,
		"The reading has been transmitted or not : " + isTxed);
	LogUtil.debug(
		MeterCmdService.class,
		"Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : "
			+ isAvg);
	LogUtil.debug(MeterCmdService.class, "Systolic Value : " + systolicValue);
	LogUtil.debug(MeterCmdService.class, "MAP Value : " + mapValue);
	LogUtil.debug(MeterCmdService.class, "Diastolic Value : "
		+ diastolicValue);
	LogUtil.debug(MeterCmdService.class, "Pulse Value : " + pulseValue);
	return new BloodPressureRecord(rxCmdList, measureTime, user,
		systolicValue, diastolicValue, mapValue, pulseValue, isArrhy,
		isTxed, isAvg, isEve);
    }

    /**
     * Bit 7 of byte 4 of the 0x25 reply picks the record: set means blood pressure, clear means
     * blood glucose. So 0x85 goes to the pressure parser and 0x05 to the glucose parser. The bit
     * is read before any check; the chosen parser then verifies both packets.
     */
    public static AbstractRecord parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(
	    final User user, final int[] rx25Cmd, final int[] rx26Cmd) {
	MeasurementType measurementType = MeasurementType.BG;
	if ((rx25Cmd[4] >> 7) == 1) {
	    measurementType = MeasurementType.BP;
	}
	if (measurementType == MeasurementType.BP) {
	    return parseRx25CmdAndRx26CmdToBloodPressureRec(user, rx25Cmd,
		    rx26Cmd);
	} else {
	    return parseRx25CmdAndRx26CmdToBloodGlucoseRec(user, rx25Cmd,
		    rx26Cmd);
	}
    }

    /**
     * Uses the same packet pair as the glucose and pressure parsers. The top bits of byte 4 of the
     * 0x25 reply choose the object type. Each temperature is a little-endian 16-bit value in
     * tenths: 0x26 bytes 2 = 0x71 and 3 = 0x01 give 369 × 0.1, about 36.9.
     */
    public static TemperatureRecord parseRx25CmdAndRx26CmdToTemperatureRec(
	    final User user, final int[] rx25Cmd, final int[] rx26Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx25Cmd);
	rxCmdList.add(rx26Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x25);
	verifyCmdList.add(0x26);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final Date measureTime = convertRxCmdToDateObj(rx25Cmd);
	ObjectType objectType = ObjectType.Ear;
	// Values without a matching case keep the Ear default.
	switch (rx25Cmd[4] >> 6) {
	case 0:
	    objectType = ObjectType.Ear;
	    break;
	case 1:
	    objectType = ObjectType.ForeHead;
	    break;
	case 4:
	    objectType = ObjectType.Body;
	    break;
	}
	boolean isTxed = false;
	if (((rx25Cmd[5] >> 6) & 0x01) == 1) {
	    isTxed = true;
	}
	final double objectTemperatureValue = 0.1 * ((rx26Cmd[3] << 8) + rx26Cmd[2]);
	final double ambientTemperatureValue = 0.1 * ((rx26Cmd[5] << 8) + rx26Cmd[4]);
	LogUtil.debug(MeterCmdService.class,
		"User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : "
			+ user);
	LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
	LogUtil.debug(
		MeterCmdService.class,
		"ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : "
			+ objectType.getValue());
	LogUtil.debug(MeterCmdService.class,
		"The reading has been transmitted or not : " + isTxed);
	LogUtil.debug(MeterCmdService.class, "Object Temperature Value : "
		+ objectTemperatureValue);
	LogUtil.debug(MeterCmdService.class, "Ambient Temperature Value : "
		+ ambientTemperatureValue);
	return new TemperatureRecord(rxCmdList, measureTime, user, objectType,
		isTxed, objectTemperatureValue, ambientTemperatureValue);
    }

    /**
     * Parameterless 0x29 request; createSpO2MeterTx29Cmd differs only by 0x03 in byte 5.
     */
    public static int[] createTx29Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x29;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    public static int[] createSpO2MeterTx29Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x29;
	txCmd[5] = 0x03;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * The 0x29 case in convertRxCmdToDateObj decodes only day, month and year from bytes 2 and 3,
     * so the time of day is midnight. Bytes 4 and 5 are the mask and firmware versions.
     */
    public static MaskOrFirmwareVersionWithDateRecord parseRx29Cmd(
	    final int[] rx29Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx29Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x29);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final Date createDate = convertRxCmdToDateObj(rx29Cmd);
	final int maskVersion = rx29Cmd[4];
	final int firmwareVersion = rx29Cmd[5];

	LogUtil.debug(MeterCmdService.class, "Create Date : " + createDate);
	LogUtil.debug(MeterCmdService.class, "Mask Version : " + maskVersion);
	LogUtil.debug(MeterCmdService.class, "Firmware Version : "
		+ firmwareVersion);

	return new MaskOrFirmwareVersionWithDateRecord(rxCmdList, maskVersion,
		firmwareVersion, createDate);
    }

    /**
     * Encodes the date in the packed form that convertRxCmdToDateObj decodes. Byte 2 holds the day
     * in its low 5 bits and the low 3 month bits above them. Byte 3 holds the year offset from
     * 2000 shifted left by one, with month bit 3 in bit 0. Month 10, day 5 and offset 23 give byte
     * 2 = (2 << 5) + 5 = 0x45 and byte 3 = 46 + 1 = 0x2F.
     */
    public static int[] createTx33Cmd(final Date date) {
	LogUtil.debug(MeterCmdService.class, "Date : " + date);
	// The fields are read in the default time zone; seconds are not sent.
	final Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);
	final int year = calendar.get(Calendar.YEAR) - 2000;
	final int month = calendar.get(Calendar.MONTH) + 1;
	final int day = calendar.get(Calendar.DATE);
	final int hour = calendar.get(Calendar.HOUR_OF_DAY);
	final int minute = calendar.get(Calendar.MINUTE);
	// Built in place at 8 elements: 0xA3 at index 6 and the checksum of indices 0..6 at index 7.
	final int[] tx33Cmd = new int[8];
	tx33Cmd[0] = 0x51;
	tx33Cmd[1] = 0x33;
	tx33Cmd[2] = ((month & 0x7) << 5) + day;
	// An offset outside 0..127 pushes byte 3 outside 0..255, and intArrayToByteArray would keep
	// only its low 8 bits.
	tx33Cmd[3] = (year << 1) + (month >> 3);
	tx33Cmd[4] = minute;
	tx33Cmd[5] = hour;
	tx33Cmd[tx33Cmd.length - 2] = 0xA3;
	tx33Cmd[tx33Cmd.length - 1] = calculateOneByteCheckSum(tx33Cmd, 0,
		tx33Cmd.length - 2);
	return tx33Cmd;
    }

    /**
     * Acknowledgement check only: returns true or throws.
     */
    public static boolean parseRx33Cmd(final int[] rx33Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx33Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x33);
	verifyRxCmd(rxCmdList, verifyCmdList, false);
	return true;
    }

    /**
     * Rejects strings longer than 8 characters, reverses the string and splits its character codes
     * across two frames. The first four reversed characters go to bytes 2..5 of the 0x37 frame and
     * the next four to bytes 2..5 of the 0x38 frame, with zeros filling unused slots. "ABC123"
     * becomes '3', '2', '1', 'C' and then 'B', 'A', 0, 0. The list holds the 0x37 frame first.
     */
    public static List<int[]> createTx37CmdAndTx38Cmd(String serialNo) {
	if (serialNo.length() > 8) {
	    throw new RuntimeException(
		    PCLinkLibraryExceptionMessage.SERIAL_NUMBER_LENGTH_MUST_BE_LESS_THEN_8_CHARS);
	}
	serialNo = new StringBuilder(serialNo).reverse().toString();
	final int[] serialNoArray = new int[8];
	for (int i = 0; i < serialNo.length(); i++) {
	    serialNoArray[i] = serialNo.charAt(i);
	}
	final int[] tx37Cmd = new int[8];
	tx37Cmd[0] = 0x51;
	tx37Cmd[1] = 0x37;
	tx37Cmd[2] = serialNoArray[0];
	tx37Cmd[3] = serialNoArray[1];
	tx37Cmd[4] = serialNoArray[2];
	tx37Cmd[5] = serialNoArray[3];
	tx37Cmd[tx37Cmd.length - 2] = 0xA3;
	tx37Cmd[tx37Cmd.length - 1] = calculateOneByteCheckSum(tx37Cmd, 0,
		tx37Cmd.length - 2);
	final int[] tx38Cmd = new int[8];
	tx38Cmd[0] = 0x51;
	tx38Cmd[1] = 0x38;
	tx38Cmd[2] = serialNoArray[4];
	tx38Cmd[3] = serialNoArray[5];
	tx38Cmd[4] = serialNoArray[6];
	tx38Cmd[5] = serialNoArray[7];
	tx38Cmd[tx38Cmd.length - 2] = 0xA3;
	tx38Cmd[tx38Cmd.length - 1] = calculateOneByteCheckSum(tx38Cmd, 0,
		tx38Cmd.length - 2);
	final List<int[]> tx37CmdAndTx38Cmd = new ArrayList<int[]>();
	tx37CmdAndTx38Cmd.add(tx37Cmd);
	tx37CmdAndTx38Cmd.add(tx38Cmd);
	return tx37CmdAndTx38Cmd;
    }

    /**
     * The two replies are checked by position against 0x37 and then 0x38; returns true or throws.
     */
    public static boolean parseRx37CmdAndRx38Cmd(final int[] rx37Cmd,
	    final int[] rx38Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx37Cmd);
	rxCmdList.add(rx38Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x37);
	verifyCmdList.add(0x38);
	verifyRxCmd(rxCmdList, verifyCmdList, false);
	return true;
    }

    /**
     * Same shape as createTx21Cmd, with 0x04 in byte 4.
     */
    public static int[] createTx49Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x49;
	txCmd[4] = 0x04;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * The measure time is not read from the packet: it is the current time with seconds and
     * milliseconds cleared. Byte 4 is the SpO2 value and byte 5 is the pulse.
     */
    public static SpO2Record parseRx49Cmd(final int[] rx49Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx49Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x49);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);
	final Date measureTime = calendar.getTime();

	final int spO2 = rx49Cmd[4];
	final int pulse = rx49Cmd[5];
	LogUtil.debug(MeterCmdService.class, "SpO2 : " + spO2);
	LogUtil.debug(MeterCmdService.class, "Pulse : " + pulse);
	return new SpO2Record(rxCmdList, measureTime, spO2, pulse);
    }

    /**
     * The device index goes unmasked into byte 2, so values above 255 do not fit one byte.
     */
    public static int[] createTx50Cmd(final int deviceIndex) {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x50;
	txCmd[2] = deviceIndex;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Overload without an index: byte 2 stays 0 and byte 4 is 0x04.
     */
    public static int[] createTx50Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x50;
	txCmd[4] = 0x04;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    public static int[] createTx52Cmd(final User user) {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x52;
	txCmd[2] = user.getValue();
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Overload that leaves byte 2 at 0 instead of writing a user value.
     */
    public static int[] createTx52Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x52;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Acknowledgement check only: returns true or throws.
     */
    public static boolean parseRx52Cmd(final int[] rx52Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx52Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x52);
	verifyRxCmd(rxCmdList, verifyCmdList, false);
	return true;
    }

    /**
     * Parameterless 0x54 request; no parser for its reply is defined here.
     */
    public static int[] createTx54Cmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0x54;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * Shorter than the 7-element template. A fixed 0x02 goes in byte 2 and the index goes
     * little-endian into bytes 3 and 4. Appending the checksum gives 7 bytes.
     */
    public static int[] createTx71Cmd(final int dataIndex) {
	isOutOfIndex(dataIndex);
	final int dataLowIndex = convertDataLowIndex(dataIndex);
	final int dataHighIndex = convertDataHighIndex(dataIndex);
	final int[] txCmd = new int[] { 0x51, 0x71, 0x02, dataLowIndex,
		dataHighIndex, 0xA3 };
	return appendOneByteCheckSumToCmd(txCmd);
    }

    /**
     * The 0x71 reply keeps each date field in its own byte: year offset in 4, month in 5, day in
     * 6, hour in 7 and minute in 8. Its 16-bit values are big-endian: weight bytes 16 = 0x02 and
     * 17 = 0xBC give 700 × 0.1, about 70.0. Weight, BMI and body fat are in tenths; BMR is a whole
     * number.
     */
    public static WeightScaleRecord parseRx71CmdToWeightScaleRec(
	    final int[] rx71Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx71Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x71);
	verifyRxCmd(rxCmdList, verifyCmdList, false);

	final Date measureTime = convertRxCmdToDateObj(rx71Cmd);
	final int code = rx71Cmd[9];
	GenderType gender = GenderType.NotDefined;
	// Only 0 and 1 map to a gender; any other byte gives NotDefined.
	switch (rx71Cmd[10]) {
	case 0:
	    gender = GenderType.Female;
	    break;
	case 1:
	    gender = GenderType.Male;
	    break;
	default:
	    gender = GenderType.NotDefined;
	    break;
	}
	final int height = rx71Cmd[11];
	final double weight = 0.1 * ((rx71Cmd[16] << 8) + rx71Cmd[17]);
	final int age = rx71Cmd[14];
	final double bmi = 0.1 * ((rx71Cmd[20] << 8) + rx71Cmd[21]);
	final int bmr = (rx71Cmd[22] << 8) + rx71Cmd[23];
	final double bf = 0.1 * ((rx71Cmd[24] << 8) + rx71Cmd[25]);
	LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
	LogUtil.debug(MeterCmdService.class, "Code : " + code);
	LogUtil.debug(MeterCmdService.class, "Gender : " + gender.toString());
	LogUtil.debug(MeterCmdService.class, "Height : " + height);
	LogUtil.debug(MeterCmdService.class, "Weight : " + weight);
	LogUtil.debug(MeterCmdService.class, "Age : " + age);
	LogUtil.debug(MeterCmdService.class, "BMI : " + bmi);
	LogUtil.debug(MeterCmdService.class, "BMR : " + bmr);
	LogUtil.debug(MeterCmdService.class, "BF : " + bf);
	return new WeightScaleRecord(rxCmdList, measureTime, code, gender,
		height, weight, age, bmi, bmr, bf);
    }

    /**
     * The height in tenths of an inch is height × 0.39 × 10, rounded. A height of 170 gives 663
     * (0x297), sent big-endian as byte 6 = 0x02 and byte 7 = 0x97; byte 5 carries the height
     * itself. Code, gender and age are written unmasked, so each must already fit in a byte.
     */
    public static int[] createTx72Cmd(final int code, final GenderType gender,
	    final int height, final int age) {
	final int heightInch = (int) Math.round(height * 0.39 * 10.0);
	final int[] tx72Cmd = new int[11];
	tx72Cmd[0] = 0x51;
	tx72Cmd[1] = 0x72;
	tx72Cmd[2] = 0x07;
	tx72Cmd[3] = code;
	tx72Cmd[4] = gender.getValue();
	tx72Cmd[5] = height;
	// (x & 0xFF00) / 256 equals x >> 8 for values below 65536.
	tx72Cmd[6] = (heightInch & 0xFF00) / 256;
	tx72Cmd[7] = (heightInch & 0xFF);
	tx72Cmd[8] = age;
	tx72Cmd[9] = 0;
	tx72Cmd[10] = 0xA3;
	return appendOneByteCheckSumToCmd(tx72Cmd);
    }

    public static boolean parseRx72Cmd(final int[] rx72Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx72Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x72);
	verifyRxCmd(rxCmdList, verifyCmdList, false);
	return true;
    }

    /**
     * Builds a 22-element frame in place. The index goes little-endian in bytes 2 and 3, the type
     * in byte 6 and the user in byte 7. 0xA3 goes at index 20 and the checksum of bytes 0..20 at
     * index 21; bytes 4, 5 and 8..19 stay zero.
     */
    public static int[] createTx84Cmd(final int dataIndex,
	    final BloodGlucoseType type, final User user) {
	isOutOfIndex(dataIndex);
	final int dataLowIndex = convertDataLowIndex(dataIndex);
	final int dataHighIndex = convertDataHighIndex(dataIndex);
	final int[] tx84Cmd = new int[22];
	tx84Cmd[0] = 0x51;
	tx84Cmd[1] = 0x84;
	tx84Cmd[2] = dataLowIndex;
	tx84Cmd[3] = dataHighIndex;
	tx84Cmd[6] = type.getValue();
	tx84Cmd[7] = user.getValue();
	tx84Cmd[tx84Cmd.length - 2] = 0xA3;
	tx84Cmd[tx84Cmd.length - 1] = calculateOneByteCheckSum(tx84Cmd, 0,
		tx84Cmd.length - 2);
	return tx84Cmd;
    }

    /**
     * Called by createTx25Cmd, createTx26Cmd, createTx71Cmd and createTx84Cmd, so
     * convertDataHighIndex always gives a value that fits one byte. 65535 passes; 65536 and -1
     * throw.
     */
    private static void isOutOfIndex(final int dataIndex) {
	if (dataIndex > 0xFFFF || dataIndex < 0) {
	    throw new RuntimeException(
		    PCLinkLibraryExceptionMessage.DATAINDEX_BETWEEN_0_65535);
	}
    }

    /**
     * A single 0x84 reply holds what the 0x25 and 0x26 pair holds, further along. The packed date
     * is in bytes 4..7 and the flags in byte 7. Glucose is little-endian in bytes 8 and 9, ambient
     * in byte 10, and code number and type in byte 11. Both checksums are required.
     */
    public static BloodGlucoseRecord parseRx84CmdToBloodGlucoseRec(
	    final User user, final int[] rx84Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx84Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x84);
	verifyRxCmd(rxCmdList, verifyCmdList, true);

	final Date measureTime = convertRxCmdToDateObj(rx84Cmd);
	boolean isTxed = false;
	if (((rx84Cmd[7] >> 6) & 0x01) == 1) {
	    isTxed = true;
	}
	final int glucoseValue = (rx84Cmd[9] << 8) + rx84Cmd[8];
	final int ambientValue = rx84Cmd[10];
	final int codeNo = rx84Cmd[11] & 0x3F;
	BloodGlucoseType type = BloodGlucoseType.General;
	switch (rx84Cmd[11] >> 6) {
	case 0:
	    type = BloodGlucoseType.General;
	    break;
	case 1:
	    type = BloodGlucoseType.AC;
	    break;
	case 2:
	    type = BloodGlucoseType.PC;
	    break;
	case 3:
	    type = BloodGlucoseType.QC;
	    break;
	}
	LogUtil.debug(MeterCmdService.class,
		"User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : "
			+ user);
	LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
	LogUtil.debug(MeterCmdService.class,
		"The reading has been transmitted or not : " + isTxed);
	LogUtil.debug(MeterCmdService.class, "Glucose Value : " + glucoseValue);
	LogUtil.debug(MeterCmdService.class, "Ambient Value : " + ambientValue);
	LogUtil.debug(MeterCmdService.class, "Code No : " + codeNo);
	LogUtil.debug(MeterCmdService.class,
		"Type (0:Normal , 1:AC , 2:PC , 3:QC) : " + type.getValue());
	return new BloodGlucoseRecord(rxCmdList, measureTime, user, isTxed,
		glucoseValue, codeNo, type, ambientValue);
    }

    /**
     * Uses the pressure layout of the 0x25 and 0x26 parser, moved to bytes 6..11. Arrhythmia is
     * bit 6 of byte 6. Evening, transmitted and average are bits 5, 6 and 7 of byte 7. Systolic,
     * MAP, diastolic and pulse are bytes 8..11.
     */
    public static BloodPressureRecord parseRx84CmdToBloodPressureRec(
	    final User user, final int[] rx84Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx84Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x84);
	verifyRxCmd(rxCmdList, verifyCmdList, true);

	final Date measureTime = convertRxCmdToDateObj(rx84Cmd);
	boolean isArrhy = false;
	if (((rx84Cmd[6] >> 6) & 0x01) == 1) {
	    isArrhy = true;
	}
	boolean isEve = false;
	if (((rx84Cmd[7] >> 5) & 0x01) == 1) {
	    isEve = true;
	}
	boolean isTxed = false;
	if (((rx84Cmd[7] >> 6) & 0x01) == 1) {
	    isTxed = true;
	}
	boolean isAvg = false;
	if ((rx84Cmd[7] >> 7) == 1) {
	    isAvg = true;
	}
	final int systolicValue = rx84Cmd[8];
	final int mapValue = rx84Cmd[9];
	final int diastolicValue = rx84Cmd[10];
	final int pulseValue = rx84Cmd[11];
	LogUtil.debug(MeterCmdService.class,
		"User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : "
			+ user);
	LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
	LogUtil.debug(MeterCmdService.class,
		"Is Arrhythmia or not(true:Arrhythmia , false:Normal) : "
			+ isArrhy);
	LogUtil.debug(
		MeterCmdService.class,
		"Is evening time measurement(true:Evening time measurement, false:Day time measurement) : "
			+ isEve);
	LogUtil.debug(MeterCmdService.class,
		"The reading has been transmitted or not : " + isTxed);
	LogUtil.debug(
		MeterCmdService.class,
		"Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : "
			+ isAvg);
	LogUtil.debug(MeterCmdService.class, "Systolic Value : " + systolicValue);
	LogUtil.debug(MeterCmdService.class, "MAP Value : " + mapValue);
	LogUtil.debug(MeterCmdService.class, "Diastolic Value : "
		+ diastolicValue);
	LogUtil.debug(MeterCmdService.class, "Pulse Value : " + pulseValue);
	return new BloodPressureRecord(rxCmdList, measureTime, user,
		systolicValue, diastolicValue, mapValue, pulseValue, isArrhy,
		isTxed, isAvg, isEve);
    }

    /**
     * Temperature decoder for a single 0x84 reply. The object type comes from the top bits of byte
     * 6 and the transmitted flag from bit 6 of byte 7. Object and ambient temperatures are in
     * tenths, little-endian, in bytes 8..9 and 10..11.
     */
    public static TemperatureRecord parseRx84CmdToTemperatureRec(
	    final User user, final int[] rx84Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx84Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x84);
	verifyRxCmd(rxCmdList, verifyCmdList, true);

	final Date measureTime = convertRxCmdToDateObj(rx84Cmd);
	ObjectType objectType = ObjectType.Ear;
	// Values without a matching case keep the Ear default.
	switch (rx84Cmd[6] >> 6) {
	case 0:
	    objectType = ObjectType.Ear;
	    break;
	case 1:
	    objectType = ObjectType.ForeHead;
	    break;
	case 4:
	    objectType = ObjectType.Body;
	    break;
	}
	boolean isTxed = false;
	if (((rx84Cmd[7] >> 6) & 0x01) == 1) {
	    isTxed = true;
	}
	final double objectTemperatureValue = 0.1 * ((rx84Cmd[9] << 8) + rx84Cmd[8]);
	final double ambientTemperatureValue = 0.1 * ((rx84Cmd[11] << 8) + rx84Cmd[10]);
	LogUtil.debug(MeterCmdService.class,
		"User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : "
			+ user);
	LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
	LogUtil.debug(
		MeterCmdService.class,
		"ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : "
			+ objectType.getValue());
	LogUtil.debug(MeterCmdService.class,
		"The reading has been transmitted or not : " + isTxed);
	LogUtil.debug(MeterCmdService.class, "Object Temperature Value : "
		+ objectTemperatureValue);
	LogUtil.debug(MeterCmdService.class, "Ambient Temperature Value : "
		+ ambientTemperatureValue);
	return new TemperatureRecord(rxCmdList, measureTime, user, objectType,
		isTxed, objectTemperatureValue, ambientTemperatureValue);
    }

    /**
     * A 22-element request that is all zero apart from the code, 0xA3 and the checksum.
     */
    public static int[] createTx86Cmd() {
	final int[] tx86Cmd = new int[22];
	tx86Cmd[0] = 0x51;
	tx86Cmd[1] = 0x86;
	tx86Cmd[tx86Cmd.length - 2] = 0xA3;
	tx86Cmd[tx86Cmd.length - 1] = calculateOneByteCheckSum(tx86Cmd, 0,
		tx86Cmd.length - 2);
	return tx86Cmd;
    }

    /**
     * Walks bytes 19 down to 4, skips any byte equal to 0x20 (an ASCII space) and appends the rest
     * as unpadded hex. The character '1' (0x31) adds "31", and a byte 0x05 adds just "5". The
     * result is the hex of the character codes, not the characters themselves.
     */
    public static SerialNumberRecord parseRx86Cmd(final int[] rx86Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx86Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x86);
	verifyRxCmd(rxCmdList, verifyCmdList, true);

	final StringBuilder serialNumber = new StringBuilder();
	for (int i = 19; i >= 4; i--) {
	    if (rx86Cmd[i] != 0x20) {
		serialNumber.append(Integer.toHexString(rx86Cmd[i]));
	    }
	}
	LogUtil.debug(MeterCmdService.class,
		"Serial Number : " + serialNumber);
	return new SerialNumberRecord(rxCmdList, serialNumber.toString());
    }

    /**
     * Rejects strings longer than 16 characters, reverses the string and writes its character
     * codes into bytes 4..19, with zeros in unused slots. "AB" puts 'B' in byte 4 and 'A' in byte
     * 5. Bytes 2 and 3 stay zero, and 0xA3 and the checksum close the 22-byte frame.
     */
    public static int[] createTx87Cmd(String serialNo) {
	if (serialNo.length() > 16) {
	    throw new RuntimeException(
		    PCLinkLibraryExceptionMessage.SERIAL_NUMBER_LENGTH_MUST_BE_LESS_THEN_16_CHARS);
	}
	serialNo = new StringBuilder(serialNo).reverse().toString();
	final int[] serialNoArray = new int[16];
	for (int i = 0; i < serialNo.length(); i++) {
	    serialNoArray[i] = serialNo.charAt(i);
	}
	final int[] tx87Cmd = new int[22];
	tx87Cmd[0] = 0x51;
	tx87Cmd[1] = 0x87;
	for (int i = 0; i < serialNoArray.length; i++) {
	    tx87Cmd[i + 4] = serialNoArray[i];
	}
	tx87Cmd[tx87Cmd.length - 2] = 0xA3;
	tx87Cmd[tx87Cmd.length - 1] = calculateOneByteCheckSum(tx87Cmd, 0,
		tx87Cmd.length - 2);
	return tx87Cmd;
    }

    /**
     * Acknowledgement check with both checksums; returns true or throws.
     */
    public static boolean parseRx87Cmd(final int[] rx87Cmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rx87Cmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0x87);
	verifyRxCmd(rxCmdList, verifyCmdList, true);
	return true;
    }

    /**
     * Parameterless 0xBA request; parseRxBACmd only checks the reply.
     */
    public static int[] createTxBACmd() {
	final int[] txCmd = new int[7];
	txCmd[0] = 0x51;
	txCmd[1] = 0xBA;
	txCmd[6] = 0xA3;
	return appendOneByteCheckSumToCmd(txCmd);
    }

    public static boolean parseRxBACmd(final int[] rxBACmd) {
	final List<int[]> rxCmdList = new ArrayList<int[]>();
	rxCmdList.add(rxBACmd);
	final List<Integer> verifyCmdList = new ArrayList<Integer>();
	verifyCmdList.add(0xBA);
	verifyRxCmd(rxCmdList, verifyCmdList, false);
	return true;
    }

    /**
     * For each packet in turn, checks the one-byte checksum, then the two-byte checksum when
     * asked, then byte 1 against the expected code at the same position. The first failure throws,
     * so later packets go unchecked, and a packet that fails both checks reports the checksum
     * error. The exceptions carry no throws clause here, so they are unchecked. Both lists must be
     * the same length.
     */
    private static void verifyRxCmd(final List<int[]> rxCmdList,
	    final List<Integer> verifyCmdList,
	    final boolean needToDoLastTwoByteCheckSum) {
	for (int i = 0; i < rxCmdList.size(); i++) {
	    if (!(isDoLastByteCheckSumSuccess(rxCmdList.get(i)))) {
		throw new CheckSumErrException();
	    }
	    if (needToDoLastTwoByteCheckSum
		    && !(isDoTwoByteCheckSumSuccess(rxCmdList.get(i)))) {
		throw new CheckSumErrException();
	    }
	    // The Integer from the list is unboxed, so values are compared, not references.
	    if (rxCmdList.get(i)[1] != verifyCmdList.get(i)) {
		throw new MeterCmdWrongException(String.format(
			"%s content incorrect.",
			convertToHexString(rxCmdList.get(i))));
	    }
	}
    }

    /**
     * Chooses the layout from the command byte. For 0x23 and 0x25, the day and month bits are
     * packed in bytes 2 and 3 as createTx33Cmd writes them, the minute is in the low 6 bits of
     * byte 4 and the hour in the low 5 bits of byte 5. 0x84 is the same layout two bytes later,
     * 0x29 has only the date, and 0x71 uses one plain byte per field. Any other code leaves every
     * field at zero.
     */
    private static Date convertRxCmdToDateObj(final int[] rxCmd) {
	int day = 0;
	int month = 0;
	int year = 0;
	int minute = 0;
	int hour = 0;
	switch (rxCmd[1]) {
	case 0x23:
	case 0x25:
	    day = rxCmd[2] & 0x1F;
	    // Byte 2 = 0x45 and byte 3 = 0x2F give day 5, month 2 + 8 = 10 and year 23 + 2000.
	    month = (rxCmd[2] >> 5) + ((rxCmd[3] & 0x01) << 3);
	    year = (rxCmd[3] >> 1) + 2000;
	    minute = rxCmd[4] & 0x3F;
	    hour = (rxCmd[5] & 0x1F);
	    break;
	case 0x29:
	    day = rxCmd[2] & 0x1F;
	    month = (rxCmd[2] >> 5) + ((rxCmd[3] & 0x01) << 3);
	    year = (rxCmd[3] >> 1) + 2000;
	    break;
	case 0x71:
	    day = rxCmd[6];
	    month = rxCmd[5];
	    year = rxCmd[4] + 2000;
	    minute = rxCmd[8];
	    hour = rxCmd[7];
	    break;
	case 0x84:
	    day = rxCmd[4] & 0x1F;
	    month = (rxCmd[4] >> 5) + ((rxCmd[5] & 0x01) << 3);
	    year = (rxCmd[5] >> 1) + 2000;
	    minute = rxCmd[6] & 0x3F;
	    hour = (rxCmd[7] & 0x1F);
	    break;
	}
	// Seconds and milliseconds are cleared, so decoding the same packet twice gives equal Dates.
	// The default time zone applies.
	final Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.YEAR, year);
	calendar.set(Calendar.MONTH, month - 1);
	calendar.set(Calendar.DATE, day);
	calendar.set(Calendar.HOUR_OF_DAY, hour);
	calendar.set(Calendar.MINUTE, minute);
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);
	return calendar.getTime();
    }

    /**
     * Within the 0..65535 range that isOutOfIndex allows, both branches equal dataIndex & 0xFF:
     * 300 gives 0x2C.
     */
    private static int convertDataLowIndex(final int dataIndex) {
	int dataLowIndex = 0;
	if (dataIndex > 255) {
	    dataLowIndex = dataIndex & 0xFF;
	} else {
	    dataLowIndex = dataIndex;
	}
	return dataLowIndex;
    }

    /**
     * Returns the upper byte, which is 0 for indexes up to 255: 300 gives 1.
     */
    private static int convertDataHighIndex(final int dataIndex) {
	int dataHighIndex = 0;
	if (dataIndex > 255) {
	    dataHighIndex = dataIndex >> 8;
	}
	return dataHighIndex;
    }
}
