/*
 * Checked exception that holds only a message and no cause.
 */
package com.belleria.faceu.sdk.common.inf.exception;

public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }
}
