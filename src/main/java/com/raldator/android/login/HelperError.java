/*
 * Translates the outcome of a login or signup attempt into an ErrorInfo that holds a form field to
 * flag, a string resource id and a plain message. Both static methods walk the same ladder: a null
 * result, then the outer completion's internal, parse and network failures, then a missing or
 * unsuccessful token request, whose server error code picks a field-specific message. The first
 * matching branch wins. The three locals start from fallback values, and these are returned
 * unchanged when no branch changes them.
 */
package com.raldator.android.login;

import com.raldator.android.R;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.root.TLRequestCompletion;

public class HelperError {

    /**
     * Immutable result of the mapping. field tells the form which input to mark (NONE marks none),
     * messageId is a string resource for the user, and message is text taken from the failure or a
     * fixed fallback.
     */
    public static class ErrorInfo {
        public final Field field;
        public final int messageId;
        public final String message;
        public ErrorInfo(Field field, int messageId, String message) {
            this.field = field;
            this.messageId = messageId;
            this.message = message;
        }
    }

    public enum Field {
        NONE, LOGIN, EMAIL, PASSWORD
    }

    /**
     * The default messageId is error_service_unavailable, so a server error code not listed below
     * keeps that id with field NONE, while message carries the server's description.
     */
    public static ErrorInfo toLoginError(HelperLogin.LoginResult result, TLAAccountType type) {
        Field field = Field.NONE;
        int messageId = R.string.error_service_unavailable;
        String message = "internal error";

        if (result == null) {
            messageId = R.string.error_internal;
        } else if (result.completion == TLRequestCompletion.ERROR_INTERNAL) {
            messageId = R.string.error_internal;
        } else if (result.completion == TLRequestCompletion.ERROR_PARSE) {
            messageId = R.string.error_parse;
            message = "parse failed";
        } else if (result.completion == TLRequestCompletion.ERROR_NETWORK) {
            messageId = R.string.error_network;
            message = "network error";
        } else if (result.tokenRequest == null) {
            messageId = R.string.error_internal;
        } else if (result.tokenRequest.getCompletion() != TLRequestCompletion.SUCCESS) {
            messageId = R.string.error_service_unavailable;
            ErrorDetails tlError = result.tokenRequest.getErrorDetails();
            if (tlError == null) {
                // Without error details the status code becomes the message: a 503 reply yields
                // "HTTP 503".
                message = "HTTP "+ result.tokenRequest.getStatusCode();
            } else {
                message = tlError.description;
                if ("expired".equals(tlError.code)) {
                    messageId = R.string.error_timestamp;
                } else if ("invalid_email".equals(tlError.code)) {
                    field = Field.EMAIL;
                    messageId = R.string.error_signup_email_invalid_backend;
                } else if ("validation_error".equals(tlError.code) || "access_denied".equals(tlError.code)) {
                    // For other account types these codes leave messageId at service unavailable
                    // and field NONE, so only native accounts get the credentials message on the
                    // login field.
                    if (type == TLAAccountType.NATIVE) {
                        field = Field.LOGIN;
                        messageId = R.string.error_login_credentials_invalid;
                    }
                } else if ("unknown_user".equals(tlError.code)) {
                    field = Field.LOGIN;
                    messageId = R.string.error_login_credentials_invalid;
                } else if ("account_locked".equals(tlError.code)) {
                    field = Field.EMAIL;
                    messageId = R.string.error_signup_account_locked;
                }

            }
        } else {
            // Reached when the token request succeeded: a null outer completion counts as
            // internal, and any other value keeps the service-unavailable default with message
            // "internal error".
            if (result.completion == null) {
                messageId = R.string.error_internal;
            }
        }
        return new ErrorInfo(field, messageId, message);
    }

    /**
     * Same ladder as toLoginError, but the default is error_internal and there is no branch for a
     * successful token request, so that case returns error_internal with field NONE. This method
     * adds user_exists, password_too_short and password_invalid, and lacks unknown_user and
     * account_locked.
     */
    public static ErrorInfo toSignupError(HelperLogin.LoginResult result, TLAAccountType type) {
        Field field = Field.NONE;
        int messageId = R.string.error_internal;
        String message = "internal error";

        if (result == null) {
            messageId = R.string.error_internal;
        } else if (result.completion == TLRequestCompletion.ERROR_INTERNAL) {
            messageId = R.string.error_internal;
        } else if (result.completion == TLRequestCompletion.ERROR_PARSE) {
            messageId = R.string.error_parse;
            message = "parse failed";
        } else if (result.completion == TLRequestCompletion.ERROR_NETWORK) {
            messageId = R.string.error_network;
            message = "network error";
        } else if (result.tokenRequest == null) {
            messageId = R.string.error_internal;
        } else if (result.tokenRequest.getCompletion() != TLRequestCompletion.SUCCESS) {
            messageId = R.string.error_service_unavailable;
            ErrorDetails tlError = result.tokenRequest.getErrorDetails();
            if (tlError == null) {
                message = "HTTP "+ result.tokenRequest.getStatusCode();
            } else {
                message = tlError.description;
                if ("expired".equals(tlError.code)) {
                    messageId = R.string.error_timestamp;
                } else if ("invalid_email".equals(tlError.code)) {
                    field = Field.EMAIL;
                    messageId = R.string.error_signup_email_invalid_backend;
                } else if ("validation_error".equals(tlError.code) || "access_denied".equals(tlError.code)) {
                    if (type == TLAAccountType.NATIVE) {
                        field = Field.LOGIN;
                        messageId = R.string.error_login_credentials_invalid;
                    }
                } else if ("user_exists".equals(tlError.code)) {
                    field = Field.EMAIL;
                    messageId = R.string.error_signup_user_exists;
                } else if ("password_too_short".equals(tlError.code)) {
                    field = Field.PASSWORD;
                    messageId = R.string.error_signup_password_too_short;
                } else if ("password_invalid".equals(tlError.code)) {
                    field = Field.PASSWORD;
                    messageId = R.string.error_signup_password_invalid;
                }
            }
        }

        return new ErrorInfo(field, messageId, message);
    }

}
