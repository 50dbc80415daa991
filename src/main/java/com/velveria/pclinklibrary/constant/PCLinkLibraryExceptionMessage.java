/*
 * Holds the fixed texts that the library's exceptions carry as messages, one constant per failure
 * case: timeouts, retries, checksum, meter mode, unsupported functions or models, Bluetooth search
 * and pairing, and argument limits.
 */
package com.velveria.pclinklibrary.constant;

public class PCLinkLibraryExceptionMessage {

    public static final String COMMUNICATION_TIMEOUT = "Communication timeout!!";
    public static final String EXCEED_RETRY_TIMES = "Exceeded retry times!!";
    public static final String VERIFY_CHECK_SUM_ERROR = "Verify check sum error!!";
    public static final String METER_IS_NOT_IN_PCL_MODE = "Meter is not in PCL Mode!!";
    public static final String METER_IS_NOT_SUPPORT_THE_FUNCTION = "Meter is not support the function";
    public static final String MOBILE_DEVICE_DOES_NOT_SUPPORT_BLUETOOTH = "Mobile device does not support Bluetooth.";
    public static final String SEARCH_REMOTE_BLUETOOTH_DEVICE_FAIL = "Search remote Bluetooth device fail.";
    public static final String PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL = "Pair remote Bluetooth device fail.";
    public static final String UN_PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL = "Un-pair remote Bluetooth device fail.";
    /**
     * The upper bound 65535 is the largest value an unsigned 16-bit number holds, 2^16 - 1.
     */
    public static final String DATAINDEX_BETWEEN_0_65535 = "Data index must between 0 and 65535.";
    /**
     * There are two serial-number limits here, 8 and 16 characters, each with its own message.
     */
    public static final String SERIAL_NUMBER_LENGTH_MUST_BE_LESS_THEN_8_CHARS = "Serial number length must be less the 8 chars.";
    public static final String SERIAL_NUMBER_LENGTH_MUST_BE_LESS_THEN_16_CHARS = "Serial number length must be less the 16 chars.";
    public static final String NOT_SUPPORT_METER_MODEL = "Not support specified meter model!!";
    
}
