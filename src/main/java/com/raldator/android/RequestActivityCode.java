package com.raldator.android;

/**
 * Request codes for activities started for a result; the ordinal is the code.
 */
public enum RequestActivityCode {
    /**
     * The ordinal is the request code, so only append here. Reordering or inserting entries would
     * change the codes of results that are still on their way back.
     */
    CAMERA,
    GALLERY,
    RECORD_VIDEO,
    PICK_VIDEO,
    PICK_VIDEO_TO_PLAY,
    EDIT_VIDEO,
    TRIM_VIDEO,
    GOOGLE_CONNECTION_RESOLUTION,
    GOOGLE_CODE_RESOLUTION
}
