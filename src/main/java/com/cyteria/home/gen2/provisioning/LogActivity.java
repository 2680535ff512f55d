/*
 * Shows the entire shared LoggerLiveData log, one entry per line, and redraws it on every change.
 * The screen can email the displayed text through a chooser, or clear the log. Clearing empties
 * the same log that the connect screen observes, so that screen also restarts its line counting at
 * zero.
 */
package com.cyteria.home.gen2.provisioning;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.cyteria.home.companion.LoggerLive.LoggerLiveData;

import java.util.List;

public class LogActivity extends AppCompatActivity {

    private TextView _statusTextView;
    private Button _sendEmailButton, _clearLogButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        getWindow().setStatusBarColor(Color.parseColor("#1F223D"));
        getWindow().setNavigationBarColor(Color.parseColor("#1F223D"));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1F223D")));
        _sendEmailButton = findViewById(R.id.btnSendEmail);
        _statusTextView = findViewById(R.id.textViewStatus);
        _statusTextView.setMovementMethod(new ScrollingMovementMethod());
        _clearLogButton = findViewById(R.id.btnClearLog);

        _sendEmailButton.setOnClickListener(view -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@provisioning.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Buddy provisioning log");
            // Sends the text as currently displayed, which is the log as of the most recent
            // observer update.
            i.putExtra(Intent.EXTRA_TEXT, _statusTextView.getText());
            try {
                startActivity(Intent.createChooser(i, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(LogActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        });

        // The reset reaches every observer of the shared log: this one shows empty text, and the
        // connect screen sets its search offset back to 0.
        _clearLogButton.setOnClickListener(view -> LoggerLiveData.resetValues());

        Observer<List<String>> observer = new Observer<List<String>> () {
            @Override
            public void onChanged(final List<String> logs) {
                // Each entry is followed by a newline, so three entries give three lines; an empty
                // log gives empty text.
                String logsText = "";
                for (int i = 0; i < logs.size(); i++) {
                    logsText += logs.get(i) + "\n";
                }
                _statusTextView.setText(logsText);
            }};

            LoggerLiveData.get().observe(LogActivity.this, observer);

    }
}
