/*
 * Robolectric tests of MainActivity's start-up checks and its hand-over to ConnectActivity. Each
 * test starts with a Wi-Fi connection named HomeNet and Bluetooth enabled. Whether the fine
 * location permission is granted, and whether location is on, decide whether the connect button is
 * enabled.
 */
package com.cyteria.home.gen2.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void connectWifiAndBluetooth() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID and network id are set on the shadow WifiInfo, which then becomes the
        // WifiManager's connection info.
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(wifiInfo).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void readyPhoneStartsConnectWithTheGivenNetworkAndBackend() {
        // Granted before the activity is built, so its start-up checks pass and it shows the ready
        // text with the button enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(app.getString(R.string.strReadyToConnect), ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnScanWiFi).isEnabled());

        ((EditText) activity.findViewById(R.id.txtSSID)).setText("HomeNet");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret");
        // The radio button's id itself is passed on as EXTRA_BACKEND and is read back below with
        // -1 as the default.
        activity.findViewById(R.id.radio_buddy_pilot).performClick();
        activity.findViewById(R.id.btnScanWiFi).performClick();

        // Clicking the button starts ConnectActivity with the typed network name and password.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("HomeNet", started.getStringExtra(MainActivity.EXTRA_WIFI));
        assertEquals("secret", started.getStringExtra(MainActivity.EXTRA_PASSWORD));
        assertEquals(R.id.radio_buddy_pilot, started.getIntExtra(MainActivity.EXTRA_BACKEND, -1));
    }

    @Test
    public void checksAskForThePermissionThenForLocation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Without the permission, start-up asks for it; Robolectric records the request as an
        // activity started for result with ACTION_REQUEST_PERMISSIONS, and the button stays
        // disabled.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertFalse(activity.findViewById(R.id.btnScanWiFi).isEnabled());

        // Location is switched off before the permission result arrives, so the next check stops
        // at location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is fed back in the form the permission request returns: the requested names
        // and their grant results.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));

        // The dialog's settings button opens the system location settings, and the connect button
        // remains disabled.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSettings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.findViewById(R.id.btnScanWiFi).isEnabled());
    }
}
