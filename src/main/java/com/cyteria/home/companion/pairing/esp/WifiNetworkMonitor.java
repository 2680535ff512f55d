/*
 * Publishes the device's Wi-Fi connection info as LiveData and listens for system broadcasts only
 * while that LiveData has active observers. When an observer becomes active, enable(true)
 * registers a receiver for network-state changes, plus location-provider changes on Android P and
 * later. Each matching broadcast posts a fresh WifiInfo. When no observers remain, enable(false)
 * unregisters the receiver and posts null. getCurrentWifiInfo queries WifiManager directly and
 * does not touch the receiver.
 */
package com.cyteria.home.companion.pairing.esp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class WifiNetworkMonitor {

    private final Context _context;
    /**
     * onActive runs when the first active observer appears and onInactive when none remain, so the
     * receiver exists only while someone is watching.
     */
    private MutableLiveData<WifiInfo> _liveData = new MutableLiveData<WifiInfo>() {
        @Override
        protected void onActive() {
            super.onActive();
            enable(true);
        }

        @Override
        protected void onInactive() {
            enable(false);
            super.onInactive();
        }
    };

    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo info;
                    // Uses the WifiInfo attached to the broadcast when present, and otherwise asks
                    // WifiManager for the current connection.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO))
                        info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    else
                        info = wifiManager.getConnectionInfo();

                    _liveData.postValue(info);
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    // This broadcast carries no WifiInfo, so the connection info is re-read from
                    // WifiManager.
                    info = wifiManager.getConnectionInfo();

                    _liveData.postValue(info);
                    break;
                default:
                    break;
            }
        }
    }

    private WifiReceiver _receiver;


    public WifiNetworkMonitor(Context context) {
        _context = context;
    }

    public LiveData<WifiInfo> getWifiInfo() {
        return _liveData;
    }

    public void enable(boolean enable) {
        if (enable) {
            // The null check stops repeated enable(true) calls from registering a second receiver.
            if (_receiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

                _receiver = new WifiReceiver();
                _context.registerReceiver(_receiver, filter);
            }
        } else if (_receiver != null) {
            _context.unregisterReceiver(_receiver);
            _receiver = null;
            // Clearing the value stops observers that attach later from seeing a connection
            // reported before listening stopped.
            _liveData.postValue(null);
        }
    }

    @SuppressWarnings("deprecation")
    public WifiInfo getCurrentWifiInfo() {
        WifiManager wifiManager = (WifiManager) _context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

}
