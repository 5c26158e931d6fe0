/*
 * Verdict from HttpRetryManager; the defaults mean stop and do not wait.
 */
package com.valdetec.webclient2.main;

class ShouldRetryResponse {
    boolean shouldRetry = false;
    long sleepDuration = 0;
}
