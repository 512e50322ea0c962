/*
 * Runs a search as a scene stream with 20-item pages, building every page request from the same
 * query and area.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.RequestUris;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.SearchRequest;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLSearchArea;

public class SearchSceneRequest
	extends SceneStreamRequest
{
	private static class SearchRequestFactory
		implements RequestFactory
	{
		private final String query;

		private final TLSearchArea area;


		public SearchRequestFactory(String query, TLSearchArea area)
		{
			this.query = query;
			this.area = area;
		}


		/**
		 * Creates a new SearchRequest for each page, each one carrying the same query and area.
		 */
		@Override
		public TLApiRequestGetSceneStreamBase createRequest(ProtocolContext context, TLApiTarget target)
		{
			SearchRequest request = new SearchRequest(context, target);
			request.setQuery(query);
			request.setArea(area);
			return request;
		}

	}


	public SearchSceneRequest(String uuid, TLAApplication app, TLObjectBrief brief, String query, TLSearchArea area)
	{
		super(uuid, app, brief, 20, new SearchRequestFactory(query, area));
	}


	/**
	 * Composes the object url for the brief from the search url built for its target, query and
	 * area.
	 */
	public static String buildUrl(TLObjectBrief brief, String query, TLSearchArea area)
	{
		return RequestUris.buildObjectUrl(brief,
			SearchRequest.buildUrl(brief.mTarget, query, area)
		);
	}

}
