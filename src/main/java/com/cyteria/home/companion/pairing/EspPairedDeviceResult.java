/*
 * Wraps a pairing outcome in Result: a successful EspPairedDevice comes with the pairing stage it
 * reached, while a failure carries a Throwable instead. The stage can be replaced after
 * construction.
 */
package com.cyteria.home.companion.pairing;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;

public class EspPairedDeviceResult extends Result<EspPairedDevice> {
    private PairingStage _stage;

    public EspPairedDeviceResult(EspPairedDevice result, PairingStage stage) {
        super(result);
        _stage = stage;
    }

    public EspPairedDeviceResult(Throwable throwable) {
        // Error results start with no stage, so getStage() returns null until setStage is called.
        super(throwable);
        _stage = null;
    }

    public PairingStage getStage() {
        return _stage;
    }

    public void setStage(PairingStage stage) {
        _stage = stage;
    }

    /**
     * Pairing steps, each bound to a string resource id for display; getStringRes returns that id.
     */
    public enum PairingStage {
        STAGE_CONNECT(R.string.stage_connect),
        STAGE_SEND_CLOUD_DETAILS(R.string.stage_send_cloud_details),
        STAGE_PAIRING(R.string.stage_pair),
        STAGE_CLOUD_PAIRING(R.string.stage_cloud_pairing),
        STAGE_NOTIFY_PAIRING(R.string.stage_notify_pairing_complete),
        STAGE_CHECK_OTA(R.string.stage_check_ota),
        STAGE_PERFORM_OTA(R.string.stage_perform_ota),
        STAGE_REBOOT(R.string.stage_reboot),
        STAGE_REBOOT_TO_FACTORY(R.string.stage_reboot_to_factory);

        int _stringRes;

        PairingStage(int stringResId) {
            _stringRes = stringResId;
        }

        public int getStringRes() {
            return _stringRes;
        }

    }

}
