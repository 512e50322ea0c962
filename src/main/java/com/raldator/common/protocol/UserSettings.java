/*
 * Holds three e-mail preferences plus a bit mask of which ones were set. Equality and hashing use
 * only the three booleans. The logging filter rejects settings with no bit set, and JSON output
 * writes only the fields whose bit is set.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLWriterJson;
import com.raldator.common.root.TLWriterJson.JsonWritable;

/**
 * Defines user preferences
 */
public class UserSettings implements JsonWritable, ItemMatcher, LevelFilter
{
	public boolean	allowAnyEmail;
	public boolean	allowCommentEmail;
	// Bit mask of set fields: 1 - any, 2 - weekly, 4 - comment emails
	public int		usedFlags;

	public boolean	allowWeeklyEmail;

	public UserSettings()
	{
	}

	@Override
	public String toString()
	{
		// usedFlags is printed in hex; for example 6 means the weekly and comment fields are set.
		return "{"
				+ "used:" + Integer.toHexString(this.usedFlags)
				+ ", allow.email.any:" + this.allowAnyEmail
				+ ", allow.email.weekly:" + this.allowWeeklyEmail
				+ ", allow.email.comment:" + this.allowCommentEmail
				+ "}";
	}

	@Override
	public boolean equals(Object object)
	{
		return matches(object, 0);
	}

	@Override
	public int hashCode()
	{
		// usedFlags is left out: equals ignores it.
		int result = this.allowAnyEmail ? 1 : 0;
		result = 31 * result + (this.allowWeeklyEmail ? 1 : 0);
		result = 31 * result + (this.allowCommentEmail ? 1 : 0);
		return result;
	}

	@Override
	public boolean matches(Object object, int flags)
	{
		if (object == this)
			return true;
		
		if (!(object instanceof UserSettings))
			return false;

		final UserSettings another = (UserSettings) object;

		if (this.allowAnyEmail != another.allowAnyEmail)
			return false;

		if (this.allowWeeklyEmail != another.allowWeeklyEmail)
			return false;

		if (this.allowCommentEmail != another.allowCommentEmail)
			return false;

		return true;
	}

	@Override
	public boolean accepts(Logger logger)
	{
		return acceptsAtLevel(logger, 0);
	}

	@Override
	public boolean acceptsAtLevel(Logger logger, int level)
	{
		// With no field marked as set, write would emit nothing, so the settings are rejected and,
		// when a logger is given, the rejection is logged.
		if (this.usedFlags == 0)
		{
			if (logger != null)
				logger.debug("TLUserSettings::isValid: none of field is set: " + this);
			return false;
		}
		return true;
	}

	@Override
	public TLWriterJson write(TLWriterJson writer)
	{
		// For example, usedFlags 5 (bits 1 and 4) writes anyEmails and commentEmails and leaves
		// statsEmails out.
		if ((this.usedFlags & 1) != 0)
			writer.name("anyEmails").value(this.allowAnyEmail);

		if ((this.usedFlags & 2) != 0)
			writer.name("statsEmails").value(this.allowWeeklyEmail);

		if ((this.usedFlags & 4) != 0)
			writer.name("commentEmails").value(this.allowCommentEmail);

		return writer;
	}
}
