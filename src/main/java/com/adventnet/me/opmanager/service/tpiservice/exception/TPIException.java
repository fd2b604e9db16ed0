package com.adventnet.me.opmanager.service.tpiservice.exception;

/**
 * A call to an integrated TPI that failed.
 */
public class TPIException extends Exception {

    public TPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
