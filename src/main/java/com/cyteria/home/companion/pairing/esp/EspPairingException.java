/*
 * Checked exception for ESP pairing failures that carries an integer error code alongside its
 * message.
 */
package com.cyteria.home.companion.pairing.esp;

public class EspPairingException extends Exception {
    public static final int GENERAL_ERROR_CODE = -1;

    /**
     * Stays -1 unless the two-argument constructor supplies a code.
     */
    private int _errorCode = GENERAL_ERROR_CODE;

    public EspPairingException(String message) {
        super(message);
    }

    public EspPairingException(String message, int errorCode) {
        super(message);
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
