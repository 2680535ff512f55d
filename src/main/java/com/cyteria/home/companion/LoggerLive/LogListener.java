/*
 * Callback contract for receiving one log line at a time.
 */
package com.cyteria.home.companion.LoggerLive;

interface LogListener {
    void onAddLine(String logLine);
}
