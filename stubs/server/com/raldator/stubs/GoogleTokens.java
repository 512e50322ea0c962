// Stand-in for the Google sign-in token handed to the app's backend (GoogleTokenRequest and
// SignUpGoogleRequest send it as "google.accessToken"). The one rule, shared by the backend
// stand-in and any Google sign-in stand-in: token = "stub-google-token:" + account email.
package com.raldator.stubs;

public final class GoogleTokens {

    public static final String PREFIX = "stub-google-token:";

    private GoogleTokens() {}

    /** The token a Google sign-in stand-in hands out for the account with this email. */
    public static String tokenFor(String email) {
        // Unlike real Google tokens, this shows the email.
        return PREFIX + email;
    }

    /** The account email a token stands for, or null when it is not such a token. */
    public static String emailOf(String token) {
        if (token == null || !token.startsWith(PREFIX) || token.length() == PREFIX.length()) return null;
        return token.substring(PREFIX.length());
    }
}
