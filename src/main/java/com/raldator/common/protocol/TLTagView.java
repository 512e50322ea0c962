/*
 * Describes how a tag is displayed: a uri, a view type, content and external content uris, a
 * thumbnail, a size and a title. matches compares every field except the title, and hashCode uses
 * that same set. acceptsAtLevel requires a uri and a type. It then requires a content uri for
 * video and iframe views, or a thumbnail uri for image views; generic views need neither.
 * Type.fromCode turns a text code back into a view type.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

import java.io.Serializable;

/**
 * Holds tag view details.
 */
public class TLTagView implements ItemMatcher, LevelFilter, Describable, Serializable {
	/** Unavailable (unspecified) tag view. */
	public static final TLTagView EMPTY = new TLTagView();

	public static final long serialVersionUID = 6l;
	
	public String mUri;
	public Type mType;
	public String mUriContent;
	public String mUriContentExternal;
	public String mUriThumbnail;
	public int mWidth;
	public int mHeight;
	/**
	 * The title is left out of matches and hashCode, so two views that differ only in title are
	 * equal.
	 */
	public String mTitle;

	/**
	 * Constructs.
	 */
	public TLTagView() {
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return
			"{u[" + mUri + "]" + 
			", y:" + mType + 
			", c[" + mUriContent + "]" + 
			", c.ext[" + mUriContentExternal + "]" +
			", thumb[" + mUriThumbnail + "]" + 
			", w:" + mWidth + 
			", h:" + mHeight + 
			", title[" + mTitle + "]" + "}";
	}

	/** {@inheritDoc} */
	@Override
	public String describe() {
		return
			"{u[" + mUri + "]" + 
			", y:" + mType + 
			", c[" + mUriContent + "]" + 
			", c.ext[" + mUriContentExternal + "]" +
			", thumb[" + mUriThumbnail + "]" + 
			", w:" + mWidth + 
			", h:" + mHeight + 
			", title[" + mTitle + "]" + "}";
	}

	/**
	 * Tag view.
	 */
	public enum Type {
		/**
		 * IFRAME and GENERIC have null codes, so fromCode never returns them. Only "image" and
		 * "video" parse.
		 */
		IFRAME(null),
		IMAGE("image"),
		VIDEO("video"),
		GENERIC(null);
		
		public static final long serialVersionUID = 3l;
		
		public final String mCode;
		
		private Type(String code) {
			this.mCode = code;
		}
		
		/**
		 * Parses code.
		 * @param code code to parse
		 * @return code bean, or null, if code is invalid or unknown
		 */
		public static Type fromCode(String code) {
			// Empty input returns null before the loop, which keeps code non-null for
			// equalsIgnoreCase.
			if (CommonUtils.isEmpty(code)) {
				return null;
			}
			
			Type[] spTypes = Type.values();
			for (int i = 0; i < spTypes.length; ++i) {
				// The comparison ignores case, so "VIDEO" yields VIDEO. equalsIgnoreCase(null) is
				// false, which skips the constants that have null codes.
				if (code.equalsIgnoreCase(spTypes[i].mCode)) {
					return spTypes[i];
				}
			}
			
			return null;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return matches(obj, 0);
	}
	
	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int result = mUri != null ? mUri.hashCode() : 0;
		result = 31 * result + (mType != null ? mType.hashCode() : 0);
		result = 31 * result + (mUriContent != null ? mUriContent.hashCode() : 0);
		result = 31 * result + (mUriContentExternal != null ? mUriContentExternal.hashCode() : 0);
		result = 31 * result + (mUriThumbnail != null ? mUriThumbnail.hashCode() : 0);
		result = 31 * result + mWidth;
		result = 31 * result + mHeight;
		return result;
	}
	
	/**
	 * Compares with another item.
	 * @param obj object to match.
	 * 
	 * @return true, if the items match
	 */
	@Override
	public boolean matches(Object obj, int level) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof TLTagView)) {
			return false;
		}
		TLTagView that = (TLTagView)obj;
		
		if (!CommonUtils.equalsNullSafe(this.mUri, that.mUri)) {
			return false;
		}
		// Enum constants are singletons, so != is an identity test that also covers null on either
		// side.
		if (this.mType != that.mType) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mUriContent, that.mUriContent)) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mUriContentExternal, that.mUriContentExternal)) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mUriThumbnail, that.mUriThumbnail)) {
			return false;
		}
		if (this.mWidth != that.mWidth) {
			return false;
		}
		if (this.mHeight != that.mHeight) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks that the item conforms to the required level.
	 * @return true, if the item is valid
	 */
	@Override
	public boolean accepts(Logger logger) {
		return acceptsAtLevel(logger, 0);
	}

	/** {@inheritDoc} */
	@Override
	public boolean acceptsAtLevel(Logger logger, int level) {
		// The checks return at the first failure, so only one reason is logged. The level argument
		// is not used.
		if (CommonUtils.isEmpty(mUri)) {
			if (logger != null) {
				logger.debug("TLTagView::isValidWithOptions: no uri: " + this); 
			}
			
			return false;
		}
		
		if (mType == null) {
			if (logger != null) {
				logger.debug("TLTagView::isValidWithOptions: no type: " + this);
			}
			
			return false;
		}
		
		// GENERIC has no case, so both flags stay false and it needs only a uri and a type.
		boolean needsContent = false;
		boolean needsThumbnail = false;
		switch (mType) {
		case IMAGE:
			needsContent = false;
			needsThumbnail = true;
			break;
			
		case VIDEO:
			needsContent = true;
			needsThumbnail = false;
			break;
			
		case IFRAME:
			needsContent = true;
			needsThumbnail = false;
			break;
		}
		
		// For example, a VIDEO or IFRAME view without a content uri fails here, and an IMAGE view
		// without a thumbnail fails at the next check.
		if (needsContent && CommonUtils.isEmpty(mUriContent)) {
			if (logger != null) {
				logger.debug("TLTagView::isValidWithOptions: no required content uri: " + this);
			}
			
			return false;
		}
		
		if (needsThumbnail && CommonUtils.isEmpty(mUriThumbnail)) {
			if (logger != null) {
				logger.debug("TLTagView::isValidWithOptions: no required thumbnail uri: " + this);
			}
			
			return false;
		}

		return true;
	}
}
