package com.cyvatra.linkdr.linkdr20.common;

/**
 * What MainActivity reports to the meter download screen.
 */
public interface ReportListener {
    /** The connection state, as a string resource id. */
    void onStateChanged(int state);

    /** Finished (zero or more) or failed (negative). */
    void onConnectionResult(int result);

    void onDisconnected();

    /**
     * Takes the total first, then the count done.
     */
    void onProgress(int total, int done);
}
