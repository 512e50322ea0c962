package com.raldator.android.data.impl;

/**
 * The debug menu's switch for checking the network.
 */
public class NetworkChecker {

    /**
     * Starts on, so checks run until the debug menu turns them off.
     */
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
