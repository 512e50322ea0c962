/*
 * Copies the box corners x1, y1, x2 and y2 from the current JSON object into the tag that the
 * owning TagBaseParser is building, as left, top, right and bottom.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder.Node;

/**
 * Parses TLTag.Box wrapped by {@link TagBaseParser}
 */
class BoxParser extends Node
{
	final TagBaseParser						parent;

	BoxParser(final TagBaseParser parent)
	{
		this.parent = parent;
	}

	@Override
	public boolean isSatisfied()
	{
		// Nothing is written when no tag is in progress; a missing coordinate becomes 0.
		if (this.parent.tag != null)
		{
			this.parent.tag.mLeft = (float) getObject().getDouble("x1", 0.0);
			this.parent.tag.mTop = (float) getObject().getDouble("y1", 0.0);
			this.parent.tag.mRight = (float) getObject().getDouble("x2", 0.0);
			this.parent.tag.mBottom = (float) getObject().getDouble("y2", 0.0);
		}
		return false;
	}
}
