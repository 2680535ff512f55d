/*
 * Receives discovery events: each found device along with the devices discovered so far, error
 * codes, and the end of discovery.
 */
package com.cyteria.home.companion.ble;

import java.util.Collection;

public interface BleDiscoveryCallback {
    void onBleDiscovered(BleDevice bleDevice, Collection<BleDevice> discoveredDevices);
    void onBleDiscoveryError(int error);
    void onBleDiscoveryEnded();
}
