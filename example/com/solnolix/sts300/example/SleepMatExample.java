// An example of an app using the STS300 SDK: it finds a mat, connects, gets a live baby status and
// a sleep log, which the SDK uploads, fetches that day's report and disconnects. Robolectric plays
// Android, and the stand-ins of stubs/ play the mat and the sleep cloud. It asserts nothing.
// Run it with: mvn test -Dtest=SleepMatExample
package com.solnolix.sts300.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solnolix.sts300.STS300;
import com.solnolix.sts300.STS300Listener;
import com.solnolix.sts300.cloud.SleepData;
import com.solnolix.sts300.mat.connection.BLEConnectionState;
import com.solnolix.sts300.mat.dataObject.BabyStatus;
import com.solnolix.sts300.mat.dataObject.MatStatus;
import com.solnolix.sts300.mat.dataObject.SleepLogMinute;
import com.solnolix.sts300.stubs.MatStandIn;
import com.solnolix.sts300.stubs.SleepCloud;
import com.solnolix.sts300.util.ParseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SleepMatExample {
    /**
     * Set by PrintingListener.matFound from scan results; with several advertisers the last one
     * reported wins, and it stays null if no advert arrives before the scan stops.
     */
    private String foundMat;

    @Test
    public void run() throws Exception {
        // the host: Android's context, the mat and the sleep cloud
        Context context = RuntimeEnvironment.getApplication();
        SleepCloud cloud = new SleepCloud();
        // Built before connectMat because its constructor hooks the GATT connection for this
        // address; advertise later reports the same address to the SDK's scan.
        MatStandIn mat = new MatStandIn(context, "00:11:22:33:44:55");

        // the app
        STS300 sts300 = STS300.getSTS300(context);
        sts300.setListener(new PrintingListener());
        // An account must be set before the sleep log arrives: STS300Test shows that without one
        // the minutes are still reported but the mat gets no 510101FF ack.
        sts300.accountSetup("example-parent");

        sts300.scanMat(true);
        mat.advertise("SafeToSleep-01", 0, 0);
        // advertise calls each scan callback at once, so matFound has already filled foundMat when
        // the scan stops.
        sts300.scanMat(false);

        sts300.connectMat(foundMat);
        // Two seconds of looper time let the SDK send its post-connect writes: the clock sync
        // starting 530104, and 5001FF, which turns the sleep log on.
        pass(Duration.ofSeconds(2));

        // The SDK answers a status frame with the ack 510201FF.
        mat.send("01000000");   // the baby sleeps, the mat is normal
        LocalDate today = LocalDate.now();
        // Local 21:00 today in epoch seconds; Long.toHexString gives eight digits for current
        // times, and endianConvert reverses their byte order.
        long start = today.atTime(21, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        // 38 bytes in all: 0200, the four start bytes, 1E, three 10-byte minutes and FF, delivered
        // as a 20-byte and an 18-byte indication; the minutes' first bytes 14, 16 and 12 print as
        // br:20, br:22 and br:18.
        mat.send("0200" + ParseUtil.endianConvert(Long.toHexString(start)) + "1E"
                + "14000000000000000000" + "16010502040103010201" + "12C20000000000000000" + "FF");
        // The upload runs off the main thread, so real time must pass before the ack 510101FF is
        // written.
        pass(Duration.ofSeconds(1));

        // The answer arrives later through sleepDataFromCloud, hence the wait before
        // disconnecting.
        sts300.dataRequest(today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        pass(Duration.ofSeconds(1));

        sts300.disconnectMat();
        cloud.stop();
    }

    /** Lets the app's main looper run while the cloud answers. */
    private static void pass(Duration time) throws InterruptedException {
        // Each round sleeps 100 ms of real time for the cloud's threads, then advances the
        // looper's clock as much; 2 s gives 20 rounds, and a time that is not a multiple of 100 ms
        // rounds up to a whole round.
        for (long waited = 0; waited < time.toMillis(); waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private class PrintingListener implements STS300Listener {
        public void babyStatusBroadcast(String matName, String address, MatStatus matStatus, BabyStatus babyStatus) {
            System.out.println("babyStatusBroadcast " + matName + " " + address + " " + matStatus + " " + babyStatus);
        }

        public void babyStatus(MatStatus matStatus, BabyStatus babyStatus) {
            System.out.println("babyStatus " + matStatus + " " + babyStatus);
        }

        public void errorMessage(int errorCode, String message) {
            System.out.println("errorMessage " + errorCode + " " + message);
        }

        public void matFound(String matName, String macAddress) {
            System.out.println("matFound " + matName + " " + macAddress);
            foundMat = macAddress;
        }

        public void connectionStatus(BLEConnectionState connectionStatus, String message) {
            System.out.println("connectionStatus " + connectionStatus + " " + message);
        }

        public void sleepDataFromCloud(SleepData sleepData) {
            // Arrays.toString prints null for an array the reply left unset.
            System.out.println("sleepDataFromCloud " + sleepData.year + "-" + sleepData.month + "-" + sleepData.day
                    + " sleep " + Arrays.toString(sleepData.sleep) + " quality " + Arrays.toString(sleepData.quality)
                    + " event " + Arrays.toString(sleepData.event) + " completed " + sleepData.completed);
        }

        public void matInfoMCU(String version) {
            System.out.println("matInfoMCU " + version);
        }

        public void matInfoDateTime(long epochTime) {
            System.out.println("matInfoDateTime " + epochTime);
        }

        public void matInfoModel(String model) {
            System.out.println("matInfoModel " + model);
        }

        public void matRequestFactoryResetAck(boolean success) {
            System.out.println("matRequestFactoryResetAck " + success);
        }

        public void matRequestSetSensitivityAck(boolean success) {
            System.out.println("matRequestSetSensitivityAck " + success);
        }

        public void sleepDataFromMat(ArrayList<SleepLogMinute> minutes) {
            System.out.println("sleepDataFromMat");
            for (SleepLogMinute minute : minutes) {
                System.out.println("  " + minute);
            }
        }

        public void dataReceived(byte[] data) {
            System.out.println("dataReceived " + ParseUtil.byteArrayToHex(data));
        }

        public void dataSent(String command) {
            System.out.println("dataSent " + command);
        }
    }
}
