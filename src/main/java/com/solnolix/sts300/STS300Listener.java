/*
 * Callbacks an app registers through STS300.setListener. STS300 forwards each one from the BLE
 * connection, the parser or the cloud client, and skips it when no listener is set.
 * sleepDataFromCloud runs from AsyncTask completion in Cloud.
 */
package com.solnolix.sts300;

import com.solnolix.sts300.cloud.SleepData;
import com.solnolix.sts300.mat.connection.BLEConnectionState;
import com.solnolix.sts300.mat.dataObject.BabyStatus;
import com.solnolix.sts300.mat.dataObject.MatStatus;
import com.solnolix.sts300.mat.dataObject.SleepLogMinute;

import java.util.ArrayList;

public interface STS300Listener {
    void babyStatusBroadcast(String matName, String address, MatStatus matStatus, BabyStatus babyStatus);
    void babyStatus(MatStatus matStatus, BabyStatus babyStatus);
    void errorMessage(int errorCode, String message);
    void matFound(String matName, String macAddress);
    void connectionStatus(BLEConnectionState connectionStatus, String message);

    void sleepDataFromCloud(SleepData sleepData);
    void matInfoMCU(String version);
    void matInfoDateTime(long epochTime);
    void matInfoModel(String model);
    void matRequestFactoryResetAck(boolean success);
    void matRequestSetSensitivityAck(boolean success);
    void sleepDataFromMat(ArrayList<SleepLogMinute> minutes);

    /**
     * Receives the raw bytes of each notification before packet reassembly, and the command string
     * reported once it has been sent.
     */
    void dataReceived(byte[] data);
    void dataSent(String command);
}
