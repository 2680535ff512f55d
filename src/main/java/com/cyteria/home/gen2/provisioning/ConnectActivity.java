/*
 * Collects the Wi-Fi name, password and backend choice passed by the launching intent, builds
 * cloud options for that backend, and starts a BLE pairing attempt when the connect button is
 * pressed. Each pairing result arrives in onChanged and is turned into a line of the shared
 * LoggerLiveData log. A second observer on that same log shows its newest line as the status and
 * re-enables both buttons once the current attempt's lines show an end marker. _fromLineNumber
 * marks where the current attempt's lines begin, so that markers from earlier attempts are not
 * matched again.
 */
package com.cyteria.home.gen2.provisioning;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.cyteria.home.companion.LoggerLive.LoggerLiveData;
import com.cyteria.home.companion.ble.WHBle;
import com.cyteria.home.companion.pairing.EspPairedDeviceResult;
import com.cyteria.home.companion.pairing.Gen2CloudOptions;

import java.util.List;

/**
 * Screen that starts BLE pairing with the Wi-Fi credentials passed in.
 */

public class ConnectActivity extends AppCompatActivity implements Observer<EspPairedDeviceResult> {
    private TextView _statusTextView, _infoTextView;
    private TextView _wifiTextView;
    private Button _connectButton, _showLogButton;

    private WHBle _whble;
    private Pairing _pairing;
    private String _wifi, _password;
    /**
     * Index of the first log line that belongs to the current attempt; each contains() search
     * below starts here.
     */
    private int _fromLineNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect2);
        getWindow().setStatusBarColor(Color.parseColor("#1F223D"));
        getWindow().setNavigationBarColor(Color.parseColor("#1F223D"));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1F223D")));
        Intent intent = getIntent();
        _wifi = intent.getStringExtra(MainActivity.EXTRA_WIFI);
        _password = intent.getStringExtra(MainActivity.EXTRA_PASSWORD);
        // A missing backend extra falls back to the production radio id, which selects production
        // options in the switch below.
        int checked = intent.getIntExtra(MainActivity.EXTRA_BACKEND, R.id.radio_buddy_production);





        _whble = new WHBle(this);
        _pairing = new Pairing(this, _whble);
        _connectButton = findViewById(R.id.btnConnect);
        _showLogButton = findViewById(R.id.btnLog);
        _infoTextView = findViewById(R.id.textViewInfo);
        _wifiTextView = findViewById(R.id.textViewWifi);
        _statusTextView = findViewById(R.id.textViewStatus);
        _statusTextView.setMovementMethod(new ScrollingMovementMethod());
        _wifiTextView.setText("Wi-Fi: " + _wifi);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _infoTextView.setText(Html.fromHtml(getString(R.string.buddy_info), Html.FROM_HTML_MODE_COMPACT));
        } else {
            _infoTextView.setText(Html.fromHtml(getString(R.string.buddy_info)));
        }

        Observer<List<String>> observer = new Observer<List<String>> () {
            @Override
            public void onChanged(final List<String> logs) {
                int lineNrInLog = logs.size();


                if (lineNrInLog == 0) { // log was cleared (or first run)
                    _fromLineNumber = 0;
                }

                // Searches run only on a non-empty log, and the newest line is always the one
                // shown as status.
                if (lineNrInLog > 0) {
                    _statusTextView.setText(Html.fromHtml("<b>STATUS: </b>" + logs.get(lineNrInLog - 1)));

                    Boolean foundDevice = LoggerLiveData.contains("Device found", _fromLineNumber);
                    Boolean discoveryFinished = LoggerLiveData.contains("discovery finished", _fromLineNumber);
                    Boolean connectedSuccessfully = LoggerLiveData.contains(getString(R.string.connected_successfully), _fromLineNumber);

                    // An attempt counts as ended either when discovery finished without a device
                    // being found, or when a successful connection was logged; an error line on
                    // its own matches neither marker.
                    if ((!foundDevice && discoveryFinished) || connectedSuccessfully) {
                        // Moves the search start to the current end of the log. For example, with
                        // 12 lines the next attempt is searched from index 12, which is where the
                        // separator line added by the next click lands.
                        _fromLineNumber = LoggerLiveData.get().getValue().size();
                        _connectButton.setEnabled(true);
                        _connectButton.setBackgroundColor(Color.parseColor("#4980CA"));
                        _showLogButton.setEnabled(true);
                        _showLogButton.setTextColor(Color.parseColor("#4980CA"));
                    }
                }
            }
        };

        // The observer is registered before the reset, so it receives the emptied log and sets
        // _fromLineNumber to 0 before the first attempt.
        LoggerLiveData.get().observe(ConnectActivity.this, observer);
        LoggerLiveData.resetValues();

        Gen2CloudOptions cloudOptions;
        // The default branch uses the same values as production, so an unknown or missing radio id
        // still yields usable options.
        switch (checked) {
            case R.id.radio_buddy_production:
            cloudOptions = new Gen2CloudOptions(
                "https://functions-prod.example",
                "europe-west1",
                "YOUR_PROD_PROJECT_ID",
                "mqtts://mqtt.googleapis.com",
                443,
                "unused",
                "unused",
                "unused",
                "cyteria_home_gen2",
                "pool.ntp.org"
            );
            break;

            case R.id.radio_buddy_pilot:
                cloudOptions = new Gen2CloudOptions(
                    "https://functions-pilot.example",
                    "europe-west1",
                    "YOUR_PILOT_PROJECT_ID",
                    "mqtts://mqtt.googleapis.com",
                    443,
                    "unused",
                    "unused",
                    "unused",
                    "cyteria_home_gen2",
                    "pool.ntp.org"
                );
                break;

            case R.id.radio_buddy_test:
                cloudOptions = new Gen2CloudOptions(
                    "https://functions-test.example",
                    "europe-west1",
                    "YOUR_TEST_PROJECT_ID",
                    "mqtts://mqtt.googleapis.com",
                    443,
                    "unused",
                    "unused",
                    "unused",
                    "cyteria_home_gen2",
                    "pool.ntp.org"
                );
                break;

            default:
                cloudOptions = new Gen2CloudOptions(
                    "https://functions-prod.example",
                    "europe-west1",
                    "YOUR_PROD_PROJECT_ID",
                    "mqtts://mqtt.googleapis.com",
                    443,
                    "unused",
                    "unused",
                    "unused",
                    "cyteria_home_gen2",
                    "pool.ntp.org"
                );
        }

        _connectButton.setOnClickListener(view -> {
            hideKeyboard(view);

            // The separator is logged before the empty-field check, so it appears even when no
            // attempt is started.
            LoggerLiveData.addValue("--------------------------------------------");
            if (_wifi.isEmpty() || _password.isEmpty()) {
                Toast.makeText(ConnectActivity.this, R.string.enter_wifi_network_details, Toast.LENGTH_LONG).show();
                // No attempt starts, so no end marker will come: the buttons stay enabled.
                return;
            } else {
                // The name and password are converted to bytes with the platform default charset.
                // The returned LiveData is observed with this activity as both lifecycle owner and
                // observer, so results reach onChanged below.
                _pairing.connect(_wifi.getBytes(), "".getBytes(), _password.getBytes(), cloudOptions,false).observe(ConnectActivity.this, ConnectActivity.this);
            }

            // The buttons are disabled only after an attempt has started; the log observer above
            // re-enables them.
            _connectButton.setEnabled(false);
            _connectButton.setBackgroundColor(Color.parseColor("#999999"));
            _showLogButton.setEnabled(false);
            _showLogButton.setTextColor(Color.parseColor("#999999"));
        });



        _showLogButton.setOnClickListener(view -> startActivity(new Intent(ConnectActivity.this, LogActivity.class)));
    }


    private void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each result becomes one log entry: a stage becomes a new line, a failure becomes an error
     * line, and a success is appended to the last line after a blank line, which is the text the
     * log observer searches for.
     */
    @Override
    public void onChanged(EspPairedDeviceResult result) {
        if (result.getStage() != null) {
            LoggerLiveData.addValue(getString(result.getStage().getStringRes()));
        } else if (!result.isSuccessfull()) {
            LoggerLiveData.addValue(getString(R.string.error_connecting));
        } else {
            LoggerLiveData.appendToLastValueWithBlankLineBefore(getString(R.string.connected_successfully));
        }
    }
}
