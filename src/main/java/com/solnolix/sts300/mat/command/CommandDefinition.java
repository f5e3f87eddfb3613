/*
 * Two-character hex codes for the mat protocol, split by direction: M2P values are what DataParser
 * matches as the first byte and sub-type of each incoming record, and P2M values are what
 * CommandCreator concatenates into requests. Sub-codes repeat across groups, such as "01" under
 * both INFO and ACK, so a sub-code only has meaning after its group byte.
 */
package com.solnolix.sts300.mat.command;

public class CommandDefinition {
    //   --- MAT --- TO --- PHONE ---
    //     BABY STATUS
    public final static String CMD_M2P_BABY_STATUS = "01";
    //     SLEEP LOG
    public final static String CMD_M2P_SLEEP_LOG = "02";
    //     INFO
    public final static String CMD_M2P_INFO = "03";
    /**
     * An INFO reply with this type fires matInfoResponseInvalid on the internal listener in
     * DataParser.
     */
    public final static String CMD_M2P_INFO_INVALID = "00";
    public final static String CMD_M2P_INFO_MCU = "01";
    public final static String CMD_M2P_INFO_DATE_TIME = "02";
    public static final String CMD_M2P_INFO_MODEL = "03";
    //    ACK
    public final static String CMD_M2P_ACK = "04";
    public final static String CMD_M2P_ACK_RESET = "01";
    public final static String CMD_M2P_ACK_SLEEP_LOG = "02";
    public final static String CMD_M2P_ACK_SENSITIVITY = "03";

    //   --- PHONE --- TO --- MAT ---
    //    SLEEP LOG
    public final static String CMD_P2M_SLEEP_LOG = "50";
    public final static String CMD_P2M_SLEEP_LOG_OFF = "00";
    public final static String CMD_P2M_SLEEP_LOG_ON = "01";
    //    ACK
    public final static String CMD_P2M_ACK = "51";
    public final static String CMD_P2M_ACK_SLEEP_LOG = "01";
    public final static String CMD_P2M_ACK_STATUS = "02";
    public final static String CMD_P2M_ACK_VALID = "01";
    public final static String CMD_P2M_ACK_INVALID = "00";
    //    INFO
    public final static String CMD_P2M_INFO = "52";
    public final static String CMD_P2M_INFO_MCU = "01";
    public final static String CMD_P2M_INFO_DATE_TIME = "02";
    public static final String CMD_P2M_INFO_MODEL = "03";
    //    CONFIG
    public final static String CMD_P2M_CONFIG = "53";
    public final static String CMD_P2M_CONFIG_SYNC_TIME = "01";
    public final static String CMD_P2M_CONFIG_BT_NAME = "02";
    public final static String CMD_P2M_CONFIG_RESET = "03";
    public final static String CMD_P2M_CONFIG_SENSITIVITY = "04";

    //   --- COMMON ---
    public final static String CMD_END = "FF";
}
