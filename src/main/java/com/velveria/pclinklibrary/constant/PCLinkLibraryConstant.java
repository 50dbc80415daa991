/*
 * Gathers library-wide constants: a version string, a debug flag, a meter PIN, lowercase
 * meter-series name prefixes, HTC device delays, received command codes, message type ids and a
 * key name. All are static final values set from constant expressions, so Java copies them into
 * the classes that read them, and a changed value only takes effect in code that is recompiled.
 */
package com.velveria.pclinklibrary.constant;

public class PCLinkLibraryConstant {

    public static final String VERSION_CODE = "1.1.0"; 
    
    public static final boolean IS_DEBUG = true; 
    
    public static final String METER_PIN_CODE = "111111"; 
    
    public static final String FORA_SERIES_METER_NAME_PREFIX = "fora"; 
    
    public static final String VELVERIA_SERIES_METER_NAME_PREFIX = "velveria";
    
    public static final String DIAMOND_SERIES_METER_NAME_PREFIX = "diamond";
    
    /**
     * hTC 元件 delay 時間
     */
    public static final int hTC_DEVICE_DELAY_TIME = 3000;
    
    public static final int hTC_DEVICE_UNPAIR_AND_PAIRED_DELAY_TIME = 2000;
    
    public static final String hTC_BRAND_NAME = "HTC";
    
    /**
     * RX Command
     */
    public static final int CMD_21 = 0x21;
    /**
     * Each code equals the hex byte in its name, e.g. CMD_2B is 0x2B, which is 43 decimal; CMD_16
     * comes after CMD_2B, so the list is not in numeric order.
     */
    public static final int CMD_22 = 0x22;
    public static final int CMD_23 = 0x23;
    public static final int CMD_24 = 0x24;
    public static final int CMD_25 = 0x25;
    public static final int CMD_26 = 0x26;
    public static final int CMD_27 = 0x27;
    public static final int CMD_28 = 0x28;
    public static final int CMD_29 = 0x29;
    public static final int CMD_2B = 0x2B;
    public static final int CMD_16 = 0x16;
    public static final int CMD_33 = 0x33;
    public static final int CMD_37 = 0x37;
    public static final int CMD_38 = 0x38;
    public static final int CMD_49 = 0x49;
    public static final int CMD_52 = 0x52;
    
    public static final int CMD_71 = 0x71;
    public static final int CMD_72 = 0x72;
    
    public static final int CMD_84 = 0x84;
    public static final int CMD_86 = 0x86;
    public static final int CMD_87 = 0x87;
    
    public static final int CMD_BA = 0xBA;

    
    /**
     * Message types
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_TOAST = 5;

    /**
     * Key names
     */
    public static final String TOAST = "TOAST";
    
}
