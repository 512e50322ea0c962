/*
 * Outside events: connectivity change, storage change, network resume.
 */
package com.raldator.android.app;

public enum AppExternalEvent { CONNECTIVITY_STATE_CHANGED, STORAGE_STATE_CHANGED, NETWORK_RESUME; }
