package com.raldator.android;

/**
 * Marks fragments that may be activated without a logged in user.
 */
public interface LoginExemptFragment {
}
