package com.hihonor.android.util;

/** Stand-in for the vendor's exception thrown where a platform extension is not available. */
public class NoExtAPIException extends RuntimeException {
    public NoExtAPIException(String message) {
        super(message);
    }
}
