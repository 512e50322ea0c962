/*
 * Collects OpenGraph "og:" properties from some content into a TLOpenGraphInfo. A subclass
 * implements doParse to pull name/value pairs out of the content and hands each one to
 * processProperty. parse runs doParse and then finishParse, but only for non-empty content.
 * processProperty files nested pairs such as "og:image:width" under the newest entry with the base
 * name, and gives image, video and audio entries a media type. finishParse lets every entry
 * finish, then copies the type, title and image uri onto the info.
 */
package com.raldator.common.protocol;

import com.raldator.common.protocol.TLOpenGraphInfo.PropContent;
import com.raldator.common.protocol.TLOpenGraphInfo.PropRaw;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses opengraph metadata.
 */
public abstract class TLParserOpengraph {
	
	public static class ParserOpenGraphException extends Exception {
		private static final long serialVersionUID = 1l;
	}

	/** Underlying content. */
	protected final String content;
	
	/** Debug mode. */
	protected final boolean debug;
	
	/** Application logging support. */
	private final Logger logger;
	
	/** Parsed result. */
	private final TLOpenGraphInfo info = new TLOpenGraphInfo();
	
	/** Property name regex. */
	private final Pattern propertyNamePattern = Pattern.compile("og\\:\\w+");
	
	/** Nested property name regex. */
	private final Pattern nestedPropertyPattern = Pattern.compile("(og\\:\\w+)\\:(\\w+)");

	/**
	 * Constructs.
	 * @param logger application logging support 
	 * @param content underlying content
	 * @param debug debug mode
	 */
	public TLParserOpengraph(Logger logger, String content, boolean debug) {
		this.logger = logger;
		this.content = content;
		this.debug = debug;
	}

	/**
	 * Returns the parsed result.
	 */
	public TLOpenGraphInfo getInfo() {
		return info;
	}
	
	/**
	 * Parses the underlying content.
	 */
	public final void parse() {
		// Content that CommonUtils.isEmpty reports as empty skips both steps, so info is left as
		// it was constructed.
		if (!CommonUtils.isEmpty(content)) {
			doParse();
			finishParse();
		}
	}
	
	/**
	 * Leaf extract.
	 */
	protected abstract void doParse();
	
	/**
	 * Adds element to map.
	 * @param name element name
	 * @param value element value
	 */
	protected final void processProperty(String name, String value) {
		if (CommonUtils.isEmpty(name)) {
			if (debug) {
				logger.debug("TLParserOpengraph::processProperty: no property name");
			}

			return;
		}

		String mName = null;
		String mAttr = null;
		// The nested form is tried first. For "og:image:width", group 1 is "og:image" and group 2
		// is "width". A plain "og:title" fails this pattern and falls through to the single-name
		// pattern, which leaves mAttr null.
		Matcher matcher = nestedPropertyPattern.matcher(name);
		if (matcher.matches()) {
			mName = matcher.group(1);
			mAttr = matcher.group(2);
		}
		else if (propertyNamePattern.matcher(name).matches()) {
			mName = name;
		}
		else if (debug) {
			logger.debug("TLParserOpengraph::processProperty: not mine property n[" + name + "], v[" + value + "]");
		}
		
		// Names that match neither pattern, for example "twitter:card" or "og:a:b:c", stop here.
		if (mName == null) {
			return;
		}
		
		PropRaw p = null;
		// The scan runs backward, so the newest entry with this name gets the attribute. After two
		// "og:image" entries, "og:image:width" goes to the second one.
		int index = info.mProps.size() - 1;
		while (index >= 0) {
			if (CommonUtils.equalsNullSafe(mName, ((PropRaw) info.mProps.get(index)).mName)) {
				break;
			}
			--index;
		}
		// When setAttribute returns false, the code below starts a new entry with the same name
		// instead.
		if (index >= 0) {
			p = (PropRaw) info.mProps.get(index);
			if (p.setAttribute(mAttr, value)) {
				return;
			}
		}

		// Only image, video and audio entries are created as PropContent. finishParse relies on
		// this when it casts the og:image entry.
		if (CommonUtils.equalsNullSafe(mName, "og:image")) {
			p = new PropContent(PropContent.Type.IMAGE);
		}
		else if (CommonUtils.equalsNullSafe(mName, "og:video")) {
			p = new PropContent(PropContent.Type.VIDEO);
		}
		else if (CommonUtils.equalsNullSafe(mName, "og:audio")) {
			p = new PropContent(PropContent.Type.AUDIO);
		}
		else {
			p = new PropRaw();
		}

		// The entry is appended before its attribute is set, so later nested properties can find
		// it through the backward scan.
		p.mName = mName;
		info.mProps.add(p);
		p.setAttribute(mAttr, value);
	}
	
	private void finishParse() {
		for (PropRaw p : (ArrayList<PropRaw>) info.mProps) {
			p.finishParsing();
		}

		PropRaw pRaw = info.findProp("og:type");
		if (pRaw == null) {
			logger.debug("TLParserOpengraph::doParseEnd: no type property");
		}
		else if (CommonUtils.isEmpty(pRaw.mValue)) {
			logger.debug("TLParserOpengraph::doParseEnd: no type");
		}
		else if (pRaw.mValue.startsWith("video")) {
			info.mType = TLOpenGraphInfo.Type.VIDEO;
		}
		
		pRaw = info.findProp("og:title");
		if (pRaw != null) {
			info.mTitle = pRaw.mValue;
		}
		
		PropContent pContent = (PropContent)info.findProp("og:image");
		if (pContent != null) {
			info.mThumbnailUri = pContent.mUri;
		}
	}
}
