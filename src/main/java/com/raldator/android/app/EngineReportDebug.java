/*
 * Contract for debug reporting of which login or signup method was used, one event for each method
 * and action.
 */
package com.raldator.android.app;

public interface EngineReportDebug {

    public static enum Event {

        LOGGED_VIA_EMAIL,
        LOGGED_VIA_FACEBOOK,
        LOGGED_VIA_TWITTER,
        LOGGED_VIA_GOOGLE,

        SIGNUP_VIA_EMAIL,
        SIGNUP_VIA_FACEBOOK,
        SIGNUP_VIA_TWITTER,
        SIGNUP_VIA_GOOGLE
    }

    public void reportEvent(Event event);
}
