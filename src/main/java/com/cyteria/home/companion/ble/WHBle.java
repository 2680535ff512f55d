/*
 * Runs a BLE central: a filtered scan that reports each device once, then a GATT link that is
 * reported up only after connect, service discovery and an MTU request have all succeeded, then
 * single writes and reads of one characteristic. Every platform callback is posted to the main
 * looper before it touches a field, so all state is read and changed on the main thread only. The
 * scan, connection and data callbacks sit in fields that each startDiscovery, connect, write or
 * read replaces, so only the latest caller of each kind is answered.
 */
package com.cyteria.home.companion.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * BLE central: discovers devices offering a service, connects to one and writes and reads its
 * characteristics. Every callback is handed over on the main thread.
 */
public class WHBle {
    private static final long DISCOVERY_PERIOD_MS = 10000;
    /**
     * Requests are JSON, far longer than the 20 bytes the default MTU carries.
     */
    private static final int MTU = 512;

    private final Context _context;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so stopDiscovery can cancel the very timeout that startDiscovery
     * posted.
     */
    private final Runnable _discoveryTimeout = this::stopDiscovery;

    private ScanCallback _scanCallback;
    private BleScannerCallback _scannerCallback;
    private BluetoothGatt _gatt;
    /**
     * True from the first MTU callback of a link until that link reports any other state change;
     * it decides whether a drop counts as a disconnect or as a failed connect.
     */
    private boolean _connected;
    private WHConnectionCallback _connectionCallback;
    private WHDataCallback _dataCallback;

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            _mainHandler.post(() -> {
                Log.i(WHBle.class.getSimpleName(), "onConnectionStateChange " + status + " " + newState);
                // Example: GATT_SUCCESS with STATE_CONNECTED starts service discovery; any other
                // change while _connected is true reports onDeviceDisconnected once and clears the
                // flag; the same change before the first MTU callback, such as a drop during
                // service discovery, reports onDeviceConnectionFailed instead.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (_connected) {
                    _connected = false;
                    _connectionCallback.onDeviceDisconnected(gatt.getDevice());
                } else {
                    _connectionCallback.onDeviceConnectionFailed(gatt.getDevice());
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            _mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Runs only after services are discovered; the MTU callback then completes the
                    // connect sequence.
                    gatt.requestMtu(MTU);
                } else {
                    _connectionCallback.onDeviceConnectionFailed(gatt.getDevice());
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            _mainHandler.post(() -> {
                _connectionCallback.onMtuChanged(gatt.getDevice(), mtu);
                // The device may change the MTU again later; the link is reported up once.
                if (!_connected) {
                    _connected = true;
                    _connectionCallback.onDeviceConnected(gatt.getDevice());
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Taken here in the binder callback, not in the posted runnable, which runs later on
            // the main thread.
            byte[] data = characteristic.getValue();
            _mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    _dataCallback.onWriteSuccess(data);
                } else {
                    _dataCallback.onWriteFailed(data);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            _mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    _dataCallback.onReadSuccess(data);
                } else {
                    _dataCallback.onReadFailed();
                }
            });
        }
    };

    public WHBle(Context context) {
        _context = context;
    }

    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Scans for devices that advertise the service, each reported once, until the period ends or
     * stopDiscovery is called. A scan error ends discovery too.
     */
    public void startDiscovery(UUID serviceUuid, BleDiscoveryCallback callback) {
        Map<String, BleDevice> discoveredDevices = new LinkedHashMap<>();
        startScan(serviceUuid, new BleScannerCallback() {
            @Override
            public void onFoundDevice(BleDevice bleDevice) {
                // Keyed by address: put returns null only on a device's first sighting, so
                // repeated advertisements are not reported again; LinkedHashMap keeps sighting
                // order, and values() hands the callback a live view of every device so far.
                if (discoveredDevices.put(bleDevice.getDevice().getAddress(), bleDevice) == null) {
                    callback.onBleDiscovered(bleDevice, discoveredDevices.values());
                }
            }

            @Override
            public void onScanStopped() {
                callback.onBleDiscoveryEnded();
            }
        }, callback);
        // Posted after the scan starts; an earlier stopDiscovery removes this pending timeout.
        _mainHandler.postDelayed(_discoveryTimeout, DISCOVERY_PERIOD_MS);
    }

    private void startScan(UUID serviceUuid, BleScannerCallback scannerCallback, BleDiscoveryCallback discoveryCallback) {
        _scannerCallback = scannerCallback;
        _scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                _mainHandler.post(() -> scannerCallback.onFoundDevice(new BleDevice(result.getDevice())));
            }

            @Override
            public void onScanFailed(int errorCode) {
                _mainHandler.post(() -> {
                    // The error is reported first, then stopDiscovery ends the scan, so the
                    // discovery callback sees onBleDiscoveryError followed by onBleDiscoveryEnded.
                    discoveryCallback.onBleDiscoveryError(errorCode);
                    stopDiscovery();
                });
            }
        };
        // Only advertisements carrying serviceUuid are reported; low-latency mode scans at the
        // highest duty cycle for the short discovery period.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        getAdapter().getBluetoothLeScanner().startScan(Collections.singletonList(filter), settings, _scanCallback);
    }

    /**
     * Ends a running discovery, which then reports its end; without one it does nothing.
     */
    public void stopDiscovery() {
        // _scanCallback is cleared below, so a second call returns here and the end is never
        // reported twice.
        if (_scanCallback == null) {
            return;
        }
        _mainHandler.removeCallbacks(_discoveryTimeout);
        // getBluetoothLeScanner can return null, for example when Bluetooth has been switched off;
        // the end is still reported.
        BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(_scanCallback);
        }
        _scanCallback = null;
        _scannerCallback.onScanStopped();
    }

    /**
     * Connects, discovers the services and raises the MTU; onDeviceConnected comes after all three.
     */
    public void connect(BleDevice bleDevice, WHConnectionCallback callback) {
        _connectionCallback = callback;
        // Reset so this link reports onDeviceConnected at its own first MTU callback, even if an
        // earlier link was marked connected.
        _connected = false;
        _gatt = bleDevice.getDevice().connectGatt(_context, false, _gattCallback);
    }

    public void write(UUID serviceUuid, UUID characteristicUuid, byte[] data, WHDataCallback callback) {
        _dataCallback = callback;
        BluetoothGattCharacteristic characteristic = _gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        characteristic.setValue(data);
        // writeCharacteristic returns false when the write is not started; the failure is then
        // posted, so the caller always hears back on the main thread and never inside this call.
        if (!_gatt.writeCharacteristic(characteristic)) {
            _mainHandler.post(() -> callback.onWriteFailed(data));
        }
    }

    public void read(UUID serviceUuid, UUID characteristicUuid, WHDataCallback callback) {
        _dataCallback = callback;
        BluetoothGattCharacteristic characteristic = _gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        if (!_gatt.readCharacteristic(characteristic)) {
            _mainHandler.post(callback::onReadFailed);
        }
    }

    public void disconnect() {
        // disconnect is followed by close to release the link; clearing _gatt makes a second call
        // do nothing.
        if (_gatt != null) {
            _gatt.disconnect();
            _gatt.close();
            _gatt = null;
        }
    }
}
