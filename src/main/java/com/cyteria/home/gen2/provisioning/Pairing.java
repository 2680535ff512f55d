/*
 * Runs a device setup sequence over an EspApi built from the WHBle handle and reports progress as
 * LiveData. connect chains one-shot LiveData per step with nested switchMap calls: connect, send
 * cloud details, check OTA (or skip it), perform OTA when a newer version exists, reboot, and
 * finally post the outcome and stop the API. Each step wraps an EspAPICallback into a
 * MutableLiveData that receives exactly one Result, success or throwable. A failure at any step is
 * rewrapped as an error Result and passed through every later step to the final observer. The
 * steps must run in this order because each needs the device descriptor produced by the earlier
 * ones.
 */
package com.cyteria.home.gen2.provisioning;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.cyteria.home.companion.LoggerLive.LoggerLiveData;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.ble.WHBle;
import com.cyteria.home.companion.pairing.EspPairedDevice;
import com.cyteria.home.companion.pairing.EspPairedDeviceResult;
import com.cyteria.home.companion.pairing.EspPairingResponse;
import com.cyteria.home.companion.pairing.Gen2CloudOptions;
import com.cyteria.home.companion.pairing.esp.EspApi;
import com.cyteria.home.companion.pairing.esp.EspBleApi;
import com.cyteria.home.companion.pairing.esp.CyteriaDeviceDesc;

/**
 * Holds one EspApi per instance, so every step of a pairing run goes through the same connection,
 * and stop ends it.
 */
public class Pairing {
    private final Context _context;
    private final WHBle _whBle;

    /**
     * All step helpers below call this single instance; replacing it mid-run would split one
     * pairing across two APIs.
     */
    private EspApi _espApiImpl;

    public Pairing(Context context, WHBle whBle) {
        _context = context;
        _whBle = whBle;
        _espApiImpl = new EspBleApi(_whBle);
    }

    /**
     * Connects to the device, sends the cloud details, optionally checks and performs OTA,
     * then reboots the device. Each stage is posted to the returned live data.
     */
    public LiveData<EspPairedDeviceResult> connect(byte[] apSsid, byte[] apBssid, byte[] apPassword, Gen2CloudOptions options, boolean skipOta) {
        // Posted values go to this mediator, which only observes its added source while it has an
        // active observer, so the chain does not start its later steps until the caller observes.
        MediatorLiveData<EspPairedDeviceResult> result = new MediatorLiveData<>();
        // One stage instance is mutated and re-posted at each step, so observers receive the same
        // object each time with an updated stage field.
        EspPairedDeviceResult stage = new EspPairedDeviceResult(null, EspPairedDeviceResult.PairingStage.STAGE_CONNECT);
        result.postValue(stage);

        // The nesting reads inside out: connectInternal feeds the connect lambda, whose LiveData
        // feeds the send-cloud lambda, then the OTA lambda, then the reboot lambda, and the last
        // lambda is the observer that posts the final result. Each switchMap swaps to the LiveData
        // its function returns every time its upstream emits.
        result.addSource(Transformations.
                        switchMap(Transformations.
                                        switchMap(Transformations.
                                                        switchMap(Transformations.
                                                                        switchMap(connectInternal(apSsid, apBssid, apPassword), (CONNECT_RESULT) -> {
                                                                            Log.i(Pairing.class.getSimpleName(), "connect: isError " + !CONNECT_RESULT.isSuccessfull());
                                                                            LoggerLiveData.addValue("Connected to device: " + (CONNECT_RESULT.isSuccessfull() ? "successful" : "with error"));

                                                                            // On connect failure the throwable is wrapped into a
                                                                            // Result of the next step's type, so each later
                                                                            // lambda sees an unsuccessful input and forwards it
                                                                            // unchanged to the final observer.
                                                                            if (!CONNECT_RESULT.isSuccessfull()) {
                                                                                MutableLiveData<Result<CyteriaDeviceDesc>> errorReturn = new MutableLiveData<>();
                                                                                errorReturn.postValue(new Result<CyteriaDeviceDesc>(CONNECT_RESULT.getThrowable()));
                                                                                return errorReturn;
                                                                            } else {
                                                                                stage.setStage(EspPairedDeviceResult.PairingStage.STAGE_SEND_CLOUD_DETAILS);
                                                                                result.postValue(stage);

                                                                                // The descriptor returned by the device is carried
                                                                                // forward, since later steps and the final result
                                                                                // need it (for example its MAC).
                                                                                return sendCloudCredentials(CONNECT_RESULT.getResult(), options);
                                                                            }
                                                                        }),
                                                                (SEND_CLOUD_RESULT) -> {
                                                                    Log.i(Pairing.class.getSimpleName(), "notifyPair isError " + !SEND_CLOUD_RESULT.isSuccessfull());
                                                                    LoggerLiveData.addValue("Preaparing to check OTA: " + (SEND_CLOUD_RESULT.isSuccessfull() ? "successful" : "with error"));

                                                                    // Same short-circuit as the connect step, now
                                                                    // retyped to Result of OtaCheck so it fits the
                                                                    // remaining steps.
                                                                    if (!SEND_CLOUD_RESULT.isSuccessfull()) {
                                                                        MutableLiveData<Result<OtaCheck>> errorReturn = new MutableLiveData<>();
                                                                        errorReturn.postValue(new Result<OtaCheck>(SEND_CLOUD_RESULT.getThrowable()));
                                                                        return errorReturn;
                                                                    } else {
                                                                        if (!skipOta) {
                                                                            stage.setStage(EspPairedDeviceResult.PairingStage.STAGE_CHECK_OTA);
                                                                            result.postValue(stage);

                                                                            LoggerLiveData.addValue("Checking OTA...");

                                                                            return checkOta(SEND_CLOUD_RESULT.getResult());
                                                                        } else {
                                                                            // Skipping builds an OtaCheck with a null check
                                                                            // result; the next lambda's null test then treats it
                                                                            // as no update, and the final EspPairedDevice
                                                                            // carries a null CheckOtaResult.
                                                                            MutableLiveData<Result<OtaCheck>> skippedCheck = new MutableLiveData<>();
                                                                            skippedCheck.postValue(new Result<OtaCheck>(new OtaCheck(SEND_CLOUD_RESULT.getResult(), null)));

                                                                            LoggerLiveData.addValue("Checking OTA is not needed");

                                                                            return skippedCheck;
                                                                        }
                                                                    }
                                                                }),

                                                (CHECK_OTA_RES) ->
                                                {
                                                    Log.i(Pairing.class.getSimpleName(), "checkOta isError " + !CHECK_OTA_RES.isSuccessfull());
                                                    LoggerLiveData.addValue("Preparing to perform OTA: " + (CHECK_OTA_RES.isSuccessfull() ? "successful" : "with error"));

                                                    if (!CHECK_OTA_RES.isSuccessfull()) {
                                                        MutableLiveData<Result<OtaCheck>> errorReturn = new MutableLiveData<>();
                                                        errorReturn.postValue(new Result<OtaCheck>(CHECK_OTA_RES.getThrowable()));
                                                        return errorReturn;
                                                    }

                                                    // Reaching here means the check succeeded, so
                                                    // getResult is non-null, though the CheckOtaResult
                                                    // inside may be null when OTA was skipped.
                                                    EspApi.CheckOtaResult checkOtaResult = CHECK_OTA_RES.getResult().getCheckOtaResult();

                                                    // OTA runs only when a result exists and reports a
                                                    // newer version; this null test also guards
                                                    // performOta, which reads the new version code from
                                                    // it.
                                                    if (checkOtaResult != null && checkOtaResult.isHasNewVersion()) {
                                                        Log.i(Pairing.class.getSimpleName(), "needs to perform OTA...");
                                                        LoggerLiveData.addValue("Needs to perform OTA...");

                                                        stage.setStage(EspPairedDeviceResult.PairingStage.STAGE_PERFORM_OTA);
                                                        result.postValue(stage);

                                                        return performOta(CHECK_OTA_RES.getResult());
                                                    }

                                                    LoggerLiveData.addValue("Does not need to perform OTA!");

                                                    // Without an update the same OtaCheck is re-emitted
                                                    // in a fresh LiveData so the reboot step receives a
                                                    // uniform input.
                                                    MutableLiveData<Result<OtaCheck>> copy = new MutableLiveData<>();
                                                    copy.postValue(new Result<>(CHECK_OTA_RES.getResult()));
                                                    return copy;
                                                }),

                                (REBOOT_INPUT) ->
                                {
                                    LoggerLiveData.addValue("Preparing to reboot: " + (REBOOT_INPUT.isSuccessfull() ? "successful" : "with error"));

                                    // An earlier failure skips the reboot entirely and goes
                                    // straight to the final observer.
                                    if (!REBOOT_INPUT.isSuccessfull()) {
                                        MutableLiveData<Result<OtaCheck>> errorReturn = new MutableLiveData<>();
                                        errorReturn.postValue(new Result<OtaCheck>(REBOOT_INPUT.getThrowable()));
                                        return errorReturn;
                                    }

                                    stage.setStage(EspPairedDeviceResult.PairingStage.STAGE_REBOOT);
                                    result.postValue(stage);

                                    // The reboot's own Result is discarded: whether the reboot
                                    // succeeds or fails, the mapped value is REBOOT_INPUT, so the
                                    // final outcome reflects only the steps before the reboot.
                                    return Transformations.map(performOperationalReboot(), (input) -> REBOOT_INPUT);
                                }),

                (RES) ->
                {
                    Log.i(Pairing.class.getSimpleName(), "checkOta/reboot isError " + !RES.isSuccessfull());
                    LoggerLiveData.addValue("Check OTA and reboot: " + (RES.isSuccessfull() ? "successful" : "with error"));

                    // The API is stopped before the outcome is posted, on both the success and the
                    // error path.
                    _espApiImpl.stop();

                    if (!RES.isSuccessfull()) {
                        result.postValue(new EspPairedDeviceResult(RES.getThrowable()));
                    } else {
                        // Success replaces the shared stage object with a new
                        // EspPairedDeviceResult holding the device descriptor and the OTA check
                        // result, which may be null.
                        result.postValue(new EspPairedDeviceResult(
                                new EspPairedDevice(RES.getResult().getDeviceDesc(), RES.getResult().getCheckOtaResult()), null));

                        LoggerLiveData.addValue("SUCCESS " + RES.getResult().getDeviceDesc().getMac().toUpperCase());
                    }
                });

        return result;
    }

    /**
     * Wraps sendCloudDetails as one-shot LiveData; on success it emits the incoming descriptor
     * unchanged, because the callback itself returns nothing.
     */
    private LiveData<Result<CyteriaDeviceDesc>> sendCloudCredentials(CyteriaDeviceDesc deviceDesc, Gen2CloudOptions option) {
        MutableLiveData<Result<CyteriaDeviceDesc>> liveData = new MutableLiveData<>();

        _espApiImpl.sendCloudDetails(option, new EspApi.EspAPICallback<Void>() {
            @Override
            public void onSuccess(Void notUsed) {
                liveData.postValue(new Result<>(deviceDesc));

                LoggerLiveData.addValue("Cloud credentials sent to " + deviceDesc.getMac().toUpperCase());
            }

            @Override
            public void onFailure(Throwable throwable) {
                liveData.postValue(new Result<CyteriaDeviceDesc>(throwable));

                LoggerLiveData.addValue("Cloud credentials sent FAILURE " + throwable.getMessage());
            }
        });

        return liveData;
    }

    /**
     * Pairs the device descriptor with the optional OTA check result so both travel together
     * through the OTA and reboot steps.
     */
    class OtaCheck {
        CyteriaDeviceDesc _deviceDesc;
        EspApi.CheckOtaResult _checkOtaResult;

        public OtaCheck(CyteriaDeviceDesc deviceDesc, EspApi.CheckOtaResult checkOtaResult) {
            _deviceDesc = deviceDesc;
            _checkOtaResult = checkOtaResult;
        }

        public EspApi.CheckOtaResult getCheckOtaResult() {
            return _checkOtaResult;
        }

        public CyteriaDeviceDesc getDeviceDesc() {
            return _deviceDesc;
        }
    }

    /**
     * Emits the same descriptor joined with whatever CheckOtaResult the API reports, or the
     * callback's throwable.
     */
    private LiveData<Result<OtaCheck>> checkOta(CyteriaDeviceDesc deviceDesc) {
        MutableLiveData<Result<OtaCheck>> liveData = new MutableLiveData<>();

        _espApiImpl.checkOta(new EspApi.EspAPICallback<EspApi.CheckOtaResult>() {
            @Override
            public void onSuccess(EspApi.CheckOtaResult obj) {
                liveData.postValue(new Result<>(new OtaCheck(deviceDesc, obj)));
            }

            @Override
            public void onFailure(Throwable throwable) {
                liveData.postValue(new Result<OtaCheck>(throwable));
            }
        });

        return liveData;
    }

    /**
     * Perform OTA
     */
    private LiveData<Result<OtaCheck>> performOta(OtaCheck otaCheck) {
        // Precondition: otaCheck holds a non-null CheckOtaResult, which connect ensures through
        // its null test before calling this.
        MutableLiveData<Result<OtaCheck>> liveData = new MutableLiveData<>();

        _espApiImpl.performOta(otaCheck._checkOtaResult.getNewVersionCode(), new EspApi.EspAPICallback<Void>() {
            @Override
            public void onSuccess(Void obj) {
                // On success the input OtaCheck is forwarded as is, so the final result still
                // reports the version check made before the update.
                liveData.postValue(new Result<>(otaCheck));
            }

            @Override
            public void onFailure(Throwable throwable) {
                liveData.postValue(new Result<OtaCheck>(throwable));
            }
        });

        return liveData;
    }

    /**
     * Emits a Result with a null value on success; connect only uses the emission as a signal to
     * continue.
     */
    private LiveData<Result<Void>> performOperationalReboot() {
        MutableLiveData<Result<Void>> liveData = new MutableLiveData<>();

        _espApiImpl.reboot(new EspApi.EspAPICallback<Void>() {
            @Override
            public void onSuccess(Void notUsed) {
                liveData.postValue(new Result<>(null));
            }

            @Override
            public void onFailure(Throwable throwable) {
                liveData.postValue(new Result<Void>(throwable));
            }
        });

        return liveData;
    }

    /**
     * First step of the chain: the AP SSID, BSSID and password bytes are passed to the API, which
     * reports the connected device's descriptor.
     */
    private LiveData<Result<CyteriaDeviceDesc>> connectInternal(byte[] ssid, byte[] bssid, byte[] ssidPassword) {
        MutableLiveData<Result<CyteriaDeviceDesc>> liveData = new MutableLiveData<>();

        _espApiImpl.connect(ssid, bssid, ssidPassword, new EspApi.EspAPICallback<CyteriaDeviceDesc>() {
            @Override
            public void onSuccess(CyteriaDeviceDesc obj) {
                Log.i(Pairing.class.getSimpleName(), "connectInternal onSuccess");

                liveData.postValue(new Result<>(obj));
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.i(Pairing.class.getSimpleName(), "connectInternal onFailure");

                liveData.postValue(new Result<CyteriaDeviceDesc>(throwable));
            }
        });

        return liveData;
    }

    /**
     * Bundles a device with the pairing code the device returned from pair.
     */
    class PairingCode {
        CyteriaDeviceDesc device;
        String code;

        public PairingCode(CyteriaDeviceDesc device, String code) {
            this.device = device;
            this.code = code;
        }
    }

    /**
     * Extends the pairing code bundle with the device id supplied by the caller of notifyPairing.
     */
    class PairingResult extends PairingCode {
        String deviceId;

        public PairingResult(CyteriaDeviceDesc device, String code, String deviceId) {
            super(device, code);

            this.deviceId = deviceId;
        }
    }

    /**
     * Requests a pairing code from the device at its host for the given uid, emitting the code
     * with the device or the failure.
     */
    private LiveData<Result<PairingCode>> espPair(CyteriaDeviceDesc device, String uid) {
        MutableLiveData<Result<PairingCode>> liveData = new MutableLiveData<>();

        _espApiImpl.pair(device.getHost(), uid, new EspApi.EspAPICallback<EspPairingResponse>() {
            @Override
            public void onSuccess(EspPairingResponse obj) {
                String code = obj.getCode();
                Log.i(Pairing.class.getSimpleName(), "gotPairingCode " + code);

                liveData.postValue(new Result<>(new PairingCode(device, code)));
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.i(Pairing.class.getSimpleName(), "Failed to get pairing code");

                liveData.postValue(new Result<PairingCode>(throwable));
            }
        });

        return liveData;
    }

    /**
     * Reports pairing completion to the device's host with uid and code; deviceId is not sent here
     * and is only copied into the emitted PairingResult.
     */
    private LiveData<Result<PairingResult>> notifyPairing(CyteriaDeviceDesc device, String uid, String code, String deviceId) {
        Log.i(Pairing.class.getSimpleName(), "notifyPairing");

        MutableLiveData<Result<PairingResult>> liveData = new MutableLiveData<>();

        _espApiImpl.notifyPairingComplete(device.getHost(), uid, code, new EspApi.EspAPICallback<Void>() {
            @Override
            public void onSuccess(Void obj) {
                Log.i(Pairing.class.getSimpleName(), "notifyPairingSuccess");

                liveData.postValue(new Result<>(new PairingResult(device, code, deviceId)));
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.i(Pairing.class.getSimpleName(), "notifyPairingFailed");

                liveData.postValue(new Result<PairingResult>(throwable));
            }
        });

        return liveData;
    }

    /**
     * Stops the shared API so a caller can end a pairing run early, just as connect's final
     * observer does when the run completes.
     */
    public void stop() {
        _espApiImpl.stop();
    }

}
