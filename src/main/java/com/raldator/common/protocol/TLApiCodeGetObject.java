/*
 * Outcome code for fetching an object: success, not found or denied.
 */
package com.raldator.common.protocol;

public enum TLApiCodeGetObject {

    SUCCEEDED,
    NOT_FOUND,
    ACCESS_DENIED;

    public static final long serialVersionUID = 1L;
}
