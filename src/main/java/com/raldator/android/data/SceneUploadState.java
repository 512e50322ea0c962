/*
 * Lists the upload states of a scene with lowercase codes; fromCode maps a code back by linear
 * scan and returns null for null, empty or unknown codes.
 */
package com.raldator.android.data;

import com.raldator.common.root.CommonUtils;

/**
 * The scene upload state
 */
public enum SceneUploadState
{
	RUNNING("running"),
	PAUSE("pause"),
	SUCCEEDED("succeeded"),
	FAILED("failed"),
	; // eof enum

	private SceneUploadState(String code) {
		mCode = code;
	}

	public static SceneUploadState fromCode(String code) {
		if ( CommonUtils.isEmpty(code) ) {
			return null;
		}

		for (SceneUploadState vs: values()) {
			if ( vs.mCode.equals(code) ) {
				return vs;
			}
		}

		return null;
	}

	public final String mCode;

}
