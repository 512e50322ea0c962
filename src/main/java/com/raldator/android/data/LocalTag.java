/*
 * Models an editable tag on a scene: editor state, design type, bounds, text, link, nubbin, server
 * uuid, changed-field flags, optional content and a map of extras. It is built empty, copied from
 * another LocalTag or filled from a protocol TLTag, and toProtocolTag turns it back into a TLTag,
 * deciding by state and export type whether to send it at all. The extras accessors convert
 * between strings and longs on read.
 */
package com.raldator.android.data;

import android.graphics.RectF;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLTag;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;

import java.util.HashMap;

public class LocalTag
	implements Describable
{
	/**
	 * Each type carries its code, a nubbin name and whether it may hold content; only IMAGE and
	 * VIDEO_TL_LOCAL allow content.
	 */
	public enum DesignType {
		TEXT("text", "redtarget", false),
		IMAGE("image", "redimage", true),

		LINK("link", "redlargetarget", false),
		YOUTUBE("youtube", "redplay", false),

		VIDEO_TL_REMOTE("videotlremote", "redplay", false),
		VIDEO_TL_LOCAL("videotllocal", "redplay", true),
		;

		public final String mCode;
		public final String mNubbin;
		public final boolean mContentAllowed;

		private DesignType(String code, String nubbin, boolean contentAllowed) {
			mCode = code;
			mNubbin = nubbin;
			mContentAllowed = contentAllowed;
		}

		/**
		 * Linear scan; null, empty or unknown codes give null.
		 */
		public static DesignType fromCode(String code) {
			DesignType dt = null;

			if ( CommonUtils.isEmpty(code) ) {
				return null;
			}

			for (DesignType d: values()) {
				if ( d.mCode.equals(code) ) {
					dt = d;
					break;
				}
			}

			return dt;
		}
	}

	public enum StateEditor {
		NEW("new"),
		TO_UPDATE("toupdate"),
		TO_REMOVE("toremove"),
		REMOTE("remote"),
		REMOVED("removed"),
		;

		public final String mCode;

		private StateEditor(String code) {
			mCode = code;
		}

		public static StateEditor fromCode(String code) {
			StateEditor st = null;

			if ( CommonUtils.isEmpty(code) ) {
				return null;
			}

			for (StateEditor s: values()) {
				if ( s.mCode.equals(code) ) {
					st = s;
					break;
				}
			}

			return st;
		}
	}

	public LocalTag()
	{
	}

	/**
	 * Bounds are copied by value and extras entries go into this tag's own map, so later puts do
	 * not reach orig, though the values are shared. Content is rebuilt through LocalContent's copy
	 * constructor when deepCopyContent is set and shared otherwise. A null orig leaves the
	 * defaults.
	 */
	public LocalTag(LocalTag orig, boolean deepCopyContent, boolean forExport)
	{
		if ( null != orig ) {
			state = orig.state;
			designType = orig.designType;
			bounds.set(orig.bounds);
			title = orig.title;
			link = orig.link;
			nubbin = orig.nubbin;

			remoteUuid = orig.remoteUuid;
			uploadFlags = orig.uploadFlags;

			extras.putAll(orig.extras);

			if ( null != orig.content ) {
				if ( deepCopyContent ) {
					this.content = new LocalContent(orig.content, forExport);
				} else {
					this.content = orig.content;
				}
			}
		}
	}

	public LocalTag(LocalTag orig, boolean forExport)
	{
		this(orig, forExport, false);
	}

	/**
	 * Takes bounds, title, link and nubbin from the protocol tag; designType, content and extras
	 * stay unset, and orig.mBrief must be non-null.
	 */
	public LocalTag(TLTag orig, boolean remote)
	{
		if ( null != orig ) {
			if ( !remote ) {
				state = StateEditor.REMOTE;
			}

			bounds.set(orig.mLeft, orig.mTop, orig.mRight, orig.mBottom);
			title = orig.mBrief.mTitle;
			link = orig.mLink;
			nubbin = orig.mNubbin;

			if ( !remote ) {
				remoteUuid = orig.mBrief.mUuid;
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("st:").append(state);
		sb.append(", dt:").append(designType);
		sb.append(", r[").append(bounds).append("]");
		sb.append(", t[").append(title).append("]");
		sb.append(", l[").append(link).append("]");
		sb.append(", n[").append(nubbin).append("]");
		sb.append(", content:").append(content);
		sb.append(", uuid.r[").append(remoteUuid).append("]");
		sb.append(", ftou:").append( Integer.toHexString(uploadFlags) );
		sb.append(", extras[").append(extras).append("]");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Same as toString without the title.
	 */
	@Override
	public String describe()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("st:").append(state);
		sb.append(", dt:").append(designType);
		sb.append(", r[").append(bounds).append("]");
		// the title is left out here
		sb.append(", l[").append(link).append("]");
		sb.append(", n[").append(nubbin).append("]");
		sb.append(", content:").append(content);
		sb.append(", uuid.r[").append(remoteUuid).append("]");
		sb.append(", ftou:").append(Integer.toHexString(uploadFlags));
		sb.append(", extras[").append(extras).append("]");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Returns null when nothing is to be sent: always for TO_REMOVE and REMOVED, and for UPLOAD
	 * also for REMOTE and for TO_UPDATE with none of bits 1, 2, 4 and 8 set. objectBrief must be
	 * non-null.
	 */
	public TLTag toProtocolTag(LocalObject.ExportType et, TLObjectBrief objectBrief, int ordinal) {
		TLTag tag = null;

		if ( state == StateEditor.TO_REMOVE || state == StateEditor.REMOVED ) {
			return null;
		}

		if ( et == LocalObject.ExportType.UPLOAD ) {
			if ( state == StateEditor.REMOTE ) {
				return null;
			}

			if ( state == StateEditor.TO_UPDATE ) {
				// Send only the fields changed since the last upload
				int flags = 0;
				if ( 0 != (uploadFlags & 1) ) {
					flags |= 1;
				}
				if ( 0 != (uploadFlags & 4) ) {
					flags |= 4;
				}
				if ( 0 != (uploadFlags & 2) ) {
					flags |= 2;
				}
				if ( 0 != (uploadFlags & 8) ) {
					flags |= 8;
				}

				if ( flags == 0 ) {
					return null;
				}

				tag = new TLTag();
				tag.mFlags = flags;
			}
		}

		// UI exports, and NEW tags on upload, get a fresh tag with default flags; every field
		// below is filled in all cases.
		if ( tag == null ) {
			tag = new TLTag();
		}

		tag.mBrief.mTarget = objectBrief.mTarget;
		tag.mBrief.mTitle = title;
		// The ordinal becomes the local id as a decimal string, so 3 gives "3".
		tag.mBrief.mUuidLocal = Integer.toString(ordinal);
		tag.mBrief.mUuid = remoteUuid;

		tag.mLeft = bounds.left;
		tag.mTop = bounds.top;
		tag.mRight = bounds.right;
		tag.mBottom = bounds.bottom;
		tag.mNubbin = nubbin;

		// For content-driven tags, include the link to the newly uploaded content instead
		if ( null != content ) {
			// With content present its remoteUri is used even when null; link is used only for
			// tags without content.
			tag.mLink = content.remoteUri;
		} else {
			tag.mLink = link;
		}

		return tag;
	}

	public void putStringExtra(String name, String value) {
		extras.put(name, value);
	}

	public String getStringExtra(String name) {
		String value = null;

		Object obj = extras.get(name);

		// A Long is returned as its decimal string and stored back as that String; a missing key
		// or any other type gives null.
		if ( obj instanceof String ) {
			value = (String) obj;
		} else if ( obj instanceof Long ) {
			value = ((Long) obj).toString();

			// Just in case, overwrite it with the correct value
			extras.put(name, value);
		} else {
			// Anything else is not a string value
		}

		return value;
	}

	public void putLongExtra(String name, long value) {
		extras.put(name, value);
	}

	public long getLongExtra(String name) {
		long value = 0;

		Object obj = extras.get(name);

		// A String that parses is returned and stored back as a Long; an unparsable String or a
		// missing key gives 0.
		if ( obj instanceof Long ) {
			value = (Long) obj;
		} else if ( obj instanceof String ) {
			try {
				value = Long.parseLong((String) obj);
				extras.put(name, value);
			} catch (NumberFormatException e) {
				// Ignore
			}
		} else {
			// Anything else is not a long value
		}

		return value;
	}

	/**
	 * Stored as 1 or 0, so getBooleanExtra reads any non-zero long, or a string parsing to one, as
	 * true.
	 */
	public void putBooleanExtra(String name, boolean value) {
		putLongExtra(name, value ? 1 : 0);
	}

	public boolean getBooleanExtra(String name) {
		return 0 != getLongExtra(name);
	}

	public boolean hasRemoteUuid() {
		return !CommonUtils.isEmpty(remoteUuid);
	}

	public StateEditor state = StateEditor.NEW;
	public DesignType designType;

	public final RectF bounds = new RectF();
	public String title;
	public String link;
	public String nubbin;

	public String remoteUuid; // uuid of the tag issued by the server, after upload
	/**
	 * toProtocolTag reads only bits 1, 2, 4 and 8 of this.
	 */
	public int uploadFlags; // the set of fields we've changed since the last upload

	public LocalContent content; // Contents for the tag, if present

	public final HashMap extras = new HashMap();
}
