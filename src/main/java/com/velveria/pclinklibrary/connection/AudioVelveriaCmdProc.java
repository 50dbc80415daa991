/*
 * Turns checksummed response frames from a measuring device into listener callbacks, using a small
 * state machine. Callers set the awaited request with setStatus, then feed each received frame to
 * parseData. parseData checks the frame, applies a few overrides that hold in any state, then lets
 * the current MeasureStatus decide what the frame means. Most matched replies move the state back
 * to Idle. parseDataStep is a progress counter that only rises within a cycle, so repeated frames
 * notify once. Results travel as Messages through ProcHandler, so listener methods run on the
 * thread whose Looper that handler was bound to when the object was constructed.
 */
package com.velveria.pclinklibrary.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioVelveriaCmdProc {

	/**
	 * Message ids passed from sendMsg to ProcHandler; each id used in parseData needs a matching
	 * case in handleMessage, or the event is dropped.
	 */
	private final int MESSAGE_ON_ERROR=  0;
	private final int MESSAGE_ON_STRIP_INSERT= 1;
	private final int MESSAGE_ON_STRIP_INSERT2= 2;
	private final int MESSAGE_ON_STRIP_TYPE= 3;
    private final int MESSAGE_ON_STRIP_PULL_OUT=4;
    private final int MESSAGE_ON_RESULT_AVAILABLE=5;
    private final int MESSAGE_ON_CODE_CARD=6;
    private final int MESSAGE_ON_BGM_WAKEUP=7;
    private final int MESSAGE_ON_READ_TEMPERATURE_VALUE=8;
    private final int MESSAGE_ON_READ_VALUE=9;
    private final int MESSAGE_ON_READ_VALUE_TIMEOUT=10;
    private final int MESSAGE_ON_BGM_MEASURING=11;
    private final int MESSAGE_ON_SLEEP=12;
    private final int MESSAGE_ON_CLEAR=13;
    private final int MESSAGE_ON_RESET=14;
    private final int MESSAGE_ON_PROJECT_CODE=15;
    private final int MESSAGE_ON_SERIAL_NUMBER1=16;
    private final int MESSAGE_ON_SERIAL_NUMBER2=17;
    private final int MESSAGE_ON_FW_VERSION=18;
    private final int MESSAGE_ON_STRIP_PULL_OUT2=19;
    private final int MESSAGE_ON_CODE_CARD_REMOVE=20;
    private final int MESSAGE_ON_BP_MEASURE_TIME=21;
    private final int MESSAGE_ON_BP_MEASURE_RESULT=22;
    
    /**
     * Bundle keys. handleMessage reads every key for every message, and a key that was not set
     * comes back as null, false or 0.
     */
    private final String MESSAGE_PARAM_LIST = "MESSAGE_PARAM_LIST";
    private final String MESSAGE_PARAM_BOOL1 = "MESSAGE_PARAM_BOOL1";
    private final String MESSAGE_PARAM_FLOAT1 = "MESSAGE_PARAM_FLOAT1";
    private final String MESSAGE_PARAM_INT1 = "MESSAGE_PARAM_INT1";
    private final String MESSAGE_PARAM_INT2 = "MESSAGE_PARAM_INT2";
    private final String MESSAGE_PARAM_STR1 = "MESSAGE_PARAM_STR1";
    private final String MESSAGE_PARAM_STR2 = "MESSAGE_PARAM_STR2";
    
	/**
	 * The reply the processor is waiting for; parseData's switch picks the branch by this value.
	 * The trailing numbers are the ordinals.
	 */
	enum MeasureStatus{
		INIT,						// 0
		None,						// 1
		WakeUp,						// 2
		Sleep,						// 3
		RequestTemperature,			// 4
		RequestCode,				// 5
		BgmMeasure,					// 6
		ReadMeasureValue,			// 7
		ClearStatus,				// 8
		QueryError,					// 9
		PullOutStrip,				// 10
		BgmRest,					// 11
		GetProjectCode,				// 12
		GetSerialNumber1,			// 13
		GetSerialNumber2,			// 14
		Idle,						// 15
		FWVersion,					// 16
		StripType,					// 17
		CodeCard,					// 18
		BpMeasureTime,     			// 19
		BpMeasureResult,     		// 20
	}
	
	private parseDataListener mParseDataListener;
	private MeasureStatus status;
	private ProcHandler procHandler;
	private boolean isAudioModule;
	/**
	 * Progress through the current cycle: 1 to 13 mark fixed milestones, 14 and above count
	 * distinct reading frames, and 99 marks a reported error or pull-out.
	 */
	private int parseDataStep;
	private String serialNo;
	/**
	 * Maps each reading frame's text (commandBuf.toString()) to how often it has repeated, so
	 * identical frames can be counted.
	 */
	private Map<String, Integer> lastMeasureValueMap;
	/**
	 * The parseDataStep value at which the last reading sequence finished; values above 13 unlock
	 * the code-card, strip-type and pull-out steps that follow a reading.
	 */
	private int lastCmd26Idx;
	
	/**
	 * Starts out expecting a firmware-version reply at step 0.
	 */
	public AudioVelveriaCmdProc(parseDataListener listener) {
		mParseDataListener = listener;
		status = MeasureStatus.FWVersion;
		procHandler = new ProcHandler();
		parseDataStep = 0;
		lastMeasureValueMap = new HashMap<String, Integer>();
	}
	
	/**
	 * Resets state, step and repeat counts, but keeps lastCmd26Idx and serialNo.
	 */
	public void reInit() {
		status = MeasureStatus.FWVersion;
		parseDataStep = 0;
		lastMeasureValueMap = new HashMap<String, Integer>();
	}
	
	public void setStatus(MeasureStatus newStatus) {
		status = newStatus;
	}
	
	public MeasureStatus getStatus() {
		return status;
	}

	/**
	 * Smallest repeat count in the map, or 0 when empty. Example: {A:2, B:0} gives 0, so the
	 * sequence is finished only once every distinct frame has repeated at least 3 times.
	 */
	private int getMinMapCnt() {
		if(lastMeasureValueMap.isEmpty())
			return 0;
		
		int cnt = 99;
		for(int value : lastMeasureValueMap.values()) {
			if(value < cnt)
				cnt = value;
		}
		return cnt;
	}
	
	public void parseData(List<Byte> commandBuf) { 		
		// A frame needs at least 8 bytes, 0xA5 as its second-to-last byte and a valid checksum;
		// any other frame drops the awaited request by going Idle.
		if(commandBuf.size() < 8 || byteToInt(commandBuf.get(commandBuf.size()-2))!= 0xA5 || !AudioProcess.confirmCheckSum(commandBuf)) {
			status = MeasureStatus.Idle;
			return;
    	}

    	// Byte layout: index 1 command, 2 and 3 value low and high, 4 sub command, 5 unit or extra
    	// byte.
    	int cmd = byteToInt(commandBuf.get(1));		// main command
	    int data1 = byteToInt(commandBuf.get(2));	// value = data2 data1
	    int data2 = byteToInt(commandBuf.get(3));	

	    int subCmd = byteToInt(commandBuf.get(4));	// sub command
	    int data3 = byteToInt(commandBuf.get(5));	// unit = data3 %0xfc
	    
	    // An error report (0x2E) takes over from any state except PullOutStrip, so the QueryError
	    // branch below delivers its code; step 99 stops a second report from doing this again.
	    if(cmd == 0x2E && status != MeasureStatus.PullOutStrip && parseDataStep < 99) {
	    	parseDataStep = 99;
	    	status = MeasureStatus.QueryError;
	    }
	    
	    // During a measurement, a status frame with bits 0x20 and 0x40 both clear counts as a
	    // pulled strip: 0x04 & 0x60 is 0 and gives error 40, while 0x41 & 0x60 is 0x40 and passes
	    // on.
	    if(cmd == 0x21 & (subCmd & 0x60) == 0 & status == MeasureStatus.BgmMeasure) {
	    	status = MeasureStatus.PullOutStrip;
			sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, commandBuf);
			return;
	    }
	    // This frame never reaches the state switch. It only acts after a finished reading
	    // sequence, and it moves the step to lastCmd26Idx+1 so it reports once.
	    if(cmd == 0x42 & data1 == 0x2C) {
	    	if(lastCmd26Idx > 13 && parseDataStep < lastCmd26Idx+1) {
	    		parseDataStep = lastCmd26Idx+1;
	    		status = MeasureStatus.PullOutStrip;
	    		sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, commandBuf);
	    	}
	    	return;
	    }
	    // Strip inserted while Idle, with byMisc false; step 99 also allows it, so a new cycle can
	    // start after an error.
	    if(cmd == 0x42 & data1 == 0x0 & status == MeasureStatus.Idle) {
	    	if(parseDataStep == 99 || parseDataStep < 8) {
	    		parseDataStep = 8;
		    	sendMsg(MESSAGE_ON_STRIP_INSERT2, MESSAGE_PARAM_LIST, commandBuf);
	    	}
	    	return;
	    }
	    
	    switch(status) {
		    case INIT:
		    case Idle:
		    {
		    	// Unsolicited status in Idle. Each case raises the step to a fixed value only when
		    	// it is lower, which turns repeated frames into one notification.
		    	if (cmd == 0x21) { // Bgm status or Bgm measure
		    		switch(subCmd) {
		    			case 0x00:	// wake up
		    			case 0x01:	// request temperature
		    			case 0x03:	// show sleep
		    				// Notifies only before step 5, or when the step still equals
		    				// lastCmd26Idx after a finished reading. Example: step 3 sets 5 and
		    				// notifies; step 20 with lastCmd26Idx 20 also drops back to 5 and
		    				// notifies.
		    				if(parseDataStep >= 5 && (lastCmd26Idx <= 13 || parseDataStep != lastCmd26Idx))
		    					break;
		    				parseDataStep = 5;
		    				sendMsg(MESSAGE_ON_STRIP_PULL_OUT, MESSAGE_PARAM_BOOL1, true, MESSAGE_PARAM_LIST, commandBuf);
		    				break;
		    			case 0x04:	// pull out
		    			case 0x44:	// pull out
		    				// Reports pull-out as error 40 once and parks the step at 99.
		    				if(parseDataStep < 99) {
			    				parseDataStep = 99;
				    			sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, commandBuf);
		    				}
		    				break;
		    			case 0x41:	// bgm measuring
		    				if(parseDataStep < 9) {
			    				parseDataStep = 9;
			    				sendMsg(MESSAGE_ON_STRIP_INSERT, MESSAGE_PARAM_LIST, commandBuf);
		    				}
		    				break;
		    			case 0x42:	// measure result available
		    				if(parseDataStep < 13) {
			    				parseDataStep = 13;
				    			sendMsg(MESSAGE_ON_RESULT_AVAILABLE, MESSAGE_PARAM_LIST, commandBuf);
		    				}
		    				break;
		    			case 0x81:	// strip type
		    				// Valid only after a finished reading sequence, and puts the step two
		    				// past it.
		    				if(lastCmd26Idx > 13 && parseDataStep < lastCmd26Idx+2) {
		    					parseDataStep = lastCmd26Idx+2;
		    					sendMsg(MESSAGE_ON_CODE_CARD, MESSAGE_PARAM_LIST, commandBuf);
		    				}
		    				break;
		    		}
		    	}
		    	else if(cmd == 0x2C) {	// request pull out the strip
		    		// Unlike the StripType state, this path notifies for any sub command value.
		    		if(parseDataStep < 6) {
		    			parseDataStep = 6;
		    			sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, commandBuf);
		    		}
		    	}
		    	break;
		    }
	    	case WakeUp:
	    	{
	    		// Any of these sub commands proves the device is awake.
	    		if (cmd == 0x21) {		// BGM
	    			switch(subCmd) {
		    			case 0x00:	// wake up
		    			case 0x01:	// request temperature
		    			case 0x03:	// show sleep
		    			case 0x41:	// bgm measuring
		    				status = MeasureStatus.Idle;
		    				sendMsg(MESSAGE_ON_BGM_WAKEUP, MESSAGE_PARAM_LIST, commandBuf);
		    				break;
	    			}
	    		}
	    		break;
	    	}
	    	case Sleep:
	    	{
	    		if (cmd == 0x50) {		// sleep
		    		status = MeasureStatus.Idle;
		    		sendMsg(MESSAGE_ON_SLEEP, MESSAGE_PARAM_LIST, commandBuf);
	    		}
	    		break;
	    	}
	    	case RequestTemperature: {
    		    // Temperature Value = (data2*256 + data1) / 10 degree Celsius 
    		    if(cmd == 0x44 && parseDataStep < 10) {
    		    	parseDataStep = 10;
    		    	status = MeasureStatus.Idle;
    		    	// Example: data2 0x01 and data1 0x2C give 300, so 30.0; the int passed along
    		    	// is built the same way from bytes 5 and 4.
    		    	float temp = ((data2 << 8) | data1)/10.0F;
    		    	int ad = (data3 << 8) | subCmd;
    		    	sendMsg(MESSAGE_ON_READ_TEMPERATURE_VALUE, MESSAGE_PARAM_FLOAT1, temp, MESSAGE_PARAM_INT2, ad, MESSAGE_PARAM_LIST, commandBuf);
    		    }
	    		break;
	    	}
	    	case BgmMeasure:
	    	{
	    		// 0x1A sets step 12 and goes Idle; 0x00 sets step 11 but stays in BgmMeasure to
	    		// wait for 0x1A.
	    		if(cmd == 0x42 && (data1 == 0x1A || data1 == 0x00)) {
		    		if(data1 == 0x1A && parseDataStep < 12) {
		    			parseDataStep = 12;
		    			status = MeasureStatus.Idle;
		    			sendMsg(MESSAGE_ON_BGM_MEASURING, MESSAGE_PARAM_LIST, commandBuf);
		    		}
		    		else if(parseDataStep < 11) {
			    		parseDataStep = 11;
			    		sendMsg(MESSAGE_ON_BGM_MEASURING, MESSAGE_PARAM_LIST, commandBuf);
		    		}
	    		}
	    		break;
	    	}
	    	case ReadMeasureValue:
	    	{
	    		// The device repeats reading frames, so they are counted per frame text to find
	    		// the end of the sequence.
	    		if(cmd == 0x26) {
	    			int cnt = getMinMapCnt();
	    			// Finishing clears the map and sends the timeout callback without a value for
	    			// this frame.
	    			if(cnt >= 3) {
	    				// measure finish
	    				lastCmd26Idx = parseDataStep; // remember last parseDataStep and ignore the latter ones
	    				lastMeasureValueMap.clear();
	    				status = MeasureStatus.Idle;
	    				sendMsg(MESSAGE_ON_READ_VALUE_TIMEOUT);
	    				break;
	    			}
	    			
	    			// First frame of a sequence: the map is restarted and this frame is stored
	    			// with count 0 whether or not the clear ran.
	    			if(parseDataStep < 14) {
	    				parseDataStep = 14;
	    				if(lastMeasureValueMap.size() > 0)
	    					lastMeasureValueMap.clear();
						lastMeasureValueMap.put(commandBuf.toString(), 0);
	    			}
	    			else {	    				
		    			// A repeat is set to the map minimum plus one, not its own count plus one;
		    			// example: {A:0, B:0} and A again gives A=1. Reaching 3 sends no value.
		    			if(lastMeasureValueMap.containsKey(commandBuf.toString())) {
		    				cnt = getMinMapCnt();
		    				lastMeasureValueMap.put(commandBuf.toString(), cnt+1);
		    				if(cnt+1 >= 3) {
		    					break;
		    				}
		    			}
		    			else {
		    				// A new frame text adds a count-0 entry and advances the step, so the
		    				// step counts distinct frames above 14.
		    				lastMeasureValueMap.put(commandBuf.toString(), 0);
		    				parseDataStep++;
		    			}
	    			}
	    			int value = (data2<<8) |data1;
	    			// Unit code is the top six bits of byte 5, mapped to 0 to 14 with 10 for
	    			// unknown. Example: 0x1C gives 7, which is reported as 1; 0x30 gives 2, 0x39
	    			// gives 14, and 0x08 gives 11.
	    			int type = (data3 & 0xFC)>>2;
	    			switch(type) {
	    				case 0x00: // 00 mg/dl
	    					type = 0;
	    					break;
	    				case 0x07: // 07 mmol/L
	    					type = 1;
	    					break;
	    				case 0x08: // 08 mg/L
	    				case 0x09: // 09 %
	    					type += 3;
	    					break;
	    				case 0x30: // 0x30 A.U.
	    				case 0x31: // 0x31 kU/L
	    				case 0x32: // 0x32 IU/mL
	    				case 0x33: // 0x33 mU/mL
	    				case 0x34: // 0x34 U/L
	    				case 0x35: // 0x35 mIU/mL
	    				case 0x36: // 0x36 IU/L
	    				case 0x37: // 0x37 NIH
	    					type -= 46;
	    					break;
	    				case 0x38: // 0x38 cB*
	    				case 0x39: // 0x39 mmHg
	    					type -= 43;
	    					break;
	    				default: // 0xFF error
	    					type = 0x0A;
	    					break;
	    			}
	    			status = MeasureStatus.Idle;
	    			sendMsg(MESSAGE_ON_READ_VALUE, MESSAGE_PARAM_INT1, value, MESSAGE_PARAM_INT2, type, MESSAGE_PARAM_LIST, commandBuf);
	    		}
	    		else if(cmd == 0x42) {	// stop or show
	    			// Stop or show ends reading, so the step and repeat counts restart.
	    			parseDataStep = 0;
	    			status = MeasureStatus.Idle;
	    			lastMeasureValueMap.clear();
	    		}
	    		
	    		break;
	    	}
	    	case ClearStatus:
	    	{
	    			// Clear Status before measurement
	    		if (cmd == 0x31) {
	    			status = MeasureStatus.Idle;
	    			sendMsg(MESSAGE_ON_CLEAR, MESSAGE_PARAM_LIST, commandBuf);
	    		}
	    		break;
	    	}
	    	case QueryError:
	    	{
	    		// data1 carries the device's error code straight to OnError.
	    		if(cmd == 0x2E) {
    				status = MeasureStatus.Idle;
    		    	sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, data1, MESSAGE_PARAM_LIST, commandBuf);
	    		}
    			
	    		break;
	    	}
	    	case PullOutStrip:
	    	{
				// If an error was already reported (step 99), the frame only resets to Idle;
				// otherwise it notifies and stays in PullOutStrip.
				if(cmd == 0x21 && (subCmd == 0x04 || subCmd == 0x01)) {
					if(parseDataStep == 99) {
						parseDataStep = 0;
						status = MeasureStatus.Idle;
						break;
					}
			    	sendMsg(MESSAGE_ON_STRIP_PULL_OUT2, MESSAGE_PARAM_LIST, commandBuf);
			    	// Going back to step 0 after the post-reading strip-type step lets the next
			    	// cycle start.
			    	if(lastCmd26Idx > 13 && parseDataStep == lastCmd26Idx+2)
			    		parseDataStep = 0;
	    		}
	    		else if(cmd == 0x42) {	// stop or show
	    			parseDataStep = 0;
	    			status = MeasureStatus.Idle;
	    		}
	    		break;
	    	}
	    	case BgmRest:
	    	{
	    		if (cmd == 0xB0) {		// bgm rest measure
	    			status = MeasureStatus.Idle;
	    			sendMsg(MESSAGE_ON_RESET, MESSAGE_PARAM_LIST, commandBuf);
	    		}
	    		break;
	    	}
	    	case GetProjectCode:
	    	{
				// Read Project Code
		    	// 2nd & 3rd byte: MajorVersion + MinorVersion + ProjectCode
		    	// 4th  byte: SubModel
		    	// 5th  byte: UserNum
		    	if(cmd == 0x24 && parseDataStep < 4) {
		    		parseDataStep = 4;
		    		status = MeasureStatus.Idle;
		    		String projNo = String.format("%02x%02x", data2, data1);
		    		String subModel = String.format("%d", subCmd);
		    		sendMsg(MESSAGE_ON_PROJECT_CODE, MESSAGE_PARAM_STR1, projNo, MESSAGE_PARAM_STR2, subModel, MESSAGE_PARAM_INT1, data3, MESSAGE_PARAM_LIST, commandBuf);
		    	}
	    		break;
	    	}
	    	case GetSerialNumber1:
	    	{
		    	if(cmd == 0x27 && parseDataStep < 2) {
		    		parseDataStep = 2;
					status = MeasureStatus.Idle;
					// Bytes 5, 4, 3 and 2 as two hex digits each. Example: 0x12, 0x34, 0x56, 0x78
					// gives "12345678".
					serialNo = String.format("%02x%02x%02x%02x", data3, subCmd, data2, data1);
					sendMsg(MESSAGE_ON_SERIAL_NUMBER1, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST, commandBuf);
		    	}
	    		break;
	    	}
	    	case GetSerialNumber2:
	    	{
		    	if(cmd == 0x28 && parseDataStep < 3) {
		    		parseDataStep = 3;
		    		status = MeasureStatus.Idle;
		    		// Appends to the half stored by GetSerialNumber1, so that reply must come
		    		// first to get the full 16 hex digits.
		    		serialNo += String.format("%02x%02x%02x%02x", data3, subCmd, data2, data1);
		    		sendMsg(MESSAGE_ON_SERIAL_NUMBER2, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST, commandBuf);
		    	}
	    		break;
	    	}
	    	case FWVersion:
	    	{
				// Read FW version
	    		if(cmd == 0x29) {
		    		if(parseDataStep < 1) {
		    			parseDataStep = 1;
		    			sendMsg(MESSAGE_ON_FW_VERSION, MESSAGE_PARAM_LIST, commandBuf);
		    		}
	    		}
	    		else if(cmd == 0x42) {	// stop or show
	    			parseDataStep = 0;
	    			status = MeasureStatus.Idle;
	    		}
	    		else if(cmd == 0x24 && data1 == 0x26 && data2 == 0x30) { // project code received
    				status = MeasureStatus.Idle;
		    		String projNo = String.format("%02x%02x", data2, data1);
		    		String subModel = String.format("%d", subCmd);
		    		sendMsg(MESSAGE_ON_PROJECT_CODE, MESSAGE_PARAM_STR1, projNo, MESSAGE_PARAM_STR2, subModel, MESSAGE_PARAM_INT1, data3, MESSAGE_PARAM_LIST, commandBuf);
	    		}
	    		break;
	    	}
	    	case StripType:
	    	{
	    		if(cmd == 0x2C) {
    				if(parseDataStep < 7) {
    					// The first strip-type report needs a nonzero sub command; a zero one is
    					// ignored without raising the step.
    					if(subCmd > 0) {
    						parseDataStep = 7;
    	    				sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, commandBuf);
    	    			}
    				}
    				else if(lastCmd26Idx > 13 && parseDataStep == lastCmd26Idx+2) {
    					parseDataStep = lastCmd26Idx + 3;
    	    			sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, commandBuf);
    				}
    				
	    		}
	    		break;
	    	}
	    	case CodeCard:
	    	{
	    		// Needs the step below lastCmd26Idx+4, so it comes after the post-reading
	    		// strip-type steps and fires once.
	    		if(cmd == 0x21 && subCmd == 0x01 && lastCmd26Idx > 13 && parseDataStep < lastCmd26Idx+4) {
	    			parseDataStep = lastCmd26Idx+4;
	    			sendMsg(MESSAGE_ON_CODE_CARD_REMOVE, MESSAGE_PARAM_LIST, commandBuf);
	    		}
	    		break;
	    	}
	    	case BpMeasureTime:
	    	{
	    		if(cmd == 0x25) {
	    			status = MeasureStatus.Idle;
		    		sendMsg(MESSAGE_ON_BP_MEASURE_TIME, MESSAGE_PARAM_LIST, commandBuf);
	    		}
	    		break;
	    	}
	    	case BpMeasureResult:
	    	{
	    		if(cmd == 0x26) {
	    			status = MeasureStatus.Idle;
		    		sendMsg(MESSAGE_ON_BP_MEASURE_RESULT, MESSAGE_PARAM_LIST, commandBuf);
		    	}
	    		break;
	    	}
		    default:
		    	break;
    	}
	}
	
    /**
     * Undoes Java's signed bytes: (byte)0xA5 is -91 and gives 165.
     */
    public static int byteToInt(byte b) {
    	return b & 0xFF;
    }
    
	/**
	 * Each overload packs its values under the given keys and queues the message; the cast throws
	 * ClassCastException if the list given is not Serializable.
	 */
	private void sendMsg(int msgId, String param_key, List<Byte> param) {
		Message msg = procHandler.obtainMessage(msgId);
		Bundle bundle = new Bundle();
		bundle.putSerializable(param_key, (Serializable)param);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	private void sendMsg(int msgId, String param_key, boolean param, String param_key_list, List<Byte> param2) {
		Message msg = procHandler.obtainMessage(msgId);
		Bundle bundle = new Bundle();
		bundle.putBoolean(param_key, param);
		bundle.putSerializable(param_key_list, (Serializable)param2);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	private void sendMsg(int msgId, String param_key, int param, String param_key_list, List<Byte> param2) {
		Message msg = procHandler.obtainMessage(msgId);
		Bundle bundle = new Bundle();
		bundle.putInt(param_key, param);
		bundle.putSerializable(param_key_list, (Serializable)param2);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	private void sendMsg(int msgId, String param_key, float param, String param_key2, int param2, String param_key_list, List<Byte> param3) {
		Message msg = procHandler.obtainMessage(msgId);
		Bundle bundle = new Bundle();
		bundle.putFloat(param_key, param);
		bundle.putInt(param_key2, param2);
		bundle.putSerializable(param_key_list, (Serializable)param3);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	/**
	 * No Bundle is attached; getData in the handler then gives an empty one, so every value read
	 * there takes its default.
	 */
	private void sendMsg(int msgId) {
		Message msg = procHandler.obtainMessage(msgId);
		procHandler.sendMessage(msg);
	}
	
	private void sendMsg(int msgId, String param_key, int param, String param_key2, int param2, String param_key_list, List<Byte> param3) {
		Message msg = procHandler.obtainMessage(msgId);
		Bundle bundle = new Bundle();
		bundle.putInt(param_key, param);
		bundle.putInt(param_key2, param2);
		bundle.putSerializable(param_key_list, (Serializable)param3);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	private void sendMsg(int msgId, String param_key, String param, String param_key_list, List<Byte> param2) {
		Message msg = procHandler.obtainMessage(msgId);
		Bundle bundle = new Bundle();
		bundle.putString(param_key, param);
		bundle.putSerializable(param_key_list, (Serializable)param2);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	private void sendMsg(int msgId, String param_key, String param1, String param_key2, String param2, String param_key3, int param3, String param_key_list, List<Byte> param4) {
		Message msg = procHandler.obtainMessage(msgId);
		Bundle bundle = new Bundle();
		bundle.putString(param_key, param1);
		bundle.putString(param_key2, param2);
		bundle.putInt(param_key3, param3);
		bundle.putSerializable(param_key_list, (Serializable)param4);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	/**
	 * Callbacks that ProcHandler invokes; the byte list is the frame that caused the event.
	 */
	public interface parseDataListener{
		void OnError(List<Byte> commandBuf, int errCode);
		void OnStripInsert(List<Byte> commandBuf, boolean byMisc);
		void OnStripType(List<Byte> commandBuf);
		void OnStripPullOut(List<Byte> commandBuf, boolean isFail);
		void OnResultAvailable(List<Byte> commandBuf);
		void OnCodeCard(List<Byte> commandBuf);
		void OnBgmWakeUp(List<Byte> commandBuf);
		void OnReadTemperatureValue(List<Byte> commandBuf, float temp, int value);
		void OnReadValue(List<Byte> commandBuf, int value, int unit);
		void OnReadValueTimeout();
		void OnBgmMeasuring(List<Byte> commandBuf);
		void OnSleep(List<Byte> commandBuf);
		void OnClear(List<Byte> commandBuf);
		void OnReset(List<Byte> commandBuf);
		void OnProjectCode(List<Byte> commandBuf, String projNo, String subModel, int userNum);
		void OnSerialNumber1(List<Byte> commandBuf, String serialNo);
		void OnSerialNumber2(List<Byte> commandBuf, String serialNo);
		void OnFWVersion(List<Byte> commandBuf);
		void OnStripPullOut(List<Byte> commandBuf);
		void OnCodeCardRemove(List<Byte> commandBuf);
		void OnBpMeasureTime(List<Byte> commandBuf);
		void OnBpMeasureResult(List<Byte> commandBuf);
	}
	
	/**
	 * Runs on the Looper it was bound to at construction and turns each message id into one
	 * listener call.
	 */
	private class ProcHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every key is read for every message; the switch below uses only those its sender
            // set.
            List<Byte> commandBuf = (List<Byte>)msg.getData().getSerializable(MESSAGE_PARAM_LIST); 
            boolean bool = msg.getData().getBoolean(MESSAGE_PARAM_BOOL1);
            float _float = msg.getData().getFloat(MESSAGE_PARAM_FLOAT1);
            int _int1 = msg.getData().getInt(MESSAGE_PARAM_INT1);
            int _int2 = msg.getData().getInt(MESSAGE_PARAM_INT2);
            String _str1 = msg.getData().getString(MESSAGE_PARAM_STR1);
            String _str2 = msg.getData().getString(MESSAGE_PARAM_STR2);
            
            switch (msg.what) {
            	case MESSAGE_ON_ERROR:
    				mParseDataListener.OnError(commandBuf, _int1);
            		break;
            	case MESSAGE_ON_STRIP_INSERT:
    				// byMisc is true for the measuring status path (0x41) and false for the 0x42
    				// insert path.
    				mParseDataListener.OnStripInsert(commandBuf, true);
    				break;
            	case MESSAGE_ON_STRIP_INSERT2:
    				mParseDataListener.OnStripInsert(commandBuf, false);
    				break;
            	case MESSAGE_ON_STRIP_TYPE:
    				mParseDataListener.OnStripType(commandBuf);
    				break;
            	case MESSAGE_ON_STRIP_PULL_OUT:
    				// parseData's only sender for this id passes true.
    				mParseDataListener.OnStripPullOut(commandBuf, bool);
    				break;
            	case MESSAGE_ON_RESULT_AVAILABLE:
    				mParseDataListener.OnResultAvailable(commandBuf);
    				break;
            	case MESSAGE_ON_CODE_CARD:
    				mParseDataListener.OnCodeCard(commandBuf);
    				break;
            	case MESSAGE_ON_BGM_WAKEUP:
            		mParseDataListener.OnBgmWakeUp(commandBuf);
    				break;
            	case MESSAGE_ON_READ_TEMPERATURE_VALUE:
    				mParseDataListener.OnReadTemperatureValue(commandBuf, _float, _int2);
    				break;
            	case MESSAGE_ON_READ_VALUE:
    				mParseDataListener.OnReadValue(commandBuf, _int1, _int2);
    				break;
            	case MESSAGE_ON_READ_VALUE_TIMEOUT:
    				mParseDataListener.OnReadValueTimeout();
    				break;
            	case MESSAGE_ON_BGM_MEASURING:
    				mParseDataListener.OnBgmMeasuring(commandBuf);
    				break;
            	case MESSAGE_ON_SLEEP:
    				mParseDataListener.OnSleep(commandBuf);
    				break;
            	case MESSAGE_ON_CLEAR:
    				mParseDataListener.OnClear(commandBuf);
    				break;
            	case MESSAGE_ON_RESET:
    				mParseDataListener.OnReset(commandBuf);
    				break;
            	case MESSAGE_ON_PROJECT_CODE:
    				mParseDataListener.OnProjectCode(commandBuf, _str1, _str2, _int1);
    				break;
            	case MESSAGE_ON_SERIAL_NUMBER1:
    				mParseDataListener.OnSerialNumber1(commandBuf, _str1);
    				break;
            	case MESSAGE_ON_SERIAL_NUMBER2:
    				mParseDataListener.OnSerialNumber2(commandBuf, _str1);
    				break;
            	case MESSAGE_ON_FW_VERSION:
    				mParseDataListener.OnFWVersion(commandBuf);
    				break;
            	case MESSAGE_ON_STRIP_PULL_OUT2:
    				mParseDataListener.OnStripPullOut(commandBuf);
    				break;
            	case MESSAGE_ON_CODE_CARD_REMOVE:
    				mParseDataListener.OnCodeCardRemove(commandBuf);
    				break;
            	case MESSAGE_ON_BP_MEASURE_TIME:
            		mParseDataListener.OnBpMeasureTime(commandBuf);
            		break;
            	case MESSAGE_ON_BP_MEASURE_RESULT:
            		mParseDataListener.OnBpMeasureResult(commandBuf);
            		break;
            }
        }
    }
}
