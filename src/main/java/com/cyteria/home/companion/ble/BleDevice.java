/*
 * Wraps a platform BluetoothDevice found by discovery; the constructor is package-private, so only
 * code in this package creates one.
 */
package com.cyteria.home.companion.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device that discovery found.
 */
public class BleDevice {
    private final BluetoothDevice _device;

    BleDevice(BluetoothDevice device) {
        _device = device;
    }

    public BluetoothDevice getDevice() {
        return _device;
    }
}
