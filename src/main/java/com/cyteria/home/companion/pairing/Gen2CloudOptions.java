/*
 * Carries the backend settings a device is provisioned for; EspBleApi serializes it with Gson into
 * the cloud request, so each SerializedName is the JSON key the device receives.
 */
package com.cyteria.home.companion.pairing;

import com.google.gson.annotations.SerializedName;

/**
 * The backend a device is provisioned for. Every field is sent to the device as it is.
 */
public class Gen2CloudOptions {
    @SerializedName("functionsUrl")
    private String _functionsUrl;
    @SerializedName("region")
    private String _region;
    @SerializedName("projectId")
    private String _projectId;
    @SerializedName("mqttUrl")
    private String _mqttUrl;
    /**
     * An int, so Gson always writes it, as 0 when the caller passed 0, while String fields that
     * are null are left out of the request.
     */
    @SerializedName("mqttPort")
    private int _mqttPort;
    @SerializedName("option1")
    private String _option1;
    @SerializedName("option2")
    private String _option2;
    @SerializedName("option3")
    private String _option3;
    @SerializedName("registry")
    private String _registry;
    @SerializedName("ntpServer")
    private String _ntpServer;

    /**
     * All values are stored as given, with no checks.
     */
    public Gen2CloudOptions(String functionsUrl, String region, String projectId, String mqttUrl, int mqttPort,
                            String option1, String option2, String option3, String registry, String ntpServer) {
        _functionsUrl = functionsUrl;
        _region = region;
        _projectId = projectId;
        _mqttUrl = mqttUrl;
        _mqttPort = mqttPort;
        _option1 = option1;
        _option2 = option2;
        _option3 = option3;
        _registry = registry;
        _ntpServer = ntpServer;
    }
}
