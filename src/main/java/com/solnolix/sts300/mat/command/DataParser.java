/*
 * Decodes hex-text frames from the mat into listener callbacks. parseData reads the first byte of
 * each record, picks a fixed layout for baby status, sleep log, info or ack records, works out
 * where the record ends, fires the matching callback and continues from there; bytes it does not
 * recognise are skipped through the next "FF". Sleep-log records go out twice, raw through
 * uploadSleepLogData and decoded per minute through getSleepLogMinutes. Both listeners come from
 * one object passed to setListener.
 */
package com.solnolix.sts300.mat.command;

import android.util.Log;

import com.solnolix.sts300.InternalListener;
import com.solnolix.sts300.STS300Listener;
import com.solnolix.sts300.mat.dataObject.BabyStatus;
import com.solnolix.sts300.mat.dataObject.MatStatus;
import com.solnolix.sts300.mat.dataObject.SleepLogMinute;
import com.solnolix.sts300.util.ParseUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DataParser {
    public static final String TAG = "DataParser";
    public static volatile DataParser dataParser;

    STS300Listener sts300Listener;
    InternalListener internalListener;

    public static DataParser getInstance() {
        if (dataParser == null) {
            dataParser = new DataParser();
        }
        return dataParser;
    }

    private String bufferLogData = "";
    private int lengthLogData;
    private int indexLogData;

    /**
     * Records are not buffered across calls: one whose computed end runs past the data is dropped
     * without a callback, and head jumps to that end, which stops the loop.
     */
    public void parseData(String data) {
        int head = 0;
        int tail = 0;

        String cmd = "";
        Log.e("DATA", "parseData:" + data);
        int dataLen = data.length();
        while (head < dataLen) {
            cmd = data.substring(head, head + 2);
            if (cmd.equalsIgnoreCase(CommandDefinition.CMD_M2P_BABY_STATUS)) {
                // Four bytes: command, baby code, mat code and a last byte that is never read. The
                // mat code is decoded first because getBabyStatus depends on it; for example
                // "010300FF" gives MAT_NORMAL and BABY_APNEA.
                tail = head + 2 + 2 + 2 + 2;
                if (data.length() >= tail) {
                    //01-CC-SS-KK
                    MatStatus matStatus = getMatStatus(data.substring(head + 4, head + 6));
                    if (sts300Listener != null) {
                        sts300Listener.babyStatus(matStatus, getBabyStatus(data.substring(head + 2, head + 4), matStatus));
                    }
                }
                head = tail;
            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_M2P_SLEEP_LOG)) {
                // A sleep-log header needs 14 characters (command, version, 4-byte time, length);
                // when fewer remain, only this byte is skipped and parsing retries at the next
                // one.
                if (data.length() < head + 2 + 2 + 8 + 2) {
                    head += 2;
                    continue;
                }
                //HEAD + 2 - 4
                String version_hex = data.substring(head + 2, head + 2 + 2);
                int version = Integer.parseInt(version_hex, 16);

                //HEAD + 4 - 12
                String date_time_hex = data.substring(head + 4, head + 4 + 8);
                date_time_hex = ParseUtil.endianConvert(date_time_hex);
                // The 4-byte time goes through the same endianConvert as createRequestTimeSync and
                // is multiplied by 1000, so seconds become the milliseconds Date expects.
                long date_time = ParseUtil.hexToLong(date_time_hex)*1000;

                //HEAD + 12 - 14
                String length_hex = data.substring(head + 12, head + 12 + 2);
                int length = Integer.parseInt(length_hex, 16);

                //CMD + VERSION + DATE_TIME + LENGTH + LOG
                int dataLength = 2 + 4 + 1 + length;
                String sleeplogData = "";

                // Counts one more byte after the log. With length 10, one minute of log,
                // dataLength is 17 bytes, the log spans head + 14 to head + 34, tail is head + 36
                // and the final byte goes unread.
                tail = head + dataLength*2 + 2;
                if (data.length() >= tail) {
                    sleeplogData = data.substring(head + 14, head + 14 + length * 2);

                    // The raw log is handed on before decoding, so the internal listener gets it
                    // even when getSleepLogMinutes decodes nothing.
                    uploadSleepLogData(sleeplogData, version, date_time);

                    ArrayList<SleepLogMinute> mins = getSleepLogMinutes(sleeplogData, version, date_time);
                    if (sts300Listener != null) {
                        sts300Listener.sleepDataFromMat(mins);
                    }
                }
                head = tail;

            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_M2P_INFO)) {
                // Needs at least command, type and length bytes; otherwise one byte is skipped as
                // in the sleep-log case.
                if (data.length() < head + 2 + 2 + 2) {
                    head += 2;
                    continue;
                }

                //HEAD + 2 - 4
                String type_hex = data.substring(head + 2, head + 4);

                //HEAD + 4 - 6
                String length_hex = data.substring(head + 4, head + 4 + 2);
                int length = Integer.parseInt(length_hex, 16);

                //CMD + TYPE + LENGTH + DATA
                int dataLength = 1 + 1 + 1 + length;
                // One trailing byte follows the payload here too: a length of 4 puts the payload
                // at head + 6 to head + 14 and tail at head + 16. Unknown types fire no callback
                // but are still skipped by this length.
                tail = head + dataLength*2 + 2;
                if (data.length() >= tail) {
                    if (type_hex.equalsIgnoreCase(CommandDefinition.CMD_M2P_INFO_INVALID)) {
                        if (internalListener != null) {
                            internalListener.matInfoResponseInvalid();
                        }
                    } else if (type_hex.equalsIgnoreCase(CommandDefinition.CMD_M2P_INFO_MCU)) {
                        if (sts300Listener != null) {
                            sts300Listener.matInfoMCU(data.substring(head + 6, head + 6 + length * 2));
                        }
                    } else if (type_hex.equalsIgnoreCase(CommandDefinition.CMD_M2P_INFO_DATE_TIME)) {
                        if (sts300Listener != null) {
                            // The payload is passed through endianConvert and parsed as base 16
                            // but, unlike sleep-log times, not multiplied by 1000.
                            sts300Listener.matInfoDateTime(Long.parseLong(ParseUtil.endianConvert(data.substring(head + 6, head + 6 + length * 2)), 16));
                        }
                    } else if (type_hex.equalsIgnoreCase(CommandDefinition.CMD_M2P_INFO_MODEL)) {
                        if (sts300Listener != null) {
                            sts300Listener.matInfoModel(ParseUtil.getStringFromAscii(data.substring(head + 6, head + 6 + length * 2)));
                        }
                    }
                }
                head = tail;

            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_M2P_ACK)) {
                // Acks are a fixed 4 bytes: command, type, status and one unread last byte; status
                // 1 reports success and any other value, not only 0, reports failure.
                if (data.length() < head + 2 + 2 + 2 + 2) {
                    head += 2;
                    continue;
                }

                //HEAD + 2 - 4
                String type_hex = data.substring(head + 2, head + 4);
                Integer.parseInt(type_hex, 16);

                //HEAD + 4-6
                String status_hex = data.substring(head + 4, head + 4 + 2);
                int status = Integer.parseInt(status_hex, 16);

                if (type_hex.equalsIgnoreCase(CommandDefinition.CMD_M2P_ACK_RESET)) {
                    if (sts300Listener != null) {
                        //0x01: succeed
                        //0x00: failed
                        sts300Listener.matRequestFactoryResetAck(status == 1);
                    }
                } else if (type_hex.equalsIgnoreCase(CommandDefinition.CMD_M2P_ACK_SLEEP_LOG)) {
                    if (internalListener != null) {
                        //0x01: succeed
                        //0x00: failed
                        internalListener.matRequestSleepLogAck(status == 1);
                    }
                } else if (type_hex.equalsIgnoreCase(CommandDefinition.CMD_M2P_ACK_SENSITIVITY)) {
                    if (sts300Listener != null) {
                        //0x01: succeed
                        //0x00: failed
                        sts300Listener.matRequestSetSensitivityAck(status == 1);
                    }
                }

                tail = head + 2 + 2 + 2 + 2;
                head = tail;
            }else {
                // skip an unknown command up to its end marker
                while (tail + 2 <= dataLen
                            && !data.substring(tail, tail + 2).equalsIgnoreCase(CommandDefinition.CMD_END)) {
                    tail += 2;
                }

                // tail below dataLen means a marker was found and is stepped over; otherwise head
                // reaches the end and the loop stops.
                if (tail < dataLen) {
                    head = tail + 2;
                } else {
                    head = tail;
                }
                tail = head;
            }
        }
    }

    /**
     * The baby code only counts while the mat is MAT_NORMAL; any other mat state yields
     * BABY_STATUS_NOT_AVAILABLE whatever the code, and codes outside 0 to 5 give BABY_UNKNOWN.
     */
    public static BabyStatus getBabyStatus(String data, MatStatus currentMatStatus) {
        int babyStatus = Integer.parseInt(data, 16);
        if (currentMatStatus == MatStatus.MAT_NORMAL) {
            if (babyStatus == 0) {
                return BabyStatus.BABY_SLEEPING;
            } else if (babyStatus == 1) {
                return BabyStatus.BABY_MOVEMENT;
            } else if (babyStatus == 2) {
                return BabyStatus.BABY_ABSENCE;
            } else if (babyStatus == 3) {
                return BabyStatus.BABY_APNEA;
            } else if (babyStatus == 4) {
                return BabyStatus.BABY_TACHYPNEA;
            } else if (babyStatus == 5) {
                return BabyStatus.BABY_BRADYPNEA;
            }
            return BabyStatus.BABY_UNKNOWN;
        }else{
            return BabyStatus.BABY_STATUS_NOT_AVAILABLE;
        }
    }

    /**
     * Codes 0 to 3 map to a status; anything else, such as "04", gives MAT_UNKNOWN.
     */
    public static MatStatus getMatStatus(String matStatus) {
        int status = Integer.parseInt(matStatus, 16);

        if (status == 0) {
            return MatStatus.MAT_NORMAL;
        } else if (status == 1) {
            return MatStatus.MAT_INITIALIZING;
        } else if (status == 2) {
            return MatStatus.MAT_ERROR_1;
        } else if (status == 3) {
            return MatStatus.MAT_ERROR_8;
        }
        return MatStatus.MAT_UNKNOWN;
    }

    /**
     * Splits the record start time into calendar fields in the default time zone, adding 1 to
     * Calendar.MONTH because it counts from 0; seconds are dropped and the hex log is passed on
     * unchanged.
     */
    public void uploadSleepLogData(String data, int version, long date) {
        Calendar cal = Calendar.getInstance();

        Date date_object = new Date(date);

        cal.setTime(date_object);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        if(internalListener != null)
        internalListener.sleepLogRawData(year, month, day, hour, minute, version, data);
    }

    /**
     * Only version 0 is decoded; any other version returns an empty list. Each minute takes 10
     * bytes, 20 characters, and minutes are stamped from the record time onward, 60 000 ms apart.
     */
    public ArrayList<SleepLogMinute> getSleepLogMinutes(String data, int version, long date) {
        Calendar cal = Calendar.getInstance();

        ArrayList<SleepLogMinute> mins = new ArrayList<SleepLogMinute>();

        if (version == 0) {
            for (int i = 0; i < data.length(); i = i + 20) {
                // A remainder shorter than 20 characters is logged and skipped; it can only be the
                // last chunk, so the loop then ends.
                if (data.length() < i + 20) {
                    Log.e("SL", "INCOMPLETE" + data.substring(i).length() + ":" +data.substring(i));
                    continue;
                }
                try {
                    Date date_object = new Date(date);

                    cal.setTime(date_object);

                    SleepLogMinute min = new SleepLogMinute();
                    min.year = cal.get(Calendar.YEAR);
                    min.month = cal.get(Calendar.MONTH) + 1;
                    min.date = cal.get(Calendar.DAY_OF_MONTH);
                    min.hour = cal.get(Calendar.HOUR_OF_DAY);
                    min.minute = cal.get(Calendar.MINUTE);
                    // The second byte feeds three fields through different mask and shift
                    // arguments; duration bytes are masked with 0x3F and count bytes with 0x1F.
                    min.breathRate = ParseUtil.hexToByte(data.substring(i + 0, i + 2), 0x7F, 0);
                    min.status = ParseUtil.hexToByte(data.substring(i + 2, i + 4), 0x03, 0);
                    min.calbritaion = ParseUtil.hexToByte(data.substring(i + 2, i + 4), 0x30, 4);
                    min.pga = ParseUtil.hexToByte(data.substring(i + 2, i + 4), 0xC0, 6);
                    min.bigMovementDuration = ParseUtil.hexToByte(data.substring(i + 4, i + 6), 0x3F, 0);
                    min.bigMovementCount = ParseUtil.hexToByte(data.substring(i + 6, i + 8), 0x1F, 0);
                    min.smallMovementDuration = ParseUtil.hexToByte(data.substring(i + 8, i + 10), 0x3F, 0);
                    min.smallMovementCount = ParseUtil.hexToByte(data.substring(i + 10, i + 12), 0x1F, 0);
                    min.apneaDuration = ParseUtil.hexToByte(data.substring(i + 12, i + 14), 0x3F, 0);
                    min.apneaCount = ParseUtil.hexToByte(data.substring(i + 14, i + 16), 0x1F, 0);
                    min.noBreathDuration = ParseUtil.hexToByte(data.substring(i + 16, i + 18), 0x3F, 0);
                    min.noBreathCount = ParseUtil.hexToByte(data.substring(i + 18, i + 20), 0x1F, 0);
                    mins.add(min);

                    // Only a minute that decodes without an exception moves the timestamp on, so
                    // later minutes follow the last decoded one.
                    date = date + 60*1000;
                } catch (Exception ex) {
                    Log.e("SL", "ERROR:" + data.substring(i, i + 20));
                }
            }
        }

        return mins;
    }

    /**
     * The one object is cast to both interfaces, so it must implement STS300Listener and
     * InternalListener or a ClassCastException is thrown; passing null clears both.
     */
    public void setListener(Object listener){
        sts300Listener = (STS300Listener) listener;
        internalListener = (InternalListener) listener;
    }
}
