/*
 * Gson-mapped pairing response whose only field is the JSON "code" value.
 */
package com.cyteria.home.companion.pairing;

import com.google.gson.annotations.SerializedName;

public class EspPairingResponse {
    @SerializedName("code")
    private String _code;

    public EspPairingResponse(String code) {
        _code = code;
    }

    public String getCode() {
        return _code;
    }
}
