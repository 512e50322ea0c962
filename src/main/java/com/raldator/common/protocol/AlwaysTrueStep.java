package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder.Node;

/**
 * Node of {@link UriInUseCheckSteps} that is always satisfied
 */
class AlwaysTrueStep extends Node
{
	final UriInUseCheckSteps					parent;

	AlwaysTrueStep(final UriInUseCheckSteps parent)
	{
		this.parent = parent;
	}

	@Override
	public boolean isSatisfied()
	{
		return true;
	}
}
