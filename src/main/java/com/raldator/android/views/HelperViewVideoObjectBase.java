/*
 * Base viewer for video objects. It passes TLObjectType.VIDEO to the generic viewer base and keeps
 * its own reference to the ViewHost.
 */
package com.raldator.android.views;

import android.os.Bundle;

import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLVideo;

import java.util.EnumSet;

public abstract class HelperViewVideoObjectBase extends HelperViewObjectGenericViewerBase {
	/**
	 * The constructor passes the complement of this set, so the viewer gets every ObjectAttr
	 * except these four.
	 */
	private static final EnumSet defaultAttrs = EnumSet.of(
			ObjectAttr.CAN_DELETE,
			ObjectAttr.CAN_EDIT,
			ObjectAttr.SHOW_REMIX,
			ObjectAttr.CAN_REMIX
	);

	/**
	 * Casts the viewed object and throws ClassCastException if it is not a TLVideo.
	 */
	public TLVideo cancelGettingTouch() {
		return (TLVideo)object;
	}

	public HelperViewVideoObjectBase(ViewHost owner, CustomViewChromeClient chrome, Bundle state) {
		super(owner, TLObjectType.VIDEO, EnumSet.complementOf(defaultAttrs), chrome, state);
		this.owner = owner;
	}

	private final ViewHost owner;
}
