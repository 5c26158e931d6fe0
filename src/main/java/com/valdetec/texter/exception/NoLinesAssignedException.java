package com.valdetec.texter.exception;

import java.io.IOException;

/**
 * Thrown during account setup when the user has no line to work on (no default line, or an empty
 * line list).
 */
public class NoLinesAssignedException extends IOException {

    public NoLinesAssignedException(String message) {
        super(message);
    }
}
