/*
 * Link states that BLEConnection stores statically and reports to listeners.
 */
package com.solnolix.sts300.mat.connection;

public enum BLEConnectionState {
    BLE_NOT_CONNECTED,
    BLE_CONNECTED,
    BLE_CONNECTING,
    BLE_CONNECTION_FAIL,
}
