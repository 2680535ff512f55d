/*
 * Declares the device's provisioning steps, each asynchronous with its own callback; EspBleApi
 * carries them over BLE, where connect must succeed before the other calls have a link to use.
 */
package com.cyteria.home.companion.pairing.esp;

import com.cyteria.home.companion.pairing.EspPairingResponse;
import com.cyteria.home.companion.pairing.Gen2CloudOptions;
import com.google.gson.annotations.SerializedName;

/**
 * The device's provisioning steps. Each answer comes once, through the callback of its call.
 */
public interface EspApi {

    /**
     * Gets one outcome per call: onSuccess with the parsed reply, null for Void calls, or
     * onFailure.
     */
    interface EspAPICallback<T> {
        void onSuccess(T obj);

        void onFailure(Throwable throwable);
    }

    /**
     * The device's answer to whether a newer firmware is on offer.
     */
    class CheckOtaResult {
        /**
         * Gson leaves these at false and 0 when the reply lacks them.
         */
        @SerializedName("hasNewVersion")
        private boolean _hasNewVersion;

        @SerializedName("newVersionCode")
        private int _newVersionCode;

        public boolean isHasNewVersion() {
            return _hasNewVersion;
        }

        public int getNewVersionCode() {
            return _newVersionCode;
        }
    }

    void connect(byte[] ssid, byte[] bssid, byte[] password, EspAPICallback<CyteriaDeviceDesc> callback);

    void sendCloudDetails(Gen2CloudOptions options, EspAPICallback<Void> callback);

    void checkOta(EspAPICallback<CheckOtaResult> callback);

    /**
     * newVersionCode is sent to the device as the versionCode member of the request.
     */
    void performOta(int newVersionCode, EspAPICallback<Void> callback);

    void reboot(EspAPICallback<Void> callback);

    void pair(String host, String uid, EspAPICallback<EspPairingResponse> callback);

    void notifyPairingComplete(String host, String uid, String code, EspAPICallback<Void> callback);

    void stop();
}
