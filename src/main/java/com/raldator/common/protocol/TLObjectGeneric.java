/*
 * Common accessor view of a protocol object (brief, visibility, creation time, owner, level, rank,
 * index, placeholder flag), joined with matching, validation and serialization.
 */
package com.raldator.common.protocol;

import java.io.Serializable;

import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;

public interface TLObjectGeneric extends ItemMatcher, LevelFilter, Serializable {

	public boolean isPlaceholder();

	public TLObjectBrief getBrief();

	public TLObjectVisibility getVisibility();

	public long getTimeCreated();

	public TLUser getOwner();

	public int getLevel();

	public int getRank();

	public int getIndex();

}
