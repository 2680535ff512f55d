/*
 * Pairs the description a device returned for the Wi-Fi details with its OTA check result; both
 * are stored as given at construction.
 */
package com.cyteria.home.companion.pairing;

import com.cyteria.home.companion.pairing.esp.CyteriaDeviceDesc;
import com.cyteria.home.companion.pairing.esp.EspApi;

/**
 * A provisioned device with the answer of its OTA check, which is null when the check was skipped.
 */
public class EspPairedDevice {
    private CyteriaDeviceDesc _deviceDesc;
    private EspApi.CheckOtaResult _checkOtaResult;

    public EspPairedDevice(CyteriaDeviceDesc deviceDesc, EspApi.CheckOtaResult checkOtaResult) {
        _deviceDesc = deviceDesc;
        _checkOtaResult = checkOtaResult;
    }
}
