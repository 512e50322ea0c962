/*
 * Shared base for link-type tag children that show an Open Graph preview image. loadOpenGraph
 * normalizes the subclass's getUrl, then either builds a result locally for image URLs or starts a
 * fetch whose response comes back through OpenGraphDataCallback. The returned Action is kept in
 * loadRequest, so a second load is skipped while one is pending, and cancelRequest and onHidden
 * can cancel it. applyOpenGraph keeps only a complete, non-empty and changed result, and
 * updateImageView passes its thumbnail URI to the HelperViewLinkImage. Static helpers normalize
 * URLs, classify image URLs and derive a display host.
 */
package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.protocol.TLOpenGraphInfo;
import com.raldator.common.protocol.TLOpenGraphInfo.Type;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

/** Base for tag child link views. */
public abstract class TagChildLinkBase extends ViewSceneComposer.BubbleChildListener {
	// pending open graph request
	Action loadRequest;
	/**
	 * Last accepted Open Graph response; it is kept across cancels so the preview stays visible,
	 * and only clearOpenGraph clears it.
	 */
	Response openGraphData;
	// state
	protected final HelperViewLinkImage imageHolder = new HelperViewLinkImage(new LinkViewCallbacks(this),
			R.id.tag_link_image_default, R.id.tag_link_image_active, R.id.tag_link_image_active, R.id.tag_link_image_progress);

	public TagChildLinkBase(ViewSceneComposer.ViewNubbinBubble owner, View view, ViewBubble.ButtonType buttonMode, Bundle state) {
		super(owner, view, buttonMode, state);
	}

	// cancel only; don't clear the open graph data... if it's there keep showing it
	protected void cancelRequest() {
		if (loadRequest != null) {
			loadRequest.run(); // cancel (if pending)
			loadRequest = null;
		}
	}

	/**
	 * An empty URL or one without an image extension is GENERIC; unlike getLinkType, this method
	 * does not normalize its input.
	 */
	public static Type typeForUrl(String url) {
		Type u = null;
		if (! TextUtils.isEmpty(url) && isImageUrl(url)) {
			u = Type.IMAGE;
		}
		if (u == null) {
			u = Type.GENERIC;
		}
		return u;
	}
	/** Return type for url, 'generic' assumed. */
	protected final Type getLinkType() {
		Type u = null;
		String url = getUrl();
		url = normalizeUrl(url);
		if (! TextUtils.isEmpty(url)) {
			u = typeForUrl(url);
		}
		if (u == null) {
			u = Type.GENERIC;
		}
		return u;
	}

	protected final void loadOpenGraph(boolean forceCacheBust) {
		// check if clear to make request
		if (loadRequest == null) {
			String url = getUrl();
			url = normalizeUrl(url);
			if (! TextUtils.isEmpty(url)) {
				LoadResult holder;
				Type u = typeForUrl(url);
				if (u == Type.IMAGE) {
					// image urls need no request: fill in the result directly
					TLOpenGraphInfo fakeResult = new TLOpenGraphInfo();
					fakeResult.mType = u;
					fakeResult.mThumbnailUri = url;
					// The Action is null here, so loadRequest stays null and the image helper sees
					// no load outstanding.
					holder = new LoadResult(new Response(new ResourceMeta(), fakeResult), null);
				} else {
					// The immediate response may already be complete; otherwise the data arrives
					// later through OpenGraphDataCallback.
					holder = fetchItemWithFlag(url, false, new OpenGraphDataCallback(this));
				}
				// The request is stored before applying so updateImageView sees whether a load is
				// still outstanding; forceCacheBust is forwarded as updateImageView's animate
				// flag.
				loadRequest = holder.request;
				applyOpenGraph(holder.response);
				updateImageView(forceCacheBust);
			}
		}
	}

	// initialize open graph data
	boolean applyOpenGraph(Response result) {
		boolean changed = false;
		result = Response.castTo(TLOpenGraphInfo.class, result);
		if (Response.isComplete(result)) {
			TLOpenGraphInfo graphData = (TLOpenGraphInfo) result.payload;
			// Empty info is ignored, so earlier data isn't replaced by a blank result, and a
			// repeat response carrying the same data reports no change.
			if (! graphData.isEmpty()) {
				// compare to previous payload for same-ness
				boolean samePayload = Response.samePayload(openGraphData, result);
				if (! samePayload) {
					openGraphData = result;
					changed = true;
					TLALogger.debug("TagChildLinkBase::[" + this.getClass() + "]::setOpenGraphData: data:" + openGraphData.payload + " uri[" + getUrl() + "]");
				}
			}
		}
		return changed;
	}

	/**
	 * Passes a null key when no data has been accepted, along with whether a load is still
	 * pending.
	 */
	protected void updateImageView(boolean animate) {
		// set-up view with the thumbnail uri
		imageHolder.setImageKey(Response.isComplete(openGraphData) ? ((TLOpenGraphInfo) openGraphData.payload).mThumbnailUri : null, loadRequest != null, animate);
	}

	// open graph info, if loaded
	protected final TLOpenGraphInfo getOpenGraphInfo() {
		return Response.isComplete(openGraphData) ? (TLOpenGraphInfo) openGraphData.payload : null;
	}
	// open graph title, if loaded
	protected final String getOpenGraphTitle() {
		return Response.isComplete(openGraphData) ? ((TLOpenGraphInfo) openGraphData.payload).mTitle : null;
	}

	protected final void clearOpenGraph() {
		cancelRequest(); // cancel before clear
		openGraphData = null;
	}

	protected abstract String getUrl();

	public static String normalizeUrl(String url) {
		String result = null; // trims, adds http:// when a scheme is missing
		if (! TextUtils.isEmpty(url)) {
			url = url.trim();
			if (! TextUtils.isEmpty(url)) {
				if (Character.isLetter(url.charAt(0))) {
					if (! Pattern.matches("^[a-zA-Z]+://.*", url)) {
						url = "http://" + url;
					}
				}
				result = url;
			}
		}
		return result;
	}

	/** Returns non-empty host string, for display purposes. */
	public static String getDisplayHost(String url) {
		String result = null;
		if (! TextUtils.isEmpty(url)) {
			url = url.trim();
			if (! TextUtils.isEmpty(url)) {
				String mUrl = normalizeUrl(url);
				if (! TextUtils.isEmpty(mUrl)) {
					URI mUri = null;
					try {
						mUri = new URI(mUrl);
					} catch (URISyntaxException e) {
						TLALogger.debug("TagChildLinkBase::calcLinkShowString: not a URI: value[" + url + "] uri.s[" + mUrl + "]");
						return url;
					}
					result = mUri.getHost();
					if (TextUtils.isEmpty(result)) {
						if (TextUtils.isEmpty(result)) {
							result = mUri.getAuthority();
							if (! TextUtils.isEmpty(result)) {
								if (mUri.getPort() < 0 && TextUtils.isEmpty(mUri.getUserInfo())) {
									return result;
								}
							}
						}
						TLALogger.debug("TagChildLinkBase::calcLinkShowString: no host: value[" + url + "] uri.s[" + mUrl + "] authority[" + mUri.getAuthority() + "] port=" + mUri.getPort() + " userinfo[" + mUri.getUserInfo() + "]");
						result = mUri.getRawPath();
						if (TextUtils.isEmpty(result)) {
							TLALogger.debug("TagChildLinkBase::calcLinkShowString: no path: value[" + url + "] uri.s[" + mUrl + "]");
							result = mUri.getRawQuery();
							if (TextUtils.isEmpty(result)) {
								TLALogger.debug("TagChildLinkBase::calcLinkShowString: no query: value[" + url + "] uri.s[" + mUrl + "]");
								result = mUri.getRawFragment();
								if (TextUtils.isEmpty(result)) {
									TLALogger.debug("TagChildLinkBase::calcLinkShowString: no fragment: value[" + url + "] uri.s[" + mUrl + "]");
									result = url;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	public static boolean isImageUrl(String value) {
		final String extensions[] = new String[]{".png", ".jpg", ".jpeg", ".gif"};
		if (!TextUtils.isEmpty(value)) {
			value = value.toLowerCase(Locale.US);
			int end = value.indexOf('?');
			if (end < 0) {
				end = value.length();
			}
			for (String ext : extensions) {
				// Skips extensions longer than the available text so the substring start can't go
				// negative.
				if (end >= ext.length()) {
					String test = value.substring(end - ext.length(), end);
					if (ext.equals(test)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// cancel request and clear image
	@Override public void onHidden() {
		cancelRequest(); // cancel
		imageHolder.detach(); // cancel, clear image
		super.onHidden();
	}

	/** Subclass overrides to process bitmap. */
	protected boolean handleSetImage(Bitmap image) {
		// The result goes back to HelperViewLinkImage through LinkViewCallbacks; this default
		// returns false.
		return false;
	}
}
