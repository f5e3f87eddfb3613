/*
 * Implements both the app's and the SDK's internal listener so tests can see every callback: most
 * become a text line appended to events in arrival order, while cloud day data and mat minute
 * lists are kept as objects in cloudData and matData. Tests compare events with expected lists, or
 * with a slice of it picked by starting. Hex in dataReceived and dataSent lines is upper-cased to
 * match MatStandIn's written list and the tests' frames.
 */
package com.solnolix.sts300;

import com.solnolix.sts300.cloud.SleepData;
import com.solnolix.sts300.mat.connection.BLEConnectionState;
import com.solnolix.sts300.mat.dataObject.BabyStatus;
import com.solnolix.sts300.mat.dataObject.MatStatus;
import com.solnolix.sts300.mat.dataObject.SleepLogMinute;
import com.solnolix.sts300.util.ParseUtil;

import java.util.ArrayList;
import java.util.List;

/** An app's listener that writes down each callback it gets, a line each. */
public class Recorder implements STS300Listener, InternalListener {
    public final List<String> events = new ArrayList<>();
    public final List<SleepData> cloudData = new ArrayList<>();
    public final List<List<SleepLogMinute>> matData = new ArrayList<>();

    /**
     * Returns, in order, the events whose text begins with prefix; a shared prefix such as
     * matRequest gathers both factory reset and sensitivity acks, and an empty prefix returns
     * every event.
     */
    List<String> starting(String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith(prefix)) {
                found.add(event);
            }
        }
        return found;
    }

    public void babyStatusBroadcast(String matName, String address, MatStatus matStatus, BabyStatus babyStatus) {
        events.add("babyStatusBroadcast " + matName + " " + address + " " + matStatus + " " + babyStatus);
    }

    public void babyStatus(MatStatus matStatus, BabyStatus babyStatus) {
        events.add("babyStatus " + matStatus + " " + babyStatus);
    }

    public void errorMessage(int errorCode, String message) {
        events.add("errorMessage " + errorCode + " " + message);
    }

    public void matFound(String matName, String macAddress) {
        events.add("matFound " + matName + " " + macAddress);
    }

    public void connectionStatus(BLEConnectionState connectionStatus, String message) {
        events.add("connectionStatus " + connectionStatus + " " + message);
    }

    public void sleepDataFromCloud(SleepData sleepData) {
        cloudData.add(sleepData);
    }

    public void matInfoMCU(String version) {
        events.add("matInfoMCU " + version);
    }

    public void matInfoDateTime(long epochTime) {
        events.add("matInfoDateTime " + epochTime);
    }

    public void matInfoModel(String model) {
        events.add("matInfoModel " + model);
    }

    public void matRequestFactoryResetAck(boolean success) {
        events.add("matRequestFactoryResetAck " + success);
    }

    public void matRequestSetSensitivityAck(boolean success) {
        events.add("matRequestSetSensitivityAck " + success);
    }

    public void sleepDataFromMat(ArrayList<SleepLogMinute> minutes) {
        // Keeps the list the SDK passed, so tests index matData by the order in which sleep logs
        // arrived.
        matData.add(minutes);
    }

    public void dataReceived(byte[] data) {
        // byteArrayToHex yields lower case, as ParseUtilTest shows with 01a5.
        events.add("dataReceived " + ParseUtil.byteArrayToHex(data).toUpperCase());
    }

    public void dataSent(String command) {
        events.add("dataSent " + command.toUpperCase());
    }

    public void matInfoResponseInvalid() {
        events.add("matInfoResponseInvalid");
    }

    public void sleepLogUploaded(boolean success) {
        events.add("sleepLogUploaded " + success);
    }

    public void matRequestSleepLogAck(boolean success) {
        events.add("matRequestSleepLogAck " + success);
    }

    public void sleepLogRawData(int year, int month, int day, int hour, int minute, int version, String data) {
        // Hour and minute are not zero-padded: 9 and 5 print as 9:5.
        events.add("sleepLogRawData " + year + "-" + month + "-" + day + " " + hour + ":" + minute + " v" + version + " " + data);
    }
}
