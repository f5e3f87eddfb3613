/*
 * Drives the SDK through STS300 as an app would, with Robolectric's Bluetooth shadows behind
 * MatStandIn and a SleepCloud server, and checks each outcome on a Recorder listener and on the
 * hex commands the mat received. setUp clears the SDK's static singletons and connection state so
 * each test starts fresh, then builds the cloud, STS300 and the mat in that order. Most tests call
 * connect first, which scans, connects, lets the two-second post-connect writes go out and clears
 * both logs. mat.send delivers frames synchronously, while write callbacks and cloud replies need
 * the main looper run, through idle or waitFor.
 */
package com.solnolix.sts300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solnolix.sts300.cloud.Cloud;
import com.solnolix.sts300.cloud.SleepData;
import com.solnolix.sts300.mat.command.DataParser;
import com.solnolix.sts300.mat.connection.BLEConnection;
import com.solnolix.sts300.mat.connection.BLEConnectionState;
import com.solnolix.sts300.mat.dataObject.SleepLogMinute;
import com.solnolix.sts300.stubs.MatStandIn;
import com.solnolix.sts300.stubs.SleepCloud;
import com.solnolix.sts300.util.ParseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** One test for each use of the SDK, through STS300 as an app calls it, with the mat stand-in and the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class STS300Test {
    static final String MAC = "00:11:22:33:44:55";
    static final String OTHER_MAC = "00:11:22:33:44:66";
    /** Three minutes from 2026-12-14 22:00 here: 38 bytes, so two notifications. */
    static final String SLEEP_LOG = "0200" + ParseUtil.endianConvert(Long.toHexString(
            LocalDateTime.of(2026, 12, 14, 22, 0).atZone(ZoneId.systemDefault()).toEpochSecond()).toUpperCase()) + "1E"
            + "14000000000000000000" + "16010502040103010201" + "12C20000000000000000" + "FF";

    Context context;
    BluetoothAdapter adapter;
    Recorder app;
    STS300 sts300;
    MatStandIn mat;
    SleepCloud cloud;

    @Before
    public void setUp() throws Exception {
        // the SDK's singletons and connection state outlive a test in the sandbox
        ReflectionHelpers.setStaticField(STS300.class, "sts300", null);
        ReflectionHelpers.setStaticField(BLEConnection.class, "bleConnection", null);
        ReflectionHelpers.setStaticField(BLEConnection.class, "connectionState", BLEConnectionState.BLE_NOT_CONNECTED);
        ReflectionHelpers.setStaticField(Cloud.class, "cloud", null);
        // DataParser's singleton is a public field, so it is cleared directly.
        DataParser.dataParser = null;

        context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Disabled before getSTS300 so setUpJoinsBluetoothAndLogsAdapterStates can see STS300 turn
        // the adapter on.
        shadowOf(adapter).setEnabled(false);
        cloud = new SleepCloud();
        sts300 = STS300.getSTS300(context);
        app = new Recorder();
        sts300.setListener(app);
        // Created after STS300; its constructor hooks GATT connections for MAC only.
        mat = new MatStandIn(context, MAC);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    static void idle() {
        // Runs only the tasks already due; delayed ones, such as the post-connect writes, need
        // idleFor to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until done holds, for 5 s at most: the cloud answers on other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms; on timeout it returns without error, and the assertions that follow
        // fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    void connect() {
        // Scanning must be on for the advert to reach the SDK; connectSyncsTimeAndTurnsSleepLogOn
        // shows that connectMat reports Device not found otherwise.
        sts300.scanMat(true);
        mat.advertise("SafeToSleep-01", 0, 0);
        sts300.connectMat(MAC);
        // Runs the connection change MatStandIn posted, which gives BLE_CONNECTED.
        idle();
        // Two seconds let the clock sync and 5001FF go out, so tests start with neither in their
        // logs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.events.clear();
        mat.written.clear();
    }

    @Test
    public void setUpJoinsBluetoothAndLogsAdapterStates() {
        assertSame(sts300, STS300.getSTS300(context));
        assertTrue(adapter.isEnabled());

        // The SDK's receiver logs each adapter state's name under the tag BTSTATE.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertTrue(ShadowLog.getLogsForTag("BTSTATE").stream().anyMatch(log -> log.msg.equals("STATE_TURNING_OFF")));
    }

    @Test
    public void accountIsStoredTrimmed() {
        // With no account set, the account is the empty string.
        assertEquals("", sts300.getAccount());
        sts300.accountSetup("  parent-7 ");
        assertEquals("parent-7", sts300.getAccount());
    }

    @Test
    public void scanReportsNamedAdvertisersAndMatStatus() {
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // The first scanMat(true) comes while the adapter is only turning on; each advertiser is
        // still expected just once below.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        sts300.scanMat(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        MatStandIn speaker = new MatStandIn(context, OTHER_MAC);
        sts300.scanMat(true);
        // Baby code 3 and mat code 0 give BABY_APNEA and MAT_NORMAL; the Speaker advert, the same
        // bytes under another name, gives matFound but no babyStatusBroadcast.
        mat.advertise("SafeToSleep-01", 3, 0);
        speaker.advertise("Speaker", 3, 0);
        assertEquals(Arrays.asList("babyStatusBroadcast SafeToSleep-01 " + MAC + " MAT_NORMAL BABY_APNEA",
                "matFound SafeToSleep-01 " + MAC, "matFound Speaker " + OTHER_MAC), app.events);

        sts300.scanMat(false);
        // With the scan stopped no callback is left, so this advert adds nothing.
        mat.advertise("SafeToSleep-01", 3, 0);
        assertEquals(3, app.events.size());
    }

    @Test
    public void connectSyncsTimeAndTurnsSleepLogOn() {
        // An empty address fails at once, without BLE_CONNECTING; a valid one before any scan gets
        // BLE_CONNECTING, then Device not found.
        sts300.connectMat("");
        sts300.connectMat(MAC);
        assertEquals(Arrays.asList("connectionStatus BLE_NOT_CONNECTED Invalid Mac Address",
                "connectionStatus BLE_CONNECTING ", "connectionStatus BLE_NOT_CONNECTED Device not found"), app.events);
        app.events.clear();

        sts300.scanMat(true);
        mat.advertise("SafeToSleep-01", 0, 0);
        sts300.connectMat(MAC);
        idle();
        assertEquals(Arrays.asList("connectionStatus BLE_CONNECTING ", "connectionStatus BLE_CONNECTED "), app.starting("connectionStatus"));
        // Connected, but the first writes wait on a delay.
        assertTrue(mat.written.isEmpty());

        long before = System.currentTimeMillis() / 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, mat.written.size());
        String sync = mat.written.get(0);
        // The sync frame is 530104, four time bytes and FF.
        assertEquals("530104", sync.substring(0, 6));
        assertEquals("FF", sync.substring(14));
        // Reassembles the four bytes in reverse order, as they are little-endian: 530104 78563412
        // FF would give 0x12345678 seconds.
        long seconds = Long.parseLong(sync.substring(12, 14) + sync.substring(10, 12) + sync.substring(8, 10) + sync.substring(6, 8), 16);
        assertTrue(Math.abs(seconds - before) < 5);
        // 5001FF turns the sleep log on; 5000FF is its off form.
        assertEquals("5001FF", mat.written.get(1));

        sts300.disconnectMat();
        app.events.clear();
        // A mat offering another service makes discovery fail, and the SDK closes the GATT it held
        // in mBluetoothGatt.
        mat.service = UUID.randomUUID();
        sts300.connectMat(MAC);
        idle();
        assertEquals(Arrays.asList("connectionStatus BLE_CONNECTING ", "connectionStatus BLE_NOT_CONNECTED Service not found"), app.events);
        assertTrue(shadowOf((BluetoothGatt) ReflectionHelpers.getField(BLEConnection.getBleConnection(context), "mBluetoothGatt")).isClosed());
    }

    @Test
    public void whileConnectedOnlyTheConnectedMatsAdvertsCount() {
        connect();
        // connect leaves the scan running; another mat's advert gives nothing, and the connected
        // mat's advert gives a broadcast but no matFound.
        new MatStandIn(context, OTHER_MAC).advertise("SafeToSleep-02", 1, 0);
        mat.advertise("SafeToSleep-01", 1, 0);
        assertEquals(Arrays.asList("babyStatusBroadcast SafeToSleep-01 " + MAC + " MAT_NORMAL BABY_MOVEMENT"), app.events);
    }

    @Test
    public void disconnectAndDropBothEndTheConnection() {
        connect();
        sts300.disconnectMat();
        assertEquals(Arrays.asList("connectionStatus BLE_NOT_CONNECTED "), app.events);

        connect();
        mat.drop();
        assertEquals(Arrays.asList("connectionStatus BLE_NOT_CONNECTED "), app.events);
    }

    @Test
    public void liveBabyStatusIsReportedAndAcked() {
        connect();
        // 01, baby code 01, mat code 00 and a trailing 00 give MAT_NORMAL BABY_MOVEMENT, which the
        // SDK acks with 510201FF.
        mat.send("01010000");
        idle();
        assertEquals(Arrays.asList("babyStatus MAT_NORMAL BABY_MOVEMENT"), app.starting("babyStatus"));
        assertEquals(Arrays.asList("510201FF"), mat.written);
    }

    @Test
    public void matInfoIsRequestedAndReported() {
        connect();
        sts300.requestMCUVersion();
        sts300.requestDateTime();
        sts300.requestModel();
        idle();
        // Each request is 52, the item number and FF; they go out one at a time as write callbacks
        // run.
        assertEquals(Arrays.asList("5201FF", "5202FF", "5203FF"), mat.written);

        // Replies are 03, item, payload length, payload and FF: the MCU version 010203 is kept as
        // hex, the time bytes 0065A066 read little-endian as 0x66A06500 = 1721787648, and
        // 535453333030 is ASCII for STS300.
        mat.send("030103010203FF");
        mat.send("0302040065A066FF");
        mat.send("030306535453333030FF");
        assertEquals(Arrays.asList("matInfoMCU 010203", "matInfoDateTime 1721787648", "matInfoModel STS300"), app.starting("matInfo"));
    }

    @Test
    public void renameWritesTheNameInAscii() {
        connect();
        sts300.changeMatName("Crib");
        sts300.requestBluetoothNameUpdate("Nap");
        idle();
        // Both calls use 5302, a length byte and the ASCII name: Crib is the 4 bytes 43726962, Nap
        // the 3 bytes 4E6170.
        assertEquals(Arrays.asList("53020443726962FF", "5302034E6170FF"), mat.written);
    }

    @Test
    public void factoryResetIsRequestedAndAcked() {
        connect();
        sts300.requestFactoryReset();
        idle();
        assertEquals(Arrays.asList("530300FF"), mat.written);
        // 040101 acks success and 040100 failure.
        mat.send("040101FF");
        mat.send("040100FF");
        assertEquals(Arrays.asList("matRequestFactoryResetAck true", "matRequestFactoryResetAck false"), app.starting("matRequest"));
    }

    @Test
    public void sensitivityOneToThreeIsRequestedAndAcked() {
        connect();
        // Levels 0 and 4 fall outside 1 to 3 and write nothing; only 3 goes out, as 53040103FF.
        sts300.requestSetSensitivity(0);
        sts300.requestSetSensitivity(3);
        sts300.requestSetSensitivity(4);
        idle();
        assertEquals(Arrays.asList("53040103FF"), mat.written);
        mat.send("040301FF");
        assertEquals(Arrays.asList("matRequestSetSensitivityAck true"), app.starting("matRequest"));
    }

    @Test
    public void sleepLogFromMatIsReportedUploadedAndAcked() throws Exception {
        connect();
        mat.send(SLEEP_LOG);
        // Without an account the minutes are reported, but no ack follows within the second.
        Thread.sleep(1000);
        idle();
        assertEquals(1, app.matData.size());
        assertTrue(mat.written.isEmpty());

        sts300.accountSetup("parent-7");
        mat.send(SLEEP_LOG);
        // Parsing runs synchronously inside mat.send, so the second list is there at once.
        List<SleepLogMinute> minutes = app.matData.get(1);
        assertEquals(3, minutes.size());
        assertEquals("2026-12-14 22:00 -- br:20/sts:00/cli:00/pga:00/bmd:00/bmc:00/smd:00/smc:00/ad:00/ac:00/nbd:00/nbc:00", minutes.get(0).toString());
        // The second minute's bytes 16 01 05 02 04 01 03 01 02 01 give br 22 and sts 1, then the
        // duration and count pairs 5/2, 4/1, 3/1 and 2/1; cli and pga stay 0.
        assertEquals("2026-12-14 22:01 -- br:22/sts:01/cli:00/pga:00/bmd:05/bmc:02/smd:04/smc:01/ad:03/ac:01/nbd:02/nbc:01", minutes.get(1).toString());
        assertEquals(22, minutes.get(2).hour);
        assertEquals(2, minutes.get(2).minute);
        // The upload runs on another thread, and the mat gets 510101FF once it succeeds.
        waitFor(() -> !mat.written.isEmpty());
        assertEquals(Arrays.asList("510101FF"), mat.written);

        cloud.stop();
        // With the cloud down the upload fails, and no second ack is written.
        mat.send(SLEEP_LOG);
        Thread.sleep(1000);
        idle();
        assertEquals(Arrays.asList("510101FF"), mat.written);

        // Takes the cloud's port again, from the sts300.server property, and answers HTTP 200 with
        // a JSON body whose status_code is 500.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("sts300.server")).getPort()), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"status_code\":500}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        mat.send(SLEEP_LOG);
        Thread.sleep(1000);
        idle();
        refusing.stop(0);
        // Still one ack: the body's status_code counts, not the HTTP status.
        assertEquals(Arrays.asList("510101FF"), mat.written);
    }

    @Test
    public void sleepDataOfADayComesFromTheCloud() throws InterruptedException {
        // Asked before connecting and with no account; cloudData below is expected to hold only
        // the later day.
        sts300.dataRequest(2026, 12, 13);
        connect();
        sts300.accountSetup("parent-7");
        mat.send(SLEEP_LOG);
        waitFor(() -> !mat.written.isEmpty());

        sts300.dataRequest(2026, 12, 14);
        waitFor(() -> !app.cloudData.isEmpty());
        assertEquals(1, app.cloudData.size());
        SleepData day = app.cloudData.get(0);
        assertEquals(Arrays.asList(2026, 12, 14), Arrays.asList(day.year, day.month, day.day));
        // quality equals the three minutes' br values 0x14, 0x16 and 0x12; the event marks 22:01,
        // the minute with ad:03 and ac:01.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(day.sleep));
        assertEquals(Arrays.asList(20, 22, 18), Arrays.asList(day.quality));
        assertEquals(Arrays.asList("22:01 apnea"), Arrays.asList(day.event));
        assertFalse(day.completed);
    }

    @Test
    public void framesAreJoinedAndSplitAndUnknownOnesSkipped() {
        connect();
        // an info reply, a status and a cut ack in two notifications; an unknown frame up to its FF in one
        mat.send("03030A" + "53545333303053544D30" + "FF" + "01000000" + "040301FF");
        // The first send is 21 bytes and goes as 20 plus 1, so the ack's closing FF arrives alone;
        // in 01000200 the mat code 02 is MAT_ERROR_1, for which the baby status is not available.
        mat.send("01000200" + "7712FFFF" + "040300FF");
        assertEquals(Arrays.asList("matInfoModel STS300STM0", "babyStatus MAT_NORMAL BABY_SLEEPING",
                        "matRequestSetSensitivityAck true", "babyStatus MAT_ERROR_1 BABY_STATUS_NOT_AVAILABLE",
                        "matRequestSetSensitivityAck false"),
                app.events.stream().filter(e -> !e.startsWith("data")).collect(Collectors.toList()));
    }

    @Test
    public void rawTrafficIsReportedAndCommandsGoOutOneAtATime() {
        connect();
        // The first command is written at once; the second waits for the write callback that
        // MatStandIn posts to the looper.
        sts300.requestMCUVersion();
        sts300.requestModel();
        assertEquals(Arrays.asList("5201FF"), mat.written);
        idle();
        assertEquals(Arrays.asList("5201FF", "5203FF"), mat.written);
        assertEquals(Arrays.asList("dataSent 5201FF", "dataSent 5203FF"), app.starting("dataSent"));

        mat.send(SLEEP_LOG);
        // One dataReceived line per indication: the first 40 hex digits are the first 20 bytes,
        // and the rest are the last 18.
        assertEquals(Arrays.asList("dataReceived " + SLEEP_LOG.substring(0, 40), "dataReceived " + SLEEP_LOG.substring(40)),
                app.starting("dataReceived"));
    }

    @Test
    public void aWritePendingOver500msCountsAsFinished() {
        connect();
        BLEConnection connection = BLEConnection.getBleConnection(context);
        // A write begun just now holds the next command back.
        connection.writing = true;
        ReflectionHelpers.setField(connection, "writeDate", new Date());
        sts300.requestModel();
        assertTrue(mat.written.isEmpty());

        connection.writing = true;
        // A write started 600 ms ago, past the 500 ms limit, counts as done: the held 5203FF goes
        // out first, and 5201FF then waits behind it.
        ReflectionHelpers.setField(connection, "writeDate", new Date(System.currentTimeMillis() - 600));
        sts300.requestMCUVersion();
        assertEquals(Arrays.asList("5203FF"), mat.written);
    }
}
