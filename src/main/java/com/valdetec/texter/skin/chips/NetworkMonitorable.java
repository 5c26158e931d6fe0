package com.valdetec.texter.skin.chips;

/**
 * Interface for notify network activity
 */
public interface NetworkMonitorable {

    /**
     * Called before a suggestion search starts.
     */
    void onStart();

    /**
     * Called when a search finishes or is cancelled.
     */
    void onEnd();
}
