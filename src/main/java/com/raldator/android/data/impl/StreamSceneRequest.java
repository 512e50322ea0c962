/*
 * Loads a stream of scenes in 50-item pages, building every page request as a GetStreamRequest
 * from one shared common description.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.RequestUris;
import com.raldator.common.protocol.GetStreamRequest;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLStreamCommon;

public class StreamSceneRequest
	extends SceneStreamRequest
{
	private static class StreamRequestFactory
		implements RequestFactory
	{
		private final TLStreamCommon common;


		public StreamRequestFactory(TLStreamCommon common)
		{
			this.common = common;
		}


		/**
		 * Each page gets its own GetStreamRequest over the same common settings.
		 */
		@Override
		public TLApiRequestGetSceneStreamBase createRequest(ProtocolContext context, TLApiTarget target)
		{
			return new GetStreamRequest(context, target, common);
		}

	}


	public StreamSceneRequest(String uuid, TLAApplication app, TLObjectBrief brief, TLStreamCommon common)
	{
		super(uuid, app, brief, 50, new StreamRequestFactory(common));
	}


	/**
	 * Composes the object url for the brief from the stream url built for its target and common
	 * settings.
	 */
	public static String buildUrl(TLObjectBrief brief, TLStreamCommon common)
	{
		return RequestUris.buildObjectUrl(brief,
			GetStreamRequest.buildUrl(brief.mTarget, common)
		);
	}


}
