/*
 * Serves as the entry screen, where the user types a Wi-Fi name and password and picks a backend;
 * the button passes these as extras to ConnectActivity. The button stays disabled until
 * checkPermissions passes four checks in a fixed order: location permission, location services,
 * Wi-Fi connection, then Bluetooth. At the first unmet check it either asks the system or shows a
 * dialog that cannot be cancelled, with a button to the matching settings screen. The checks run
 * again on resume, after a permission result, after Bluetooth is accepted, and from one-shot
 * observers that fire when location or a valid Wi-Fi becomes available.
 */
package com.cyteria.home.gen2.provisioning;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

import com.cyteria.home.companion.LoggerLive.LoggerLiveData;
import com.cyteria.home.companion.ble.WHBle;
import com.cyteria.home.companion.pairing.EspPairedDeviceResult;
import com.cyteria.home.companion.pairing.Gen2WifiValidator;
import com.cyteria.home.companion.pairing.LocationPermissionValidator;
import com.cyteria.home.companion.pairing.esp.WifiNetworkMonitor;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements Observer<EspPairedDeviceResult> {
    /**
     * These keys are read back by ConnectActivity through the same constants, so renaming one here
     * changes both ends.
     */
    public final static String EXTRA_WIFI = "no.sensio.buddyprovisionapp.WIFI";
    public final static String EXTRA_PASSWORD = "no.sensio.buddyprovisionapp.PASSWORD";
    public final static String EXTRA_BACKEND = "no.sensio.buddyprovisionapp.BACKEND";
    private EditText _SSID, _Password;
    private TextView _statusTextView;
    private Button _saveButton;
    private List<ScanResult> results;
    private WHBle _whble;
    private Pairing _pairing;
    /**
     * Filled by the scan receiver with entries of the form SSID;BSSID.
     */
    private ArrayList<String> arrayList = new ArrayList<>();
    private ArrayAdapter adapter;
    private WifiManager wifiManager;

    // Radio Button
    private RadioButton radioButton;
    private RadioGroup radioGroup;
    /**
     * Request codes that identify which request a returned result belongs to in onActivityResult
     * and onRequestPermissionsResult.
     */
    public static final int REQUEST_ENABLE_BT = 67;
    private static final int REQUEST_PERMISSION_LOCATION = 66;
    private LiveData<Boolean> _wifiLiveData;
    private WifiNetworkMonitor _wifiNetworkMonitor;
    private Gen2WifiValidator _gen2WifiValidator;
    private LocationPermissionValidator _locationPermissionValidator;
    private Observer<Boolean> _locationObserver;
    private Observer<Boolean> _wifiObserver;
    private Dialog _permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        getWindow().setStatusBarColor(Color.parseColor("#1F223D"));
        setContentView(R.layout.activity_main);

        /* The onChanged() callback will be called only when the LiveData object is active. */

        Observer<List<String>> observer = new Observer<List<String>>() {
            @Override
            public void onChanged(final List<String> logs) {
                //do nothing
            }
        };
        // The observer does nothing itself. The "Loading..." entry stays until ConnectActivity
        // resets the shared log.
        LoggerLiveData.get().observe(MainActivity.this, observer);
        LoggerLiveData.addValue("Loading...");

        _gen2WifiValidator = new Gen2WifiValidator();
        _locationPermissionValidator = new LocationPermissionValidator(this);
        _wifiNetworkMonitor = new WifiNetworkMonitor(this);
        _whble = new WHBle(this);
        _pairing = new Pairing(this, _whble);
        _statusTextView = findViewById(R.id.textViewStatus);
        _saveButton = findViewById(R.id.btnScanWiFi);
        _SSID = findViewById(R.id.txtSSID);
        _Password = findViewById(R.id.txtPassword);

        // Emits true for each Wi-Fi info that the validator does not call invalid; it is observed
        // only while the Wi-Fi dialog is waiting.
        _wifiLiveData = Transformations.map(_wifiNetworkMonitor.getWifiInfo(), wifiInfo -> !_gen2WifiValidator.isWifiNetworkInvalid(wifiInfo));
        // On true, the observer removes itself before rerunning the checks, so that one change is
        // handled once; false is ignored and the dialog stays open.
        _locationObserver = enabled -> {
            if (enabled) {
                unRegisterLocationStatusChangeListener();
                dismissPermissionDialog();
                checkPermissions();
            }
        };
        _wifiObserver = enabled -> {
            if (enabled) {
                unRegisterWifiStatusChangeListener();
                dismissPermissionDialog();
                checkPermissions();
            }
        };
        _saveButton.setOnClickListener(v -> {
            radioGroup = findViewById(R.id.radio);
            // With no radio button checked this is -1, which ConnectActivity's switch handles
            // through its default production branch.
            int checkedBackendEnv = radioGroup.getCheckedRadioButtonId();
            Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
            intent.putExtra(EXTRA_BACKEND, checkedBackendEnv);
            // The fields are read at click time and may be empty; ConnectActivity shows a toast
            // instead of connecting in that case.
            intent.putExtra(EXTRA_WIFI, _SSID.getText().toString());
            intent.putExtra(EXTRA_PASSWORD, _Password.getText().toString());
            startActivity(intent);
        });
        // The button stays disabled until checkPermissions reaches its final branch.
        _saveButton.setEnabled(false);
        checkPermissions();

        //wifi init
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When Wi-Fi is off, the user is told and the manager is asked to turn it on.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(this, R.string.wifi_disabled_enable_it, Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }
    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radio_buddy_production:
                if (checked)
                    break;
            case R.id.radio_buddy_pilot:
                if (checked)
                    break;
            case R.id.radio_buddy_test:
                if (checked)
                    break;
        }
    }

    private void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The list is cleared before the scan starts, and the receiver is registered before startScan
     * so that the results broadcast is not missed.
     */
    private void scanWifi() {
        arrayList.clear();
        // register wifi scan result broadcast - it is caught by wifiReceiver class in onReceive()
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // start scanning
        wifiManager.startScan();
        // notify the user
        Toast.makeText(this, R.string.scanning_wifi, Toast.LENGTH_SHORT).show();
    }

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // onReceive is triggered when scanning completes - wifi scan result is collected
            results = wifiManager.getScanResults();
            // The receiver unregisters itself, so each scan handles a single results broadcast;
            // scanWifi registers it again for the next scan.
            unregisterReceiver(this);
            // take wifi scan results
            for (ScanResult scanResult : results) {
                arrayList.add(scanResult.SSID + ";" + scanResult.BSSID);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Only the first unmet check is acted on per call. For example, with permission granted but
     * location off, it registers the location observer and shows the location dialog; when
     * location turns on, that observer reruns this method, which then moves on to the Wi-Fi check.
     */
    private void checkPermissions() {
        // Closing any open dialog first means a dialog whose condition is now met does not stay on
        // screen.
        dismissPermissionDialog();
        WifiInfo wifiInfo = _wifiNetworkMonitor.getCurrentWifiInfo();

        if (_locationPermissionValidator.shouldRequestLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else if (_locationPermissionValidator.shouldEnableLocation()) {
            registerLocationStatusChangeListener();
            showPermissionDialog(getString(R.string.check_location_enabled), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else if (_gen2WifiValidator.isDisconnected(wifiInfo)) {
            registerWifiStatusChangeListener();
            showPermissionDialog(getString(R.string.check_wifi_enabled), Settings.ACTION_WIFI_SETTINGS);
        } else if (!isBtOn()) {
            Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btIntent, REQUEST_ENABLE_BT);
        } else {
            dismissPermissionDialog();

            //at this point we are good to go
            _statusTextView.setText(R.string.strReadyToConnect);
            _saveButton.setEnabled(true);
        }
    }

    /**
     * Safe to call when no dialog is open; clearing the field lets the next call know nothing is
     * showing.
     */
    private void dismissPermissionDialog() {
        if (null != _permissionDialog) {
            _permissionDialog.dismiss();
        }
        _permissionDialog = null;
    }

    /**
     * At most one dialog is held at a time. Because it cannot be cancelled, it stays open until a
     * later run of the checks dismisses it, and the settings button opens the given settings
     * screen while leaving the dialog in place.
     */
    private void showPermissionDialog(String message, String settingsAction) {
        dismissPermissionDialog();
        _permissionDialog = new Dialog(this);
        if (_permissionDialog.getWindow() != null) {
            _permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        _permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_gen2_pairing_failed, null);
        ((TextView) dialogView.findViewById(R.id.text)).setText(message);
        TextView btnSettings = dialogView.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(v -> {
            startActivity(new Intent(settingsAction));
        });
        _permissionDialog.setContentView(dialogView);
        _permissionDialog.setCancelable(false);
        _permissionDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The checks rerun whatever was granted, so a denial leads straight to another request.
        // Empty results cancel a request made while another was pending, and rerun nothing.
        if (grantResults.length > 0) {
            checkPermissions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted Bluetooth enable request reruns the checks from here.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            checkPermissions();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isBtOn() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    private void registerLocationStatusChangeListener() {
        // Uses this activity as lifecycle owner, so updates arrive only while it is started; the
        // observer itself calls the matching unregister method.
        _locationPermissionValidator.getLocationStatusLiveData().observe(this, _locationObserver);
    }

    private void unRegisterLocationStatusChangeListener() {
        _locationPermissionValidator.getLocationStatusLiveData().removeObserver(_locationObserver);
    }

    private void registerWifiStatusChangeListener() {
        _wifiLiveData.observe(this, _wifiObserver);
    }

    private void unRegisterWifiStatusChangeListener() {
        _wifiLiveData.removeObserver(_wifiObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rerunning on resume re-evaluates the state after the user returns from a settings
        // screen; it also runs right after onCreate.
        checkPermissions();
    }
    @Override
    public void onChanged(EspPairedDeviceResult result) {
        if (result.getStage() != null) {
            _statusTextView.setText(getString(result.getStage().getStringRes()));
        } else if (!result.isSuccessfull()) {
            _statusTextView.setText(R.string.error_connecting);
        } else {
            _statusTextView.setText(R.string.connected_successfully);
        }
    }
}
