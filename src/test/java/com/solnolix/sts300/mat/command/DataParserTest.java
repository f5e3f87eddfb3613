/*
 * Tests DataParser on its own, without a connection: the status code tables, the frames that go
 * only to the internal listener, how cut frames and a sleep log lacking its FF are handled, and
 * the bit layout of sleep-log minutes. A Recorder serves as listener, so outcomes are compared as
 * event lines.
 */
package com.solnolix.sts300.mat.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnolix.sts300.Recorder;
import com.solnolix.sts300.mat.dataObject.BabyStatus;
import com.solnolix.sts300.mat.dataObject.MatStatus;
import com.solnolix.sts300.mat.dataObject.SleepLogMinute;
import com.solnolix.sts300.util.ParseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {
    /**
     * 23:59 local time, so a second minute rolls over to 00:00 of the next day.
     */
    static final long START = LocalDateTime.of(2026, 12, 14, 23, 59).atZone(ZoneId.systemDefault()).toEpochSecond();

    @Test
    public void matAndBabyStatusCodesMap() {
        // Codes 00 to 03 map as listed; 0A falls outside them and gives MAT_UNKNOWN.
        assertEquals(Arrays.asList(MatStatus.MAT_NORMAL, MatStatus.MAT_INITIALIZING, MatStatus.MAT_ERROR_1,
                        MatStatus.MAT_ERROR_8, MatStatus.MAT_UNKNOWN),
                Arrays.asList(DataParser.getMatStatus("00"), DataParser.getMatStatus("01"), DataParser.getMatStatus("02"),
                        DataParser.getMatStatus("03"), DataParser.getMatStatus("0A")));
        BabyStatus[] normal = new BabyStatus[7];
        for (int code = 0; code < 7; code++) {
            // With a normal mat, codes 00 to 05 map in turn and 06 gives BABY_UNKNOWN.
            normal[code] = DataParser.getBabyStatus("0" + code, MatStatus.MAT_NORMAL);
        }
        assertEquals(Arrays.asList(BabyStatus.BABY_SLEEPING, BabyStatus.BABY_MOVEMENT, BabyStatus.BABY_ABSENCE,
                BabyStatus.BABY_APNEA, BabyStatus.BABY_TACHYPNEA, BabyStatus.BABY_BRADYPNEA, BabyStatus.BABY_UNKNOWN), Arrays.asList(normal));
        // A mat that is not normal gives BABY_STATUS_NOT_AVAILABLE, whatever the baby code.
        assertEquals(BabyStatus.BABY_STATUS_NOT_AVAILABLE, DataParser.getBabyStatus("00", MatStatus.MAT_INITIALIZING));
    }

    @Test
    public void internalFramesReachTheInternalListener() {
        Recorder listener = new Recorder();
        DataParser parser = new DataParser();
        parser.setListener(listener);
        // Info reply item 00 reports matInfoResponseInvalid, and 0402 frames report
        // matRequestSleepLogAck with 01 as true and 00 as false.
        parser.parseData("030000FF");
        parser.parseData("040201FF");
        parser.parseData("040200FF");
        assertEquals(Arrays.asList("matInfoResponseInvalid", "matRequestSleepLogAck true", "matRequestSleepLogAck false"), listener.events);
    }

    @Test
    public void framesCutShortAfterAnotherAreSkipped() {
        Recorder listener = new Recorder();
        DataParser parser = new DataParser();
        parser.setListener(listener);
        // Each call ends in a frame cut short; it is not reported, and the next call's leading ack
        // still parses, giving three acks.
        parser.parseData("040201FF" + "0200" + "00000000");
        parser.parseData("040201FF" + "0301");
        parser.parseData("040201FF" + "0402");
        assertEquals(Arrays.asList("matRequestSleepLogAck true", "matRequestSleepLogAck true", "matRequestSleepLogAck true"), listener.events);
    }

    @Test
    public void sleepLogFrameGivesLocalStartFieldsAndAnIncompleteOneIsDropped() {
        Recorder listener = new Recorder();
        DataParser parser = new DataParser();
        parser.setListener(listener);
        String frame = "0200" + ParseUtil.endianConvert(Long.toHexString(START)) + "0A" + "14000000000000000000";
        parser.parseData(frame);
        // Without its closing FF the log frame yields nothing.
        assertTrue(listener.events.isEmpty());

        parser.parseData(frame + "FF");
        assertEquals(Arrays.asList("sleepLogRawData 2026-12-14 23:59 v0 14000000000000000000"), listener.events);
        assertEquals(1, listener.matData.size());
    }

    @Test
    public void sleepLogMinutesDecodeEachFieldFromItsBitsAMinuteApart() {
        DataParser parser = new DataParser();
        // Arguments are the hex minutes, a version and the start in milliseconds. The first minute
        // sets every bit but one, so each field shows its maximum: br 127 (7 bits), sts, cli and
        // pga 3 (2 bits), durations 63 (6 bits), counts 31 (5 bits). The trailing 0102, shorter
        // than 10 bytes, makes no minute.
        List<SleepLogMinute> minutes = parser.getSleepLogMinutes("FFF7FFFFFFFFFFFFFFFF" + "00000000000000000000" + "0102", 0, START * 1000);
        assertEquals(2, minutes.size());
        assertEquals("2026-12-14 23:59 -- br:127/sts:03/cli:03/pga:03/bmd:63/bmc:31/smd:63/smc:31/ad:63/ac:31/nbd:63/nbc:31", minutes.get(0).toString());
        assertEquals("2026-12-15 00:00 -- br:00/sts:00/cli:00/pga:00/bmd:00/bmc:00/smd:00/smc:00/ad:00/ac:00/nbd:00/nbc:00", minutes.get(1).toString());
        // Version 1 gives no minutes, even for a full 10-byte minute.
        assertTrue(parser.getSleepLogMinutes("00000000000000000000", 1, START * 1000).isEmpty());
    }
}
