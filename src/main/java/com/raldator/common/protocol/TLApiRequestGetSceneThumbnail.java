/*
 * Downloads a scene thumbnail image at one of the TLThumbnailSize widths. The caller sets the
 * scene id, size and nubbins flag before parseResponse builds the URL. processResponse accepts a
 * 404 as an empty result; otherwise it requires a 200 with binary or image content and a non-empty
 * body, and wraps the raw ResponseData in a ThumbnailResult.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.ResponseData;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

public class TLApiRequestGetSceneThumbnail extends ResponseApiRequest {

	/**
	 * Holds the downloaded bytes, or null data when the server had no thumbnail. toString reports
	 * only whether data is present, and every logger accepts it.
	 */
	public static class ThumbnailResult implements LevelFilter {

		public ResponseData data;

		@Override
		public String toString () {
			return ((this.data != null) ? "true" : "false");
		}
		
		@Override
		public boolean accepts (Logger logger) {
			return this.acceptsAtLevel (logger, 0);
		}

		@Override
		public boolean acceptsAtLevel (Logger logger, int level) {
			return true;
		}
	}

	private String							sceneId;
	private TLThumbnailSize					size;
	private boolean							includeNubbins;


	public TLApiRequestGetSceneThumbnail (ProtocolContext context, TLApiTarget target) {
		super (context, TLApi.GET_SCENE_THUMBNAIL, target);
	}


	/* -------------------------------------------------------- */
	/*
	 * public
	 */
	
	public static String buildThumbnailUrl (TLApiTarget target, String sceneId, TLThumbnailSize size, boolean includeNubbins) {
		// Builds the same URL as parseResponse without a request instance. size must not be null,
		// since its mSize is read.
		final UrlBuilder builder = new UrlBuilder (TLApi.GET_SCENE_THUMBNAIL.getUrl(target, sceneId, size.mSize, 10, "scaletowidth"));
		builder.params.put ("d", "404");
		builder.params.put ("withNubbins", Boolean.toString (includeNubbins));
		return builder.build ();
	}


	/* -------------------------------------------------------- */
	/*
	 * [ResponseApiRequest] implementation
	 */

	/*
	 * prepareRequest() -- prepare the HTTP call for execution
	 */

	@Override
	protected void parseResponse() {
		// setSize must have been called, since size.mSize is read here. Unlike the scene request,
		// no version, credentials or authorization parameters are added.
		final UrlBuilder builder = this.urlBuilder(this.sceneId, this.size.mSize, 10, "scaletowidth");
		builder.params.put ("d", "404");
		builder.params.put ("withNubbins", Boolean.toString (this.includeNubbins));
		this.url = builder.build ();
	}


	/* -------------------------------------------------------- */
	/*
	 * processResponse() -- process response after HTTP call is complete
	 */

	@Override
	protected TLRequestCompletion processResponse () {
		TLRequestCompletion res;

		do {
			// A 404 is a normal outcome: it completes with SUCCESS and a ThumbnailResult whose
			// data stays null.
			if (this.statusCode == 404) {
				this.response = new ThumbnailResult ();
				res = TLRequestCompletion.SUCCESS;
				break;
			} else if (this.statusCode != 200) {
				this.context.debug ("TLApiRequestGetSceneThumbnail::processResponse[" + this.name + "] - invalid http status " + this.statusCode);
				res = TLRequestCompletion.ERROR_API;
				break;
			}

			// The content type passes when it is application/octet-stream, alone or with the
			// ISO-8859-1 charset and compared without case, or when it starts with image/.
			if (!"application/octet-stream".equalsIgnoreCase (this.contentType) &&
				!"application/octet-stream;charset=ISO-8859-1".equalsIgnoreCase (this.contentType) &&
				!this.validateContentTypeStartsWith ("image/")) {
				res = TLRequestCompletion.ERROR_API;
				break;
			}

			if (this.responseData.length <= 0) {
				this.context.debug ("TLApiRequestGetSceneThumbnail::processResponse[" + this.name + "] - empty data");
				res = TLRequestCompletion.ERROR_API;
				break;
			}

			this.response = new ThumbnailResult ();
			((ThumbnailResult) this.response).data = this.responseData;
			res = TLRequestCompletion.SUCCESS;
		} while (false);

		return res;
	}


	/* -------------------------------------------------------- */
	/*
	 * instance -- configuration
	 */

	public void setSceneId (String id) {this.sceneId = id;}

	public void setSize (TLThumbnailSize value) {this.size = value;}

	public void setIncludeNubbins (boolean value) {this.includeNubbins = value;}
}
