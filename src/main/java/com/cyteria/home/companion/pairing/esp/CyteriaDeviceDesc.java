/*
 * Gson fills it from the Wi-Fi reply's mac and host members; a getter returns null when the reply
 * lacked that member.
 */
package com.cyteria.home.companion.pairing.esp;

import com.google.gson.annotations.SerializedName;

/**
 * The device as it describes itself in its reply to the Wi-Fi details.
 */
public class CyteriaDeviceDesc {
    @SerializedName("mac")
    private String _mac;

    @SerializedName("host")
    private String _host;

    public String getMac() {
        return _mac;
    }

    public String getHost() {
        return _host;
    }
}
