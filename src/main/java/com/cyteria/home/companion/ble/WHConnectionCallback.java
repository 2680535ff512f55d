/*
 * Callback contract through which a Bluetooth connection reports connect, failure, disconnect and
 * MTU changes per device.
 */
package com.cyteria.home.companion.ble;

import android.bluetooth.BluetoothDevice;

public interface WHConnectionCallback {

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceConnectionFailed(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onMtuChanged(BluetoothDevice device, int mtu);

}
