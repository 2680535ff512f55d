/*
 * Robolectric tests that drive ConnectActivity, and Pairing directly, through the shadowed
 * Bluetooth stack against _device, which advertises the service and records what it receives.
 * WHBle posts every callback to the main looper, so each test idles the looper before it asserts.
 */
package com.cyteria.home.gen2.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.LoggerLive.LoggerLiveData;
import com.cyteria.home.companion.ble.WHBle;
import com.cyteria.home.companion.pairing.EspPairedDeviceResult;
import com.cyteria.home.companion.pairing.Gen2CloudOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * A fresh _device per test, because JUnit creates a new instance of the test class for each
     * test method.
     */
    private final DeviceStandIn _device = new DeviceStandIn();

    @Before
    public void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private ConnectActivity pressConnect(String password) {
        // The extras mirror what MainActivity sends: network name, password and the id of the
        // selected backend radio button.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)
                .putExtra(MainActivity.EXTRA_WIFI, "HomeNet")
                .putExtra(MainActivity.EXTRA_PASSWORD, password)
                .putExtra(MainActivity.EXTRA_BACKEND, R.id.radio_buddy_pilot);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnConnect).performClick();
        // Idling runs every posted BLE callback, so with an advertising device the whole
        // provisioning sequence has finished when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String status(ConnectActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString();
    }

    @Test
    public void provisionsTheDeviceAndUpdatesItsFirmware() throws Exception {
        // The device offers version 2, so the flow includes checkOta, then performOta with
        // versionCode 2, then reboot, and installedVersion must end at 2.
        _device.offeredVersion = 2;
        _device.advertise();
        ConnectActivity activity = pressConnect("secret");

        assertEquals("HomeNet", _device.ssid);
        assertEquals("secret", _device.password);
        assertEquals("YOUR_PILOT_PROJECT_ID", _device.cloudOptions.get("projectId").getAsString());
        assertEquals(2, _device.installedVersion);
        assertTrue(_device.rebooted);
        assertTrue(status(activity).endsWith(activity.getString(R.string.connected_successfully)));
        assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
        assertTrue(activity.findViewById(R.id.btnLog).isEnabled());
    }

    @Test
    public void withoutDeviceDiscoveryEndsInTheErrorText() {
        ConnectActivity activity = pressConnect("secret");
        // The connect button stays disabled while discovery is still running.
        assertFalse(activity.findViewById(R.id.btnConnect).isEnabled());

        // Nothing advertises, so idling 10 s fires WHBle's 10000 ms discovery timeout; EspBleApi
        // logs BLE discovery finished and fails the Wi-Fi call with No device found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(LoggerLiveData.contains("discovery finished", 0));
        assertTrue(status(activity).endsWith(activity.getString(R.string.error_connecting)));
        assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
    }

    @Test
    public void deviceErrorEndsInTheErrorTextAndClosesTheLink() throws Exception {
        // The device answers checkOta with an error member, which EspBleApi turns into a failed
        // call.
        _device.failingCommand = "checkOta";
        _device.advertise();
        ConnectActivity activity = pressConnect("secret");

        assertTrue(status(activity).endsWith(activity.getString(R.string.error_connecting)));
        assertTrue(shadowOf(_device.gatt).isClosed());
    }

    @Test
    public void emptyPasswordAsksForTheNetworkDetails() {
        // An empty password is rejected before any Bluetooth work: a toast asks for the details
        // and no scan is active.
        ConnectActivity activity = pressConnect("");

        assertEquals(activity.getString(R.string.enter_wifi_network_details), ShadowToast.getTextOfLatestToast());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertTrue(scanner.getActiveScans().isEmpty());
        assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
        assertTrue(activity.findViewById(R.id.btnLog).isEnabled());
    }

    @Test
    public void skippingOtaSendsNoOtaRequest() throws Exception {
        _device.offeredVersion = 2;
        _device.advertise();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Gen2CloudOptions options = new Gen2CloudOptions("https://functions-test.example", "europe-west1", "p", "mqtts://m", 443,
                "unused", "unused", "unused", "r", "pool.ntp.org");
        LiveData<EspPairedDeviceResult> result = new Pairing(activity, new WHBle(activity))
                .connect("HomeNet".getBytes(), "".getBytes(), "secret".getBytes(), options, true);
        // An empty observer gives the LiveData an active observer while the looper runs.
        result.observe(activity, value -> { });
        shadowOf(Looper.getMainLooper()).idle();

        // No checkOta or performOta is sent, although the device offers version 2.
        assertEquals(List.of("wifi", "cloud", "reboot"), _device.commands);
        assertTrue(result.getValue().isSuccessfull());
        assertNull(result.getValue().getStage());
    }
}
