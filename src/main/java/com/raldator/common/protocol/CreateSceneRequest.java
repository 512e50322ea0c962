/*
 * Builds and sends a POST request that creates a scene, then hands the reply to
 * CreateSceneStepsProvider. parseResponse assembles the URL, the authorization and a JSON body
 * from the scene given to setScene, so setScene has to be called before it. processResponse logs
 * the raw reply and then runs the parse steps.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.common.root.TLWriterJson;

import java.io.UnsupportedEncodingException;

public class CreateSceneRequest extends ResponseApiRequest
{
	private TLScene							scene;

	public CreateSceneRequest(ProtocolContext context, TLApiTarget target)
	{
		super(context, TLApi.CREATE_SCENE, target);
	}

	public void setScene(final TLScene scene)
	{
		this.scene = scene;
	}

	@Override
	protected void parseResponse()
	{
		this.requestType = TLHttpRequestType.POST;

		final UrlBuilder urlBuilder = urlBuilder();
		addVersion(urlBuilder.params);
		addClientCredentials(urlBuilder.params, false);

		addAuthorization();
		this.url = urlBuilder.build();

		// Post data
		this.postData = new TLWriterJson().object(this.scene).toBytes();

		try
		{
			this.context.debug("TLApiRequestCreateScene::prepareRequest: scene:");
			// UTF-8 is a charset every Java platform must support, so in practice this catch never
			// runs.
			LogFormat.logText(this.context, new String(this.postData, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		}

		this.contentLength = this.postData.length;
		this.postMimeType = "application/json;charset=UTF-8";
	}

	@Override
	protected TLRequestCompletion processResponse() throws UnsupportedEncodingException
	{
		try
		{
			this.context.debug("TLApiRequestCreateScene::processResponse: response:");
			LogFormat.logText(this.context, new String(this.responseData.getData(), "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		}

		// Logging happens before parsing, so the raw reply is visible even when the parse steps
		// fail.
		return execute(new CreateSceneStepsProvider(this));
	}
}
