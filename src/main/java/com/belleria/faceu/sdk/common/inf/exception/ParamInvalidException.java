/*
 * Checked exception with just a message; LivenessOperation throws it on bad settings.
 */
package com.belleria.faceu.sdk.common.inf.exception;

public class ParamInvalidException extends Exception {

    public ParamInvalidException(String message) {
        super(message);
    }
}
