/*
 * Receives each device a scan finds and a notice when scanning stops.
 */
package com.cyteria.home.companion.ble;

public interface BleScannerCallback {
    void onFoundDevice(BleDevice bleDevice);
    void onScanStopped();
}
