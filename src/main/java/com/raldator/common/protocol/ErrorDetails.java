/*
 * Holds the error code and description of an API error reply; only the code "validation_error"
 * counts as a validation error.
 */
package com.raldator.common.protocol;

public class ErrorDetails {

    public String code;
    public String description;

    @Override
    public String toString() {
        return "{code:[" + code + "], desc:[" + description + "]}";
    }
    public boolean isValidationError() {
        return "validation_error".equals(code);
    }
}
