/*
 * Builds the hex-text commands the phone sends to the mat by concatenating CommandDefinition
 * codes: a group byte, a sub-type byte, an optional length-prefixed payload and the end marker
 * "FF". Every method is static and keeps no state, and two characters stand for one byte
 * throughout.
 */
package com.solnolix.sts300.mat.command;

import android.util.Log;

import com.solnolix.sts300.util.ParseUtil;

import java.util.Date;

import static com.solnolix.sts300.mat.command.CommandDefinition.*;

public class CommandCreator {
    public static final String TAG = "CommandCreator";

    /**
     * Produces "5001FF" to turn sleep logging on and "5000FF" to turn it off.
     */
    public static String createRequestEnableSleepLog(boolean enable) {
        if (enable) {
            return CMD_P2M_SLEEP_LOG + CMD_P2M_SLEEP_LOG_ON + CMD_END;
        } else {
            return CMD_P2M_SLEEP_LOG + CMD_P2M_SLEEP_LOG_OFF + CMD_END;
        }
    }

    /**
     * Sleep-log ack is "510101FF" when received and "510100FF" when not; createRequestStatusAck
     * differs only in the sub-type, giving "510201FF" or "510200FF".
     */
    public static String createRequestSleepLogAck(boolean receivedSucceed) {
        if (receivedSucceed) {
            return CMD_P2M_ACK + CMD_P2M_ACK_SLEEP_LOG + CMD_P2M_ACK_VALID + CMD_END;
        } else {
            return CMD_P2M_ACK + CMD_P2M_ACK_SLEEP_LOG + CMD_P2M_ACK_INVALID + CMD_END;
        }
    }

    public static String createRequestStatusAck(boolean receivedSucceed) {
        if (receivedSucceed) {
            return CMD_P2M_ACK + CMD_P2M_ACK_STATUS + CMD_P2M_ACK_VALID + CMD_END;
        } else {
            return CMD_P2M_ACK + CMD_P2M_ACK_STATUS + CMD_P2M_ACK_INVALID + CMD_END;
        }
    }

    /**
     * The three info queries carry no payload: "5201FF" for the MCU version, "5202FF" for
     * date-time and "5203FF" for the model.
     */
    public static String createRequestInfoMCUVersion() {
        return CMD_P2M_INFO + CMD_P2M_INFO_MCU + CMD_END;
    }

    public static String createRequestInfoDateTime() {
        return CMD_P2M_INFO + CMD_P2M_INFO_DATE_TIME + CMD_END;
    }

    public static String createRequestInfoModel() {
        return CMD_P2M_INFO + CMD_P2M_INFO_MODEL + CMD_END;
    }

    public static String createRequestTimeSync() {
        int len = 4;

        // Whole seconds since the epoch; the integer division drops the milliseconds.
        long epoch_time = new Date().getTime() / 1000L;

        String hex_epoch_time = ParseUtil.longTohexPadding(epoch_time, len * 2);
        Log.e("TIME", hex_epoch_time);
        Log.e("TIME", "-- " + hex_epoch_time);

        // The fixed length byte "04" matches len, the 4-byte time requested as len * 2 = 8 hex
        // characters; endianConvert is the same call DataParser applies to times it receives from
        // the mat.
        return CMD_P2M_CONFIG + CMD_P2M_CONFIG_SYNC_TIME + "04" + ParseUtil.endianConvert(hex_epoch_time) + CMD_END;
    }

    public static String createRequestBluetoothNameChange(String name) {
        String name_ascii = ParseUtil.getAsciiFromString(name);

        // The length byte is half the character count of the encoded name, counting two characters
        // per byte like every other length field here.
        return CMD_P2M_CONFIG + CMD_P2M_CONFIG_BT_NAME + ParseUtil.intToHex1B(name_ascii.length() / 2) + name_ascii + CMD_END;
    }

    public static String createRequestFactoryReset() {
        // Zero-length payload, giving "530300FF".
        return CMD_P2M_CONFIG + CMD_P2M_CONFIG_RESET + "00" + CMD_END;
    }

    /**
     * CMD_P2M_CONFIG, CMD_P2M_CONFIG_SENSITIVITY, length "01", then the value "0n". For example, 2
     * gives "53040102FF". Only 1 to 3 produce a command.
     */
    public static String createRequestSetSensitivity(int sensitivity) {
        if(sensitivity == 1){
            return CMD_P2M_CONFIG + CMD_P2M_CONFIG_SENSITIVITY + "010" + 1 + CMD_END;
        } else if (sensitivity == 2){
            return CMD_P2M_CONFIG + CMD_P2M_CONFIG_SENSITIVITY + "010" + 2 + CMD_END;
        } else if (sensitivity == 3){
            return CMD_P2M_CONFIG + CMD_P2M_CONFIG_SENSITIVITY + "010" + 3 + CMD_END;
        } else {
            return "";
        }
    }
}
