/*
 * Reports read, write and notification outcomes; a failed write hands back the bytes it attempted.
 */
package com.cyteria.home.companion.ble;

public interface WHDataCallback {

    void onReadSuccess(byte[] data);

    void onWriteSuccess(byte[] data);

    void onReadFailed();

    void onWriteFailed(byte[] data);

    void onNotificationEnabled(boolean enabled);

}
