package com.cyteria.home.gen2.provisioning;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.cyteria.home.companion.pairing.esp.EspBleApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Wi-Fi device's BLE side, which is not rebuilt here. On Robolectric's Bluetooth
 * shadows it advertises the provisioning service, accepts the app's GATT connection and answers
 * each JSON request written to the service's characteristic, keeping what it receives.
 */
public class DeviceStandIn {
    // Settings.
    public String mac = "24:6F:28:00:00:01";
    public String host = "127.0.0.1";
    public int installedVersion = 1;
    public int offeredVersion = 1;
    /**
     * A command answered with an error, as a faulty device would.
     */
    public String failingCommand;

    // What the device holds.
    public String ssid;
    public String password;
    public JsonObject cloudOptions;
    public boolean rebooted;
    public final List<String> commands = new ArrayList<>();
    public BluetoothGatt gatt;

    public void advertise() throws ReflectiveOperationException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // One advertising structure: the complete list of 128-bit service UUIDs, little-endian.
        UUID uuid = EspBleApi.SERVICE_UUID;
        byte[] advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) advertisement);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, record, -50, 0));
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(EspBleApi.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(EspBleApi.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                app.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                String request = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                app.onCharacteristicWrite(gatt, characteristic, status);
                // The reply is stored as the characteristic's own value after the app's write
                // callback returns, so the app's next read gets it from this object, with no radio
                // link or MTU limit involved.
                characteristic.setValue(answer(request).getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                app.onCharacteristicRead(gatt, characteristic, value, status);
            }
        });
        // connectGatt returns before the link comes up.
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(mac));
    }

    private String answer(String request) {
        JsonObject json = JsonParser.parseString(request).getAsJsonObject();
        String command = json.get("cmd").getAsString();
        commands.add(command);
        if (command.equals(failingCommand)) {
            return error(command + " failed", 2);
        }
        JsonObject reply = new JsonObject();
        switch (command) {
            case "wifi":
                ssid = json.get("ssid").getAsString();
                password = json.get("password").getAsString();
                reply.addProperty("mac", mac);
                reply.addProperty("host", host);
                break;
            case "cloud":
                cloudOptions = json;
                break;
            case "checkOta":
                reply.addProperty("hasNewVersion", offeredVersion > installedVersion);
                reply.addProperty("newVersionCode", offeredVersion);
                break;
            case "performOta":
                if (json.get("versionCode").getAsInt() != offeredVersion) {
                    return error("version not offered", 3);
                }
                installedVersion = offeredVersion;
                break;
            case "reboot":
                rebooted = true;
                break;
            default:
                return error("unknown command " + command, 1);
        }
        return reply.toString();
    }

    private String error(String message, int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        reply.addProperty("errorCode", code);
        return reply.toString();
    }
}
