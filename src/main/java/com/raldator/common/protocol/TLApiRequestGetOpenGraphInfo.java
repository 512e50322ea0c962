/*
 * Fetches Open Graph info for a page URL, either through an API endpoint that receives the page as
 * tlOrigUrl or by requesting the page itself. Subclasses supply the HTML parser through
 * createParser. processResponse checks the status and content type, parses the body text and
 * stores the parser's info as the response.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public abstract class TLApiRequestGetOpenGraphInfo extends ResponseApiRequest {

	private String 							pageUrl;
	private boolean							useDirectUrl;


	public TLApiRequestGetOpenGraphInfo (ProtocolContext context, TLApiTarget target) {
		super (context, TLApi.GET_OPENGRAPH_INFO, target);
	}

	
	/* -------------------------------------------------------- */
	/*
	 * instance -- configuration
	 */

	public void setUrl (String value)	{this.pageUrl = value;}

	public void setUseDirectUrl (boolean value) {this.useDirectUrl = value;}


	/* -------------------------------------------------------- */
	/*
	 * [ResponseApiRequest] implementation
	 */

	/*
	 * prepareRequest() -- prepare the HTTP call for execution, or use the
	 * given URL as is if direct HTTP access is requested.
	 */
	
	@Override
	protected void parseResponse() {
		// In direct mode the page URL is requested exactly as given, with no API parameters added.
		if (this.useDirectUrl) {
			this.url = this.pageUrl;
		} else {
			final UrlBuilder builder = this.urlBuilder();
			builder.params.put ("tlOrigUrl", this.pageUrl);
			this.url = builder.build ();
		}
	}


	/* -------------------------------------------------------- */
	/*
	 * processResponse() -- process response after HTTP call is complete
	 */

	@Override
	protected TLRequestCompletion processResponse () throws UnsupportedEncodingException {
		TLRequestCompletion res;

		do {
			// Only status 200 with a content type starting with text/html;charset=UTF-8 reaches
			// the parser; any other reply ends with ERROR_API. The do/while(false) block lets each
			// failed check break straight to the return.
			if (this.statusCode != 200) {
				this.context.debug ("TLApiRequestGetOpenGraphInfo::processResponse[" + this.name + "] - invalid http status " + this.statusCode);
				res = TLRequestCompletion.ERROR_API;
				break;
			}

			if (!this.validateContentTypeStartsWith ("text/html;charset=UTF-8")) {
				res = TLRequestCompletion.ERROR_API;
				break;
			}

			// The parser is created per response from the whole body as a string, and its info
			// replaces any earlier response.
			final TLParserOpengraph parser = this.createParser (this.responseData.asString ());
			parser.parse ();
			this.response = parser.getInfo ();

			res = TLRequestCompletion.SUCCESS;
		} while (false);

		return res;
	}


	/* -------------------------------------------------------- */
	/*
	 * abstract -- parser creation
	 */

	protected abstract TLParserOpengraph createParser (String html);
}
