/*
 * Provisions the device over one BLE characteristic by chaining WHBle callbacks. connect links to
 * the first advertising device and sends the Wi-Fi request once the link is up, and every call
 * writes its request, reads the reply after the write succeeds, then parses it for the caller.
 * Only one call waits at a time in _pendingCall; connection, write and read failures all go to
 * whichever call is waiting.
 */
package com.cyteria.home.companion.pairing.esp;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cyteria.home.companion.LoggerLive.LoggerLiveData;
import com.cyteria.home.companion.ble.BleDevice;
import com.cyteria.home.companion.ble.BleDiscoveryCallback;
import com.cyteria.home.companion.ble.WHBle;
import com.cyteria.home.companion.ble.WHConnectionCallback;
import com.cyteria.home.companion.ble.WHDataCallback;
import com.cyteria.home.companion.pairing.EspPairingResponse;
import com.cyteria.home.companion.pairing.Gen2CloudOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

/**
 * EspApi over BLE. The device offers one service with one characteristic: each call writes a JSON
 * request {"cmd": ..., arguments} to it, then reads the device's JSON reply from it. A reply with
 * an "error" member fails the call with that message and its "errorCode".
 */
public class EspBleApi implements EspApi {
    public static final UUID SERVICE_UUID = UUID.fromString("5c3a0001-8d2e-4f61-9b7a-3e1c2d4f6a80");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("5c3a0002-8d2e-4f61-9b7a-3e1c2d4f6a80");

    private final WHBle _whBle;
    private final Gson _gson = new Gson();

    /**
     * The one call waiting for the device's reply, if any.
     */
    private PendingCall<?> _pendingCall;
    /**
     * Built by connect and held until onDeviceConnected, since discovery, connection, service
     * discovery and the MTU request must all finish before anything can be written.
     */
    private JsonObject _wifiRequest;
    /**
     * Set on the first discovered device; it keeps later sightings from starting a second connect
     * and tells onBleDiscoveryEnded whether to fail.
     */
    private boolean _deviceFound;

    private final WHConnectionCallback _connectionCallback = new WHConnectionCallback() {
        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            Log.i(EspBleApi.class.getSimpleName(), "onDeviceConnected " + device.getAddress());
            // The Wi-Fi request is the first write on a new link; its reply completes the
            // PendingCall that connect created.
            write(_wifiRequest);
        }

        @Override
        public void onDeviceConnectionFailed(BluetoothDevice device) {
            fail(new EspPairingException("Connection to " + device.getAddress() + " failed"));
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            fail(new EspPairingException("Connection to " + device.getAddress() + " lost"));
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            Log.i(EspBleApi.class.getSimpleName(), "onMtuChanged " + mtu);
        }
    };

    private final WHDataCallback _dataCallback = new WHDataCallback() {
        @Override
        public void onReadSuccess(byte[] data) {
            // Cleared before complete runs, so a callback that starts the next call, such as
            // checkOta after the Wi-Fi reply, installs its own PendingCall without it being wiped
            // afterwards.
            PendingCall<?> call = _pendingCall;
            _pendingCall = null;
            if (call != null) {
                call.complete(new String(data, StandardCharsets.UTF_8));
            }
        }

        @Override
        public void onWriteSuccess(byte[] data) {
            // Every request is followed by one read of the same characteristic, which carries the
            // device's reply.
            _whBle.read(SERVICE_UUID, CHARACTERISTIC_UUID, this);
        }

        @Override
        public void onReadFailed() {
            fail(new EspPairingException("Reading the reply failed"));
        }

        @Override
        public void onWriteFailed(byte[] data) {
            fail(new EspPairingException("Writing the request failed"));
        }

        @Override
        public void onNotificationEnabled(boolean enabled) {
        }
    };

    public EspBleApi(WHBle whBle) {
        _whBle = whBle;
    }

    /**
     * Connects to the first device found that offers the service and sends it the Wi-Fi details.
     */
    @Override
    public void connect(byte[] ssid, byte[] bssid, byte[] password, EspAPICallback<CyteriaDeviceDesc> callback) {
        _wifiRequest = command("wifi");
        // The Wi-Fi details go as JSON strings built from the raw bytes, for example
        // {"cmd":"wifi","ssid":"HomeNet","bssid":"","password":"secret"}.
        _wifiRequest.addProperty("ssid", new String(ssid));
        _wifiRequest.addProperty("bssid", new String(bssid));
        _wifiRequest.addProperty("password", new String(password));
        _pendingCall = new PendingCall<>(CyteriaDeviceDesc.class, callback);
        _deviceFound = false;

        _whBle.startDiscovery(SERVICE_UUID, new BleDiscoveryCallback() {
            @Override
            public void onBleDiscovered(BleDevice bleDevice, Collection<BleDevice> discoveredDevices) {
                if (_deviceFound) {
                    return;
                }
                // Set before stopDiscovery, which reports onBleDiscoveryEnded synchronously; the
                // flag is already true, so that report does not fail the call.
                _deviceFound = true;
                LoggerLiveData.addValue("Device found " + bleDevice.getDevice().getAddress());
                _whBle.stopDiscovery();
                _whBle.connect(bleDevice, _connectionCallback);
            }

            @Override
            public void onBleDiscoveryError(int error) {
                // Only logged: WHBle then stops discovery, and the resulting onBleDiscoveryEnded
                // fails the call with No device found.
                LoggerLiveData.addValue("BLE discovery error " + error);
            }

            @Override
            public void onBleDiscoveryEnded() {
                LoggerLiveData.addValue("BLE discovery finished");
                // Reached after the 10 s timeout or a scan error; with no device found, the
                // waiting Wi-Fi call fails.
                if (!_deviceFound) {
                    fail(new EspPairingException("No device found"));
                }
            }
        });
    }

    @Override
    public void sendCloudDetails(Gen2CloudOptions options, EspAPICallback<Void> callback) {
        // Gson writes each field under its SerializedName and leaves out null ones by default; cmd
        // is then added to the same object, giving for example
        // {"functionsUrl":...,"mqttPort":443,...,"cmd":"cloud"}.
        JsonObject request = _gson.toJsonTree(options).getAsJsonObject();
        request.addProperty("cmd", "cloud");
        send(request, Void.class, callback);
    }

    @Override
    public void checkOta(EspAPICallback<CheckOtaResult> callback) {
        send(command("checkOta"), CheckOtaResult.class, callback);
    }

    @Override
    public void performOta(int newVersionCode, EspAPICallback<Void> callback) {
        JsonObject request = command("performOta");
        request.addProperty("versionCode", newVersionCode);
        send(request, Void.class, callback);
    }

    @Override
    public void reboot(EspAPICallback<Void> callback) {
        send(command("reboot"), Void.class, callback);
    }

    @Override
    public void pair(String host, String uid, EspAPICallback<EspPairingResponse> callback) {
        JsonObject request = command("pair");
        request.addProperty("host", host);
        request.addProperty("uid", uid);
        send(request, EspPairingResponse.class, callback);
    }

    @Override
    public void notifyPairingComplete(String host, String uid, String code, EspAPICallback<Void> callback) {
        JsonObject request = command("pairingComplete");
        request.addProperty("host", host);
        request.addProperty("uid", uid);
        request.addProperty("code", code);
        send(request, Void.class, callback);
    }

    /**
     * Stops discovery and closes the link. A call still waiting gets no answer.
     */
    @Override
    public void stop() {
        // Cleared first, so a failure reported while the link closes finds no call to answer.
        _pendingCall = null;
        _whBle.stopDiscovery();
        _whBle.disconnect();
    }

    private JsonObject command(String name) {
        JsonObject request = new JsonObject();
        request.addProperty("cmd", name);
        return request;
    }

    private <T> void send(JsonObject request, Class<T> replyType, EspAPICallback<T> callback) {
        // Replaces any call still waiting, whose callback then never runs.
        _pendingCall = new PendingCall<>(replyType, callback);
        write(request);
    }

    private void write(JsonObject request) {
        Log.i(EspBleApi.class.getSimpleName(), "request " + request.get("cmd"));
        _whBle.write(SERVICE_UUID, CHARACTERISTIC_UUID, request.toString().getBytes(StandardCharsets.UTF_8), _dataCallback);
    }

    private void fail(Throwable throwable) {
        // Cleared before the callback runs, so a failure reported twice, such as a failed read
        // followed by a lost link, reaches the caller once.
        PendingCall<?> call = _pendingCall;
        _pendingCall = null;
        if (call != null) {
            call._callback.onFailure(throwable);
        }
    }

    private class PendingCall<T> {
        final Class<T> _replyType;
        final EspAPICallback<T> _callback;

        PendingCall(Class<T> replyType, EspAPICallback<T> callback) {
            _replyType = replyType;
            _callback = callback;
        }

        void complete(String reply) {
            // Example: {"error":"busy","errorCode":3} fails with message busy and code 3;
            // {"error":"busy"} uses GENERAL_ERROR_CODE; any reply without error succeeds, with
            // null for Void calls.
            JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
            if (json.has("error")) {
                _callback.onFailure(new EspPairingException(json.get("error").getAsString(),
                        json.has("errorCode") ? json.get("errorCode").getAsInt() : EspPairingException.GENERAL_ERROR_CODE));
            } else {
                _callback.onSuccess(_replyType == Void.class ? null : _gson.fromJson(json, _replyType));
            }
        }
    }
}
