/*
 * Acts as the single entry point between an app and the mat. It registers itself as the listener
 * of the BLE connection, the data parser and the cloud client, then forwards most of their
 * callbacks to the app's STS300Listener. Outgoing requests are built by CommandCreator and
 * appended to the connection's command queue. Incoming bytes are kept as hex text in receivedData,
 * cut into whole packets by extractReceivedData, and passed to DataParser one at a time. Raw sleep
 * logs are uploaded under the stored account, and the sleep-log ack goes back to the mat only
 * after a successful upload.
 */
package com.solnolix.sts300;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.solnolix.sts300.cloud.Cloud;
import com.solnolix.sts300.cloud.SleepData;
import com.solnolix.sts300.mat.command.CommandCreator;
import com.solnolix.sts300.mat.command.CommandDefinition;
import com.solnolix.sts300.mat.command.DataParser;
import com.solnolix.sts300.mat.connection.BLEConnection;
import com.solnolix.sts300.mat.connection.BLEConnectionState;
import com.solnolix.sts300.mat.dataObject.BabyStatus;
import com.solnolix.sts300.mat.dataObject.MatStatus;
import com.solnolix.sts300.mat.dataObject.SleepLogMinute;
import com.solnolix.sts300.util.ParseUtil;

import java.util.ArrayList;

public class STS300 implements STS300Listener, InternalListener {


    /**
     * Shared instance created lazily by getSTS300. The constructor is public, so other instances
     * can be built, and each one re-registers itself as the listener of the object returned by
     * Cloud.getCloud.
     */
    private static volatile STS300 sts300 = null;
    private Context context;
    private STS300Listener sts300Listener;
    private DataParser dataParser;
    private BLEConnection bleConnection;
    private Cloud cloud;
    /**
     * Hex text of received bytes not yet parsed, two characters per byte. It can hold a partial
     * packet between dataReceived calls.
     */
    private String receivedData = "";
    public void setListener(STS300Listener sts300Listener){
        this.sts300Listener = sts300Listener;
    }
    private String connectMacAddress;

    /**
     * Builds the instance from the application context on the first call, so the stored Context is
     * not the caller's activity. Later calls ignore their argument.
     */
    public static STS300 getSTS300(Context context){
        if(sts300 == null ){
            sts300 = new STS300(context.getApplicationContext());
        }
        return sts300;
    }

    public STS300(Context context){
        this.context = context;
        dataParser = DataParser.getInstance();
        dataParser.setListener(this);
        packetCount = 0;
        bluetoothDataTransferSize = 247;
        connectMacAddress = "00:00:00:00:00:00";
        bleConnection = BLEConnection.getBleConnection(context);
        bleConnection.setListener(this);
        // STS300 must implement both STS300Listener and InternalListener, because
        // Cloud.setListener casts the object it receives to each interface.
        cloud = Cloud.getCloud(context);
        cloud.setListener(this);
    }

    public void scanMat(boolean start){
        bleConnection.scan5(start);
    }

    public void connectMat(String mac_address){
        // The address is recorded before connecting. The connection result arrives later through
        // connectionStatus.
        connectMacAddress = mac_address;
        bleConnection.connect(mac_address);
    }

    public void disconnectMat(){
        bleConnection.disconnect();
    }

    public void changeMatName(String new_name){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestBluetoothNameChange(new_name));
    }

    /**
     * Stores the trimmed id synchronously with commit, and a null id throws at trim. The stored
     * account gates both cloud upload and cloud download.
     */
    public void accountSetup(String account_id){
        SharedPreferences sharedPref = context.getSharedPreferences("STS300_SDK",  Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("ACCOUNT", account_id.trim());
        editor.commit();
    }

    public String getAccount(){
        SharedPreferences sharedPref = context.getSharedPreferences("STS300_SDK",  Context.MODE_PRIVATE);
        // Returns an empty string when no account has been set, and callers treat that as having
        // no account.
        return sharedPref.getString("ACCOUNT", "");
    }

    public void dataRequest(int year, int month, int day){
        // Without an account nothing is requested and no sleepDataFromCloud callback follows.
        if(getAccount().length() != 0) {
            cloud.downloadSleepLogData(getAccount(), year, month, day);
        }
    }

    @Override
    public void babyStatusBroadcast(String matName, String address, MatStatus matStatus, BabyStatus babyStatus) {
        Log.e("BC", matName + ","+address + ","+matStatus + "," + babyStatus);
        if(sts300Listener != null){
            sts300Listener.babyStatusBroadcast(matName, address, matStatus, babyStatus);
        }
    }

    @Override
    public void babyStatus(MatStatus matStatus, BabyStatus babyStatus) {
        if(sts300Listener != null){
            sts300Listener.babyStatus(matStatus, babyStatus);
        }
        // Every status report from the mat is answered with a status ack, sent after the app has
        // been notified.
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestStatusAck(true));
    }

    @Override
    public void errorMessage(int error_code, String message) {
        if(sts300Listener != null){
            sts300Listener.errorMessage(error_code, message);
        }
    }

    @Override
    public void matFound(String mat_name, String mac_address) {
        if(sts300Listener != null){
            sts300Listener.matFound(mat_name, mac_address);
        }
    }

    @Override
    public void connectionStatus(BLEConnectionState connection_status, String message) {
        if(sts300Listener != null){
            sts300Listener.connectionStatus(connection_status, message);
        }
        // Once connected, a Runnable is posted to the main looper that queues a time sync and then
        // a sleep-log enable 2000 ms later, with the time sync first in the queue. Nothing removes
        // the posted task, so a disconnect within those two seconds does not cancel it.
        if(connection_status == BLEConnectionState.BLE_CONNECTED){
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestTimeSync();
                    requestSleepLog(true);    // enable sleep log collection
                }
            }, 2000);
        }
    }

    @Override
    public void sleepDataFromCloud(SleepData sleepData) {
        Log.e("CL", "003");
        System.out.println("y " + sleepData.year);
        System.out.println("m " + sleepData.month);
        System.out.println("d " + sleepData.day);
        System.out.println("s " + sleepData.sleep.length);
        System.out.println("q " + sleepData.quality.length);
        System.out.println("e " + sleepData.event.length);
        System.out.println("c " + sleepData.completed);
        if(sts300Listener != null){
            sts300Listener.sleepDataFromCloud(sleepData);
        }
    }

    private int packetCount;
    private int bluetoothDataTransferSize;

    @Override
    public void dataReceived(byte[] data) {
        if(sts300Listener != null){
            sts300Listener.dataReceived(data);
        }

        // New bytes are appended rather than parsed directly, so a packet split across several
        // notifications is rebuilt before parsing.
        receivedData += ParseUtil.byteArrayToHex(data);
        String dataAvailable = extractReceivedData();
        Log.e("REC", "dataAvailable: "+dataAvailable);

        // Several packets in one notification are parsed in order. A trailing incomplete packet
        // stays in receivedData for the next call.
        while (dataAvailable != null){  // parse extracted data in the queue

            dataParser.parseData(dataAvailable);
            dataAvailable = extractReceivedData();
        }
    }

    @Override
    public void dataSent(String command) {
        if(sts300Listener != null){
            sts300Listener.dataSent(command);
        }
    }

    // Cuts one complete packet off the front of the hex buffer, or returns null if none is complete yet.
    private String extractReceivedData() {
        // Fewer than two hex characters means even the one-byte command type has not arrived.
        if(receivedData.length() < 2){
            return null;
        }

        int dataLength = receivedData.length();
        String cmdType = receivedData.substring(0, 2);
        int size = -1;
        String returnData = null;

        if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_BABY_STATUS)) {
            // Baby-status packets are taken as 8 hex characters, which is 4 bytes.
            size = 8;
        } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_SLEEP_LOG)) {
            // The length byte sits at byte offset 6, hex characters 12 and 13, so at least 14
            // characters are needed before the size is known.
            if (dataLength < 14) {
                return null;
            }
            String length_hex = receivedData.substring(12, 14);
            int length = Integer.parseInt(length_hex, 16);
            // The size is 7 header bytes, plus the payload length, plus one more byte, doubled for
            // hex. For example, a length byte of 0x10 gives (7 + 16 + 1) * 2 = 48 characters.
            size = (7 + length + 1)*2;
        } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_INFO)) {
            if (dataLength < 6) {
                return null;
            }
            // Here the length byte is at byte offset 2. For example, 0x05 gives (3 + 5 + 1) * 2 =
            // 18 characters.
            String length_hex = receivedData.substring(4, 6);
            int length = Integer.parseInt(length_hex, 16);
            size = (3 + length + 1)*2;
        } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_ACK)) {
            size = 8;
        } else {
            // Unknown types carry no length, so the packet is taken to end after the first run of
            // CMD_END bytes. If the buffer holds no CMD_END, tailIndex reaches the buffer's end
            // and the whole buffer is returned as one packet.
            int tailIndex = 0;
            // skip the payload up to the first FF byte
            while (tailIndex + 2 <= dataLength
                    && !receivedData.substring(tailIndex, tailIndex + 2).equalsIgnoreCase(CommandDefinition.CMD_END)) {
                tailIndex += 2;
            }

            // then skip the trailing FF bytes
            while (tailIndex + 2 <= dataLength
                    && receivedData.substring(tailIndex, tailIndex + 2).equalsIgnoreCase(CommandDefinition.CMD_END)) {
                tailIndex += 2;
            }
            size = tailIndex;
        }

        if(size != - 1) {
            // A size larger than the buffer means the packet is incomplete. Null is returned and
            // nothing is consumed, so the next call retries with more data.
            if(receivedData.length() >= size) {
                returnData = receivedData.substring(0, size);
                receivedData = receivedData.substring(size);
            }
        }

        return returnData;
    }

    @Override
    public void matInfoResponseInvalid() {

    }

    /**
     * Called by Cloud only after a 200 reply, so a failed upload or a missing account leaves the
     * mat's log unacknowledged.
     */
    @Override
    public void sleepLogUploaded(boolean success) {
        if(success) {
            bleConnection.commandQueue.addCommand(CommandCreator.createRequestSleepLogAck(true));
        }
    }

    @Override
    public void matRequestSleepLogAck(boolean success) {

    }

    @Override
    public void sleepLogRawData(int year, int month, int day, int hour, int minute, int version, String data) {
        // With no account the raw log is dropped: nothing is uploaded and no ack is ever queued
        // for it.
        if(getAccount().length() != 0) {
            cloud.uploadSleepLogData( getAccount(), year, month, day, hour, minute, version, data);
        }
    }

    @Override
    public void matInfoMCU(String version) {
        if(sts300Listener != null){
            sts300Listener.matInfoMCU(version);
        }
    }

    @Override
    public void matInfoDateTime(long epochTime) {
        if(sts300Listener != null){
            sts300Listener.matInfoDateTime(epochTime);
        }
    }

    @Override
    public void matInfoModel(String model) {
        if(sts300Listener != null){
            sts300Listener.matInfoModel(model);
        }
    }

    @Override
    public void matRequestFactoryResetAck(boolean success) {
        if(sts300Listener != null){
            sts300Listener.matRequestFactoryResetAck(success);
        }
    }

    @Override
    public void matRequestSetSensitivityAck(boolean success) {
        if(sts300Listener != null){
            sts300Listener.matRequestSetSensitivityAck(success);
        }
    }

    @Override
    public void sleepDataFromMat(ArrayList<SleepLogMinute> minutes) {
        if(sts300Listener != null){
            sts300Listener.sleepDataFromMat(minutes);
        }
    }

    private void requestSleepLog(boolean on){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestEnableSleepLog(on));
    }

    private void requestSleepLogAck(boolean success){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestSleepLogAck(success));
    }

    private void requestStatusAck(boolean success){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestStatusAck(success));
    }

    private void requestTimeSync(){
        Log.e("TIME", CommandCreator.createRequestTimeSync());
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestTimeSync());
    }

    /**
     * Public requests only queue commands. Replies come back later through the matInfo and Ack
     * callbacks forwarded above.
     */
    public void requestMCUVersion(){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestInfoMCUVersion());
    }

    public void requestDateTime(){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestInfoDateTime());
    }

    public void requestModel(){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestInfoModel());
    }

    public void requestBluetoothNameUpdate(String name){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestBluetoothNameChange(name));
    }

    public void requestFactoryReset(){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestFactoryReset());
    }

    public void requestSetSensitivity(int sensitivity){
        bleConnection.commandQueue.addCommand(CommandCreator.createRequestSetSensitivity(sensitivity));
    }




}
