package com.cyteria.home.gen2.provisioning;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, and plays the phone and its user:
 * mvn -q test -Dtest=RunApp -Dssid=HomeNet -Dpassword=secret -Dbackend=pilot
 * with the device stand-in advertising (-Dinstalled=1 -Doffered=2 firmware versions, -DnoDevice=true
 * for none). It prints each screen's status as it changes, what the device then holds and the log.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(System.getProperty("ssid", "HomeNet"));
        shadowOf(wifiInfo).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowActivity mainShadow = shadowOf(main);
        // The user grants the location permission, then lets the app turn Bluetooth on.
        Intent permissionRequest = mainShadow.getNextStartedActivityForResult().intent;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mainShadow.receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        Intent enableBluetooth = mainShadow.getNextStartedActivityForResult().intent;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mainShadow.receiveResult(enableBluetooth, Activity.RESULT_OK, null);
        System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.textViewStatus)).getText());

        ((EditText) main.findViewById(R.id.txtSSID)).setText(System.getProperty("ssid", "HomeNet"));
        ((EditText) main.findViewById(R.id.txtPassword)).setText(System.getProperty("password", "secret"));
        String backend = System.getProperty("backend", "production");
        // The backend radio button is looked up by building its resource name from the property,
        // so a value with no matching id gives 0 and no view.
        main.findViewById(main.getResources().getIdentifier("radio_buddy_" + backend, "id", main.getPackageName())).performClick();
        main.findViewById(R.id.btnScanWiFi).performClick();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, mainShadow.getNextStartedActivity()).setup().get();

        DeviceStandIn device = new DeviceStandIn();
        device.installedVersion = Integer.getInteger("installed", 1);
        device.offeredVersion = Integer.getInteger("offered", 2);
        if (!Boolean.getBoolean("noDevice")) {
            device.advertise();
        }
        TextView status = connect.findViewById(R.id.textViewStatus);
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                System.out.println("Connect screen: " + s);
            }
        });
        connect.findViewById(R.id.btnConnect).performClick();
        for (int second = 0; second < 60 && !connect.findViewById(R.id.btnConnect).isEnabled(); second++) {
            // Each pass advances Robolectric's simulated clock by one second and runs whatever
            // falls due, so up to a minute of app time passes with no real waiting; the loop ends
            // early once the connect button is enabled again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        System.out.println("Device holds: Wi-Fi " + device.ssid + ", project "
                + (device.cloudOptions == null ? null : device.cloudOptions.get("projectId").getAsString())
                + ", firmware " + device.installedVersion + ", rebooted " + device.rebooted);
        connect.findViewById(R.id.btnLog).performClick();
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(connect).getNextStartedActivity()).setup().get();
        System.out.println("Log screen:\n" + ((TextView) log.findViewById(R.id.textViewStatus)).getText());
    }
}
