/*
 * Builds a TLNubbin from the current JSON object in isSatisfied and passes it to handleNubbin in
 * isLeaf. Subclasses supply handleNubbin and may override reset to supply the instance to fill.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder.Node;
import com.raldator.common.root.TLReaderJson.JsonObject;

import java.util.EnumSet;

/**
 * Parses TLNubbin
 */
public abstract class NubbinParser extends Node
{
	private final ProtocolContext	context;
	private final TLApiTarget		target;
	private TLNubbin				nubbin;

	public NubbinParser(final ProtocolContext context, TLApiTarget target)
	{
		this.context = context;
		this.target = target;
	}

	@Override
	public boolean isSatisfied()
	{
		final JsonObject jsonObject = getObject();

		this.nubbin = reset();
		this.nubbin.mBrief.mTarget = this.target;
		this.nubbin.mBrief.mUuid = jsonObject.getString("id");
		this.nubbin.mGroup = jsonObject.getString("group");
		this.nubbin.mSource = TLNubbin.Source.fromCode(jsonObject.getString("source"));
		
		this.nubbin.mStates = EnumSet.of(TLNubbin.State.PLAIN); // All nubbins have plain state
		final JsonObject icons = jsonObject.getObject("icons");
		if (icons != null)
		{
			// Every state is checked, PLAIN included, and EnumSet keeps it only once; icons with
			// entries for PLAIN and one other state give a set of two.
			for (TLNubbin.State state : TLNubbin.State.values())
			{
				if (icons.getObject(state.mCode) != null)
					this.nubbin.mStates.add(state);
			}
		}

		return false;
	}

	@Override
	public boolean isLeaf()
	{
		TLNubbin nubbin = this.nubbin;
		// Cleared before the handler runs, so the next object starts without this nubbin.
		this.nubbin = null;
		handleNubbin(nubbin);
		
		return false;
	}

	protected TLNubbin reset()
	{
		return new TLNubbin();
	}

	protected abstract void handleNubbin(final TLNubbin nubbin);
}
