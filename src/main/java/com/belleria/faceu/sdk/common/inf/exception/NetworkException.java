/*
 * Checked exception that carries only a message string.
 */
package com.belleria.faceu.sdk.common.inf.exception;

public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }
}
