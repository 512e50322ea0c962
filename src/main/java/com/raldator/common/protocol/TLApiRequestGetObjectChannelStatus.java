/*
 * Queries, for one object id, a boolean status per item id and sorts the ids into found and
 * missing. The caller sets the object id and item ids, parseResponse builds the URL from them, and
 * processResponse runs a GetObjectChannelStatusListener whose array parser fills a
 * ChannelStatusResult. Item ids live in a LinkedHashSet, so their iteration order is the order
 * matched against positions in the returned boolean array.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.LinkedHashSet;

public class TLApiRequestGetObjectChannelStatus extends ResponseApiRequest {

	/**
	 * Result of the query; both sets keep the order in which the ids were sent. accepts always
	 * returns true, so every logger takes it.
	 */
	public static class ChannelStatusResult implements LogFilter {
		public final LinkedHashSet<String> found = new LinkedHashSet<String> ();
		public final LinkedHashSet<String> missing = new LinkedHashSet<String> ();

		@Override
		public boolean accepts (Logger logger) {
			return true;
		}
	}

	private String							objectId;
	/**
	 * Ids sent in the itemIds parameter and matched by position to the response array. The field
	 * is null until one of the add methods is called.
	 */
	LinkedHashSet<String>					itemIds;

	
	public TLApiRequestGetObjectChannelStatus (ProtocolContext context, TLApiTarget target) {
		super (context, (TLApi.CHANNEL_OBJECT_STATUS), target, ("Get"));
	}

	
	/* -------------------------------------------------------- */
	/*
	 * instance -- logical
	 */

	public void setObjectId (String objectId) {this.objectId = objectId;}

	/**
	 * Adds the id to any earlier ones; all of them are sent.
	 */
	public void addItemId (String itemId) {
		if (this.itemIds == null) {this.itemIds = new LinkedHashSet<String> ();}
		this.itemIds.add (itemId);
	}

	/**
	 * Replaces earlier ids. The set drops duplicates while keeping their order.
	 */
	public void addItemIds (Collection ids) {
		this.itemIds = new LinkedHashSet<String> ();
		this.itemIds.addAll (ids);
	}


	/* -------------------------------------------------------- */
	/*
	 * prepareRequest() -- prepare the HTTP call for execution
	 */
	
	@Override
	protected void parseResponse() {
		final UrlBuilder builder = this.urlBuilder(this.objectId);
		final StringBuilder list = new StringBuilder ();
		// Empty ids are left out of the comma list, so the ids a, empty and b are sent as a,b.
		for (String id : this.itemIds) {
			if (!CommonUtils.isEmpty (id)) {
				if (list.length () > 0) {list.append (',');}
				list.append (id);
			}
		}

		// Version, client credentials and authorization are added after the item list; the URL is
		// built last, so it includes them all.
		builder.params.put ("itemIds", list.toString ());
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
		final TLRequestCompletion res = this.execute(new GetObjectChannelStatusListener (this));
		return res;
	}
}
