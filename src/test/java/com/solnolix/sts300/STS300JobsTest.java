package com.solnolix.sts300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** One test for each job of the SDK, through STS300 as an app calls it, with the mat stand-in and the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class STS300JobsTest {
    static final String MAC = "00:11:22:33:44:55";

    Context context;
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
        DataParser.dataParser = null;

        context = RuntimeEnvironment.getApplication();
        cloud = new SleepCloud();
        sts300 = STS300.getSTS300(context);
        app = new Recorder();
        sts300.setListener(app);
        mat = new MatStandIn(context, MAC);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until done holds, for 5 s at most: the cloud answers on other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    void connect() {
        sts300.scanMat(true);
        mat.advertise("SafeToSleep-01", 0, 0);
        sts300.connectMat(MAC);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.events.clear();
        mat.written.clear();
    }

    @Test
    public void setUpJoinsBluetoothAndLogsAdapterStates() {
        assertSame(sts300, STS300.getSTS300(context));
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertTrue(adapter.isEnabled());

        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertTrue(ShadowLog.getLogsForTag("BTSTATE").stream().anyMatch(log -> log.msg.equals("STATE_TURNING_OFF")));
    }

    @Test
    public void connectSyncsTimeAndTurnsSleepLogOn() {
        sts300.scanMat(true);
        mat.advertise("SafeToSleep-01", 0, 0);
        sts300.connectMat(MAC);
        idle();
        assertEquals(Arrays.asList("connectionStatus BLE_CONNECTING ", "connectionStatus BLE_CONNECTED "), app.starting("connectionStatus"));
        assertTrue(mat.written.isEmpty());

        long before = System.currentTimeMillis() / 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, mat.written.size());
        String sync = mat.written.get(0);
        assertEquals("530104", sync.substring(0, 6));
        assertEquals("FF", sync.substring(14));
        long seconds = Long.parseLong(sync.substring(12, 14) + sync.substring(10, 12) + sync.substring(8, 10) + sync.substring(6, 8), 16);
        assertTrue(Math.abs(seconds - before) < 5);
        assertEquals("5001FF", mat.written.get(1));
    }
}
