// Stand-in for the STS300 mat, a Bluetooth LE device that can't be had here. It runs on
// Robolectric's Bluetooth shadows and has no protocol logic of its own: it answers nothing by
// itself, and whoever drives it sends the mat's frames. It only lets the SDK's code run.
package com.solnolix.sts300.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

public class MatStandIn {
    static final UUID SERVICE = UUID.fromString("F000C2D0-0451-4000-B000-000000000000");
    static final UUID D1 = UUID.fromString("F000C2D1-0451-4000-B000-000000000000");
    static final UUID D2 = UUID.fromString("F000C2D2-0451-4000-B000-000000000000");
    static final UUID D3 = UUID.fromString("F000C2D3-0451-4000-B000-000000000000");
    static final UUID INDICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every command the SDK wrote on D1, in order, as upper-case hex. */
    public final List<String> written = new ArrayList<>();
    /** The service the mat offers on connecting. */
    public UUID service = SERVICE;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ShadowBluetoothDevice shadowDevice;
    private final Handler link = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic d1;

    public MatStandIn(Context context, String mac) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(this::connected);
    }

    /** Hands each scan the SDK started an advert with the baby code at byte 17 and the mat code at byte 18. */
    public void advertise(String name, int babyCode, int matCode) {
        shadowDevice.setName(name);
        byte[] record = new byte[31];
        record[0] = 2;                      // flags
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 27;                     // manufacturer data up to the end of the advert
        record[4] = (byte) 0xFF;
        record[17] = (byte) babyCode;
        record[18] = (byte) matCode;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Delivers a frame to the SDK as D1 indications of 20 bytes at most. */
    public void send(String hexFrame) {
        byte[] frame = HexFormat.of().parseHex(hexFrame);
        for (int i = 0; i < frame.length; i += 20) {
            byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            d1.setValue(piece);
            sdk.onCharacteristicChanged(gatt, d1, piece);
        }
    }

    /** The link goes down from the mat's side. */
    public void drop() {
        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(this.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        d1 = new BluetoothGattCharacteristic(D1, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        d1.addDescriptor(new BluetoothGattDescriptor(INDICATION_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(d1);
        service.addCharacteristic(new BluetoothGattCharacteristic(D2, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(D3, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);

        // Sees each write, then answers it later, as a real link does, on the SDK's callback.
        sdk = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (!shadowGatt.isClosed()) {   // a closed link hears nothing more
                    sdk.onConnectionStateChange(g, status, newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                link.post(() -> sdk.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic.getUuid().equals(D1)) {
                    written.add(HexFormat.of().withUpperCase().formatHex(characteristic.getValue()));
                }
                link.post(() -> sdk.onCharacteristicWrite(g, characteristic, status));
            }
        });
        // Every connection succeeds here once the looper runs; this class never refuses a
        // connection or drops one on its own, as a real Bluetooth LE device out of range can.
        link.post(() -> shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }
}
