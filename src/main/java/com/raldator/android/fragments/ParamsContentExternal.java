/*
 * Describes content handed in from outside the app, typically by a share Intent, as text, an image
 * URI or a link. forIntent reads the MIME type, EXTRA_TEXT and EXTRA_STREAM to pick a type. It
 * chooses an image when a stream comes with an image MIME type; otherwise it chooses text,
 * upgraded to a link when the text contains links. acceptsAtLevel then requires text for TEXT and
 * a URI for IMAGE or LINK. The Parcelable members carry type, text and uri in a fixed order.
 */
package com.raldator.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.raldator.android.TLActivityBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.tagchild.YouTubeBase;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

import java.util.ArrayList;

public class ParamsContentExternal implements Parcelable, LevelFilter, Describable {
	private ParamsContentExternal() {
	}

	public static enum Type {
		TEXT, IMAGE, LINK
	}

	/**
	 * Null when forIntent could not classify the intent; such instances fail acceptsAtLevel.
	 */
	public ParamsContentExternal.Type type;
	public String text;
	/**
	 * For IMAGE this is the shared stream's URI; for LINK it is the link chosen from the text.
	 */
	public String uri;

	@Override
	public String toString() {
		return "{t:" + this.type + ", text[" + this.text + "], uri[" + this.uri + "]}";
	}

	@Override
	public String describe() {
		return "{t:" + this.type + ", text[" + this.text + "], uri[" + this.uri + "]}";
	}

	@Override
	public boolean equals(Object o) {
		boolean result = (this == o);
		if (!result) {
			result = (o instanceof ParamsContentExternal);
			if (result) {
				ParamsContentExternal lhs = (ParamsContentExternal) o;
				result = (this.type == lhs.type);
				if (result)
					result = CommonUtils.equalsNullSafe(this.text, lhs.text);
				if (result)
					result = CommonUtils.equalsNullSafe(this.uri, lhs.uri);
			}
		}

		return result;
	}

	@Override
	public boolean accepts(Logger log) {
		return acceptsAtLevel(log, 0);
	}

	@Override
	public boolean acceptsAtLevel(final Logger log, final int level) {
		boolean wantText = false;
		boolean wantUri = false;

		boolean result = true;
		if (result) {
			result = (this.type != null);
			if (!result && (log != null)) {
				log.debug("ParamsContentExternal::isValidWithOptions: no type: " + CommonUtils.describe(this));
			}
		}

		// check type
		if (result) {
			switch (this.type) {
				case TEXT:
					wantText = true;
					break;
				case IMAGE:
				case LINK:
					wantUri = true;
					break;
			}
		}

		// check presence
		if (result) {
			// TEXT needs non-empty text, and IMAGE and LINK need a non-empty uri; the field the
			// type does not use is not checked.
			result = !wantText || !CommonUtils.isEmpty(this.text);
			if (!result && (log != null)) {
				log.debug("ParamsContentExternal::isValidWithOptions: no text: " + CommonUtils.describe(this));
			}
		}
		if (result) {
			result = !wantUri || !CommonUtils.isEmpty(this.uri);
			if (!result && (log != null)) {
				log.debug("ParamsContentExternal::isValidWithOptions: no uri: " + CommonUtils.describe(this));
			}
		}

		return result;
	}

    /**
     * Never returns null. With no intent, a failed stream read, or nothing usable, the result
     * keeps a null type.
     */
    public static ParamsContentExternal forIntent(Intent intent) {
        ParamsContentExternal result = new ParamsContentExternal();

        if (intent == null) {
            TLALogger.debug("ParamsContentExternal::forIntent: no intent");
        } else {
            String mime = intent.getType();
            if (CommonUtils.isEmpty(mime)) {
                TLALogger.debug("ParamsContentExternal::forIntent: no mime -- guess text/plain");
                // A missing MIME type counts as text, so any stream URI is dropped below and only
                // the text path can set the type.
                mime = "text/plain";
            }

            result.text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Whitespace-only text trims to empty and becomes null, so it cannot select TEXT.
            if (result.text != null) result.text = CommonUtils.nullIfEmpty(result.text.trim());

            Uri u = null;
            try {
                u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } catch (Throwable e) {
                TLALogger.error("ParamsContentExternal::forIntent: getParcelableExtra failed", e);
                // Returned early with at most the trimmed text and no type.
                return result;
            }
            if (u != null) {
                result.uri = CommonUtils.nullIfEmpty(u.toString());
            }

            // A stream URI is kept only with an image/ MIME type; otherwise it is discarded and
            // the text, if any, decides the type. Shared text alongside an image is kept, with the
            // type IMAGE.
            if (result.uri != null) {
                if (mime.startsWith("image/")) {
                    result.type = Type.IMAGE;
                } else {
                    result.uri = null;
                }
            }

            if ((result.uri == null) && (result.text != null)) {
                result.type = Type.TEXT;
                // extract link
                ArrayList<String> linksList = FragmentEditScene.extractLinks(result.text);
                // With links present, the type becomes LINK. Searching from the end, uri takes the
                // last link with a video id, else the last link resolving to a video object brief,
                // else simply the last link. For example, with links A, B, C where only B is a
                // video link, uri is B.
                if (!CommonUtils.isEmpty(linksList)) {
                    result.type = Type.LINK;
                    // try finding the last video link
                    int i = linksList.size();
                    while (--i >= 0) {
                        String link = linksList.get(i);
                        if (YouTubeBase.extractVideoId(link, false) != null) {
                            result.uri = link;
                            break;
                        }
                    }
                    if (result.uri == null) {
                        // try finding the last web video link
                        i = linksList.size();
                        while (--i >= 0) {
                            String link = linksList.get(i);
                            if (TLActivityBase.fetchObjectGenericBriefFromUri(link, TLObjectType.VIDEO, false) != null) {
                                result.uri = link;
                                break;
                            }
                        }
                        if (result.uri == null)
                            result.uri = linksList.get(linksList.size() - 1);
                    }
                }
            }
        }

        return result;
    }


	// /////////////////////////////////////////////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////////////////////////////////////////////

	ParamsContentExternal(Parcel in) {
		// 0 means a null type and other values are the ordinal plus one, matching writeToParcel;
		// the reads follow the order of the writes.
		int i = in.readInt();
		if (i > 0)
			this.type = ParamsContentExternal.Type.values()[i - 1];

		this.text = in.readString();
		this.uri = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt((this.type != null) ? (this.type.ordinal() + 1) : 0);
		dest.writeString(this.text);
		dest.writeString(this.uri);
	}

	public static final Parcelable.Creator<ParamsContentExternal> CREATOR = new Parcelable.Creator<ParamsContentExternal>() {
		public ParamsContentExternal createFromParcel(Parcel in) {
			return new ParamsContentExternal(in);
		}

		public ParamsContentExternal[] newArray(int size) {
			return new ParamsContentExternal[size];
		}
	};

}
