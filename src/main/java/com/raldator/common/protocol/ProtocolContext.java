/*
 * Holds what protocol code shares across requests: the logger, the consumer key and secret, and
 * one NameValue config per API target, indexed by the target's ordinal. It also converts UTC
 * timestamps from responses into epoch milliseconds.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Logger;
import com.raldator.common.root.NameValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Common data for any protocol related tasks
 */
public class ProtocolContext
{
	public final Logger							logger;
	private final String						consumerKey;
	private final String						consumerSecret;
	/**
	 * The constructor fills only the PRODUCT and SANDBOX slots; getTargetConfig returns null for
	 * any other target.
	 */
	private final NameValue[]					targetConfigs	= new NameValue[TLApiTarget.COUNT];

	public ProtocolContext(final Logger logger, final String consumerKey, final String consumerSecret, final NameValue configProduction, final NameValue configSandbox)
	{
		this.logger = logger;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.targetConfigs[TLApiTarget.PRODUCT.ordinal()] = configProduction;
		this.targetConfigs[TLApiTarget.SANDBOX.ordinal()] = configSandbox;
	}

	public String getConsumerKey()
	{
		return this.consumerKey;
	}

	public String getConsumerSecret()
	{
		return this.consumerSecret;
	}

	public NameValue getTargetConfig(final TLApiTarget target)
	{
		return this.targetConfigs[target.ordinal()];
	}

	/**
	 * Tries the two UTC patterns in order and returns the first successful parse. A value with
	 * milliseconds fails the first pattern at the dot and matches the second. Empty or unparsable
	 * input returns 0, the same as the epoch itself, and is logged either way; verbose adds one
	 * log line for each failed pattern.
	 */
	public long parseDate(final String timeCreated, final boolean verbose)
	{
		long time = 0;
		boolean isSuccessful = false;

		if (!CommonUtils.isEmpty(timeCreated))
		{
			final String[] timeFormats = {
					"yyyy-MM-dd'T'HH:mm:ss'Z'",
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			};
			final TimeZone timeZone = TimeZone.getTimeZone("UTC");

			for (final String format : timeFormats)
			{
				try
				{
					final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
					sdf.setTimeZone(timeZone);
					time = sdf.parse(timeCreated).getTime();
					isSuccessful = true;
					break;
				}
				catch (final ParseException e)
				{
					if (verbose)
						this.logger.debug("TLProtocol::parseDate: unrecognized format[" + format + "] of [" + timeCreated + "]: \n" + e + "\n"
								+ "at " + e.getErrorOffset());
				}
				catch (final Exception e)
				{
					if (verbose)
						this.logger.debug("TLProtocol::parseDate: unrecognized format[" + format + "] of [" + timeCreated + "]: \n" + e);
				}
			}

			if (!isSuccessful)
				this.logger.debug("TLProtocol::parseDate: unrecognized format of [" + timeCreated + "]");
		}
		else
			this.logger.debug("TLProtocol::parseDate: no value");
		return time;
	}
}
