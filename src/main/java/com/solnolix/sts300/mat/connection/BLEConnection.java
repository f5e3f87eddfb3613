/*
 * Manages one Bluetooth LE link to a mat. It scans for advertisers, reports each named device and
 * decodes status bytes from their advertisements. It connects by address to a device seen in the
 * latest scan and exchanges hex-encoded commands over a GATT characteristic. Connecting runs from
 * connect through service discovery to setUpGattServices, which marks the link connected and turns
 * on indications for the data characteristic. Outgoing commands come from a CommandQueue and are
 * sent one at a time: writeNextCommand, writeData and the GATT write and descriptor callbacks
 * share the writing flag and writeDate, so each finished operation starts the next. The static
 * connection state is pushed to the STS300Listener whenever it changes.
 */
package com.solnolix.sts300.mat.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.solnolix.sts300.InternalListener;
import com.solnolix.sts300.STS300Listener;
import com.solnolix.sts300.mat.command.CommandQueue;
import com.solnolix.sts300.mat.command.DataParser;
import com.solnolix.sts300.mat.dataObject.MatStatus;
import com.solnolix.sts300.util.ParseUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;


@TargetApi(21)
public class BLEConnection {

    public static final String TAG = "BLEConnection";
    public Context context;

    //BLE
    BluetoothGatt mBluetoothGatt;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothLeScanner scanner;
    BluetoothManager bluetoothManager;
    /**
     * setUpGattServices sets D1, D2 and D3 from the DATA, STATUS and CONFIG UUIDs; each stays null
     * if the mat's service lacks that characteristic.
     */
    BluetoothGattCharacteristic characteristicD0, characteristicD1, characteristicD2, characteristicD3;

    STS300Listener sts300Listener;
    InternalListener internalListener;

    /**
     * Maps each address to its device. onScanResult fills it, and each scan start clears it, so
     * connect can only reach devices seen since the last scan began.
     */
    Map<String, BluetoothDevice> deviceMap = new HashMap<>();
    /**
     * Address passed to the last connect call. While connected, scan results are compared with it
     * case-insensitively to pick out that mat's broadcasts. disconnect puts the initial
     * placeholder back.
     */
    String connectingMac = "#$%$#%$#%$#";

    /**
     * Static, so every instance shares it; writeData reads it through the class name.
     */
    static BLEConnectionState
            connectionState = BLEConnectionState.BLE_NOT_CONNECTED;

    //BLE Services
    static final String
            SERVICE = "F000C2D0-0451-4000-B000-000000000000",
            DATA    = "F000C2D1-0451-4000-B000-000000000000",
            STATUS  = "F000C2D2-0451-4000-B000-000000000000",
            CONFIG  = "F000C2D3-0451-4000-B000-000000000000";

    /**
     * Built with this connection; writeNextCommand takes one command at a time from it.
     */
    public CommandQueue commandQueue;

    private boolean mScanning;
    private Handler mHandler;


    private static BLEConnection bleConnection = null;

    /**
     * Lazily created singleton. Only the context from the first call is kept; contexts passed
     * later are ignored.
     */
    public static BLEConnection getBleConnection(Context context){
        if(bleConnection == null){
            bleConnection = new BLEConnection(context);
        }

        return bleConnection;

    }

    /**
     * new Handler() binds to the Looper of the constructing thread, so connect's posted
     * connectGatt runs on that thread; a thread without a Looper throws here.
     */
    BLEConnection(Context context){
        this.context = context;

        mHandler = new Handler();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mReceiver, filter);

        enableBluetooth(context);

        commandQueue = new CommandQueue(this);
    }

    /**
     * The object must implement both STS300Listener and InternalListener, or the cast throws
     * ClassCastException; passing null clears both.
     */
    public void setListener(Object listener){
        this.sts300Listener = (STS300Listener)listener;
        this.internalListener = (InternalListener)listener;

    }

    //----------------------------------------------------------------------------------------------------------------------------------
    //CONNECTION STATUS
    //----------------------------------------------------------------------------------------------------------------------------------

    public BLEConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * The state is stored before the listener is told, so a listener calling getConnectionState
     * sees the new value.
     */
    private void connectionStatusCallback(BLEConnectionState connectionStatus, String status){
        connectionState = connectionStatus;
        if(sts300Listener != null)
            sts300Listener.connectionStatus(connectionState, status);
    }


    //----------------------------------------------------------------------------------------------------------------------------------
    //WRITE COMMANDS
    //----------------------------------------------------------------------------------------------------------------------------------

    Date writeDate;
    /**
     * True while a characteristic write is outstanding; onCharacteristicWrite and connection
     * changes clear it.
     */
    public boolean writing = false;


    /**
     * Example: writeDate at 1000 ms and the call at 1600 ms gives 600 > 500, so a stuck flag is
     * dropped and a new command is sent.
     */
    public void writeNextCommand(){
        // a write pending for more than 500 ms is treated as finished
        if(writeDate != null){
            if(writing && new Date().getTime() - writeDate.getTime() > 500)
                writing = false;
        }

        if(writing)
            return;

        // Set before a command is taken, so a call arriving while this one is sending returns
        // early. It is cleared again when the queue gives null or an empty string.
        writing = true;

        String data = commandQueue.getCommand();

        if(data != null && !data.equals("")){
            writeData(data);

            if(sts300Listener != null)
                sts300Listener.dataSent(data);
        }
        else
            writing = false;
    }
    
    // helper method to connect from the scan results
    public void connect(final String address){
        // Acts only from BLE_NOT_CONNECTED; calls made while connecting or connected are ignored
        // without a callback.
        if(connectionState == BLEConnectionState.BLE_NOT_CONNECTED){
            if(address == null || address.equals("")){
                connectionStatusCallback(BLEConnectionState.BLE_NOT_CONNECTED, "Invalid Mac Address");
                return;
            }
            connectionStatusCallback(BLEConnectionState.BLE_CONNECTING, "");
            // Only devices in deviceMap from the current scan can be reached; any other address
            // gives "Device not found".
            final BluetoothDevice device = deviceMap.get(address);
            connectingMac = address;

            if (device != null) {
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("MAT","connectGatt");
                        // TRANSPORT_LE forces the LE transport on dual-mode devices. The returned
                        // client is kept for discovery, writes and close.
                        mBluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    }
                });
            }
            else{
                connectionStatusCallback(BLEConnectionState.BLE_NOT_CONNECTED, "Device not found");
            }
        }
    }

    // closes the current connection
    public void disconnect(){
        // Acts only when connected. close releases the client without waiting for a disconnect
        // callback, so the state and listener are updated here directly.
        if(connectionState == BLEConnectionState.BLE_CONNECTED){
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            connectingMac = "#$%$#%$#%$#";
            connectionState = BLEConnectionState.BLE_NOT_CONNECTED;

            if(sts300Listener != null)
                sts300Listener.connectionStatus(BLEConnectionState.BLE_NOT_CONNECTED, "");
        }
    }

    public void writeData(String data){
        // write the data
        if(BLEConnection.connectionState == BLEConnectionState.BLE_CONNECTED){
            // A write is dropped without notice when not connected or when the data characteristic
            // was not found.
            if(characteristicD1 != null){
                try {
                    // The hex text becomes bytes, e.g. "A1B2" gives 0xA1, 0xB2. Malformed hex
                    // throws DecoderException: it is printed, nothing is written and writeDate
                    // keeps its old value.
                    characteristicD1.setValue(ParseUtil.hexToByteArray(data));
                    // Stamped before writing, so both the 500 ms rule in writeNextCommand and the
                    // timing in onCharacteristicWrite count from here.
                    writeDate = new Date();
                    Log.e(TAG,"writeData - data: " + data);
                    mBluetoothGatt.writeCharacteristic(characteristicD1);
                } catch (DecoderException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    //BLUETOOTH SCAN
    //----------------------------------------------------------------------------------------------------------------------------------

    public void enableBluetooth(Context context){
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter mBluetoothAdapter stays null and nothing else happens.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return;
        }

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // turn it on directly.
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() returns before the radio is on; the change arrives later as
            // ACTION_STATE_CHANGED, which mReceiver logs.
            mBluetoothAdapter.enable();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scan5(boolean enable) {
        if(enable){
            // Clearing here means a device that has stopped advertising can no longer be
            // connected.
            deviceMap.clear();

            // An empty filter list accepts every advertiser; onScanResult does the name checks.
            List<ScanFilter> filters = new ArrayList<>();

            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings settings = settingsBuilder.build();

            // The scanner is fetched once and cached after the first non-null result.
            if(this.scanner == null)
                this.scanner = mBluetoothAdapter.getBluetoothLeScanner();

            // There is no LE scanner until Bluetooth is on; then nothing starts.
            if(this.scanner != null)
                this.scanner.startScan(filters, settings, scanCallback);
        }
        else if(this.scanner != null){
            // Stopping needs the same callback instance that started the scan.
            this.scanner.stopScan(scanCallback);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecordObj = result.getScanRecord();
            // Raw advertisement bytes; the status values are read from fixed offsets 17 and 18.
            byte[] scanRecord = scanRecordObj.getBytes();

            // Unnamed devices are skipped completely: no status, no map entry, no matFound.
            if(device == null || device.getName() == null)
                return;

            // While connected, only broadcasts from the connected mat are reported, and deviceMap
            // is left unchanged.
            if(BLEConnectionState.BLE_CONNECTED == connectionState){

                if(device.getAddress().equalsIgnoreCase(connectingMac)){
                    if(sts300Listener != null){
                        // A length of at least 19 makes index 18 valid: a 19-byte record is
                        // decoded, an 18-byte one is skipped.
                        if(scanRecord.length > 18){
                            // Byte 18 gives the MatStatus, and byte 17 with that status gives the
                            // baby status; each byte is passed as hex text.
                            MatStatus matStatus = DataParser.getMatStatus(ParseUtil.byteToHex(scanRecord[18]));
                            sts300Listener.babyStatusBroadcast(device.getName(),device.getAddress(),matStatus, DataParser.getBabyStatus(ParseUtil.byteToHex(scanRecord[17]), matStatus));
                        }
                    }
                }
            }
            else{
                // The name prefix limits only status decoding; the map entry and matFound below
                // apply to every named device.
                if(device.getName().startsWith("SafeToSleep")){
                    if(sts300Listener != null){
                        if(scanRecord.length > 18){
                            MatStatus matStatus = DataParser.getMatStatus(ParseUtil.byteToHex(scanRecord[18]));
                            sts300Listener.babyStatusBroadcast(device.getName(),device.getAddress(),matStatus, DataParser.getBabyStatus(ParseUtil.byteToHex(scanRecord[17]), matStatus));
                        }
                    }
                }

                if(device.getName() != null){
                    // Repeated advertisements overwrite the same entry and call matFound again
                    // each time.
                    deviceMap.put(device.getAddress(), device);

                    if(sts300Listener != null){
                        sts300Listener.matFound(device.getName(),device.getAddress());
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

        }
    };

    //--------------------------------------------------------------------------------------------------------------------------------------------
    // GATT callbacks
    //--------------------------------------------------------------------------------------------------------------------------------------------

    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
            Log.e("REC", "onConnectionStateChange :" + newState);
            // The state stays BLE_CONNECTING until setUpGattServices finds the service. writing is
            // cleared so an old flag cannot block the first command.
            if(newState == BluetoothProfile.STATE_CONNECTED){
                //Connected
                mBluetoothGatt.discoverServices();
                writing = false;
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                Log.e("REC", "Disconnected 01");
                // The listener is told before the client is closed; mBluetoothGatt keeps the
                // closed object.
                connectionStatusCallback(BLEConnectionState.BLE_NOT_CONNECTED,"");
                mBluetoothGatt.close();
                writing = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("MAT","onServicesDiscovered : " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Kept in a field as well as passed on for setup.
                gattServices = gatt.getServices();
                setUpGattServices(gattServices);
            }

            // On failure, or without the mat's service, the link is given up.
            if (connectionState != BLEConnectionState.BLE_CONNECTED) {
                connectionStatusCallback(BLEConnectionState.BLE_NOT_CONNECTED, "Service not found");
                mBluetoothGatt.close();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            Log.e("MAT","onCharacteristicRead : " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful read of the status characteristic moves the queue on; other
                // reads do not.
                if(characteristic == characteristicD2){
                    Log.e("D2_Read", ParseUtil.byteArrayToHex(characteristic.getValue()));
                    writeNextCommand();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Only values from the DATA characteristic, the one with indications turned on, reach
            // the listener.
            if(characteristic.getUuid().toString().equalsIgnoreCase(DATA)) {
                if(sts300Listener != null)
                    sts300Listener.dataReceived(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Clearing before writeNextCommand lets the next command go out at once.
            writing = false;

            Date date = new Date();
            long mSecs = date.getTime() - writeDate.getTime();

            Log.e(TAG, "onCharacteristicWrite " + mSecs + "ms");
            // Each finished write starts the next, so the queue drains one write per callback.
            writeNextCommand();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Callback: Wrote GATT Descriptor successfully.");
            } else {
                Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status);
            }

            // After connecting, this starts the queue once the indication descriptor write ends,
            // whether it succeeded or not. Android GATT allows one outstanding operation at a
            // time, so commands wait for it.
            writeNextCommand();
        }

        // This and the overrides below only call the base class; descriptor reads, MTU, RSSI and
        // reliable writes do not touch the state or the queue.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };

    //----------------------------------------------------------------------------------------------------------------------------------
    // ENABLE BT BROADCAST
    //----------------------------------------------------------------------------------------------------------------------------------
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Adapter state changes are only logged; the connection state and the scanner are not
            // changed.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e("BTSTATE", "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("BTSTATE", "STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e("BTSTATE", "STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e("BTSTATE", "STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    //SERVICES AND CHARACTERISTICS
    List<BluetoothGattService> gattServices;

    /**
     * Standard Client Characteristic Configuration Descriptor (0x2902); writing it turns
     * indications on at the peripheral.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString(
            "00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Fills the characteristic fields, turns on indications for DATA and reports BLE_CONNECTED
     * once the mat's service is found. Without that service the state is unchanged, and
     * onServicesDiscovered closes the link.
     */
    private void setUpGattServices(List<BluetoothGattService> gattServices) {

        if (gattServices == null)
            return;

        String uuid = null;

        for (BluetoothGattService gattService : gattServices) {

            uuid = gattService.getUuid().toString();

            // UUID.toString gives lowercase hex while the constants are uppercase, so matching is
            // case-insensitive.
            if(uuid.equalsIgnoreCase(SERVICE)){
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();

                    if(uuid.equalsIgnoreCase(STATUS)){
                        characteristicD2 = gattCharacteristic;
                    }

                    if(uuid.equalsIgnoreCase(DATA)){
                        characteristicD1 = gattCharacteristic;
                        // enable indication
                        BluetoothGattDescriptor descriptor = characteristicD1.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

                        if(descriptor != null) {
                            // Local delivery and the descriptor write are both needed: one routes
                            // values to onCharacteristicChanged, the other asks the mat to send
                            // them.
                            mBluetoothGatt.setCharacteristicNotification(characteristicD1, true);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(descriptor);
                        }
                        else
                            Log.e("DESC", "Set Indication failed, descriptor not found");
                    }

                    if(uuid.equalsIgnoreCase(CONFIG)){
                        characteristicD3 = gattCharacteristic;
                    }
                }

                //READY for NOTIFICATION
                Log.e("MATT", "CONNECTED BLE");
                // Reported after this service's characteristics have been scanned, before the
                // descriptor write is confirmed, and even if some characteristics were missing.
                connectionStatusCallback(BLEConnectionState.BLE_CONNECTED, "");
            }
        }
    }

    public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic pChar) {
        // Checks the read property bit.
        return ((pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
    }

    public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic pChar) {
        // True if either write mode, with or without response, is supported.
        return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic pChar) {
        // Checks only the notify bit; the indicate bit is not considered.
        return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }
}
