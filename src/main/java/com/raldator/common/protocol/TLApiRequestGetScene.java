/*
 * Fetches one scene by id. parseResponse builds the URL with the scope, version, client
 * credentials and authorization. processResponse logs the body and runs a GetSceneListener, whose
 * parser stores a SUCCEEDED response. Two server error codes are turned into successful
 * completions carrying NOT_FOUND or ACCESS_DENIED.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public class TLApiRequestGetScene extends ResponseApiRequest {

	private String sceneId;

	public TLApiRequestGetScene (ProtocolContext context, TLApiTarget target) {
		super (context, TLApi.SCENE, target, ("Get"));
	}

	/* -------------------------------------------------------- */
	/*
	 * instance -- configuration
	 */

	public void setSceneId (String sceneId)	{this.sceneId = sceneId;}

	/**
	 * Builds a scene URL without a request instance. It carries only the scope parameter, with no
	 * version, credentials or authorization.
	 */
	public static String buildSceneUrl (TLApiTarget target, String sceneId, int scopeMask) {
		final UrlBuilder builder = new UrlBuilder (TLApi.SCENE.getUrl(target, sceneId));
		builder.params.put ("scope", TLScope.maskToString (scopeMask, false));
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
		final UrlBuilder builder = this.urlBuilder(this.sceneId);
		// The scope sent comes from the inherited scopeMask, converted by TLScope.maskToString
		// with false as its second argument.
		builder.params.put ("scope", TLScope.maskToString (this.scopeMask, false));
		this.addVersion(builder.params);
		this.addClientCredentials(builder.params, false);
		this.addAuthorization();
		this.url = builder.build ();
	}


	/* -------------------------------------------------------- */
	/*
	 * processResponse() -- process response after HTTP call is complete
	 */

	@Override
	protected TLRequestCompletion processResponse () throws UnsupportedEncodingException {
		TLRequestCompletion res;

		do {
			try {
				this.context.debug ("TLApiRequestGetScene::processResponse: response:");
				// UTF-8 is a charset every Java platform must support, so the empty catch is not
				// expected to run.
				LogFormat.logText (this.context, new String (this.responseData.getData (), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}

			res = this.execute(new GetSceneListener (this));
			// For not_found and not_permitted, the completion becomes SUCCESS and the outcome
			// moves into mCode. Any other error code keeps the completion returned by execute.
			if (this.errorDetails != null) {
				if ("not_found".equals (this.errorDetails.code)) {
					this.response = new TLApiObjectGenericResponse ();
					((TLApiObjectGenericResponse) this.response).mCode = TLApiCodeGetObject.NOT_FOUND;
					res = TLRequestCompletion.SUCCESS;
				} else if ("not_permitted".equals (this.errorDetails.code)) {
					this.response = new TLApiObjectGenericResponse ();
					((TLApiObjectGenericResponse) this.response).mCode = TLApiCodeGetObject.ACCESS_DENIED;
					res = TLRequestCompletion.SUCCESS;
				}
			}
		} while (false);

		return res;
	}
}
