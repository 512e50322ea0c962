/*
 * Tracks upload throughput and moves a level between 1 and maxLevels. Failures and uploads slower
 * than overlongThreshold step the level down, while four or more fast samples can step it up.
 * record feeds each result into a four-entry ring of velocities and stores a per-level result with
 * an expiry in slots. refresh, called separately, drops back to level 1 once five minutes pass
 * without a level decision. Times come from SystemClock.elapsedRealtime, a monotonic millisecond
 * clock.
 */
package com.raldator.android.data.impl;

import android.os.SystemClock;

public class HelperUploadVelocity
{
	private static final long minimumDelayMs = 5 * 60 * 1000;

	private final double samples[];

	/**
	 * One entry per level, indexed by level minus one, holding that level's last average, NaN for
	 * a failure or infinity for an overlong upload.
	 */
	private final Sample[] slots;

	private int level = 1;

	private int sampleCount;

	private int sampleIndex;

	private long cooldownEnd;

	private long resetTime;

	public final int maxLevels;

	public final long overlongThreshold;


	private static class Sample
	{
		double value;

		long expiresAt;
	}

	/**
	 * Classifies a stored slot value and says how long it stays relevant: 5 minutes for a measured
	 * value, 1 for overlong, 2 for a failure, and no expiry for zero or less.
	 */
	private enum ItemStatus
	{
		NONE(0, 0),
		VALUE(0, 5 * 60 * 1000),
		OVERLONG(Double.POSITIVE_INFINITY, 1 * 60 * 1000),
		FAIL(Double.NaN, 2 * 60 * 1000),
		;

		public final double mValue;

		public final long mExpiration;


		static public ItemStatus fromValue(double value)
		{
			return Double.isNaN(value) ? FAIL : Double.isInfinite(value) ? OVERLONG : value <= 0 ? NONE : VALUE;
		}


		ItemStatus(double value, long expiration)
		{
			mValue = value;
			mExpiration = expiration;
		}

	}


	public HelperUploadVelocity(int maxLevels, long overlongThreshold)
	{
		// Clamped to 1..1024 because it sizes slots; the threshold is capped at 5 minutes but has
		// no lower bound.
		this.maxLevels = Math.min(Math.max(1, maxLevels), 1024);

		this.overlongThreshold = Math.min(overlongThreshold, 5 * 60 * 1000);

		samples = new double[4];
		slots = new Sample[this.maxLevels];
	}


	public int getLevel()
	{
		return level;
	}


	public void refresh()
	{
		long now = now();

		// cooldownEnd is 0 until the first setLevel call, and isPastDue ignores 0, so nothing
		// resets before then.
		if(isPastDue(cooldownEnd, now)) {
			setLevel(1);
		}

		if(isPastDue(resetTime, now)) {
			sampleCount = 0;
		}
	}


	public void record(boolean success, long bytesSent, long duration)
	{
		double average;

		if(!success) {

			storeSlot(level, ItemStatus.FAIL.mValue);

			sampleCount = 0;

			setLevel(level - 1);

		} else if(duration > overlongThreshold) {

			// Too long upload, reduce upstream
			storeSlot(level, ItemStatus.OVERLONG.mValue);

			setLevel(level - 1);

		} else {

			if(bytesSent > 0) {

				// Bytes per millisecond; durations under 1 ms count as 1 to avoid dividing by
				// zero.
				double velocity = (double)bytesSent / (duration < 1 ? 1 : duration);

				samples[sampleIndex] = velocity;
				sampleIndex = wrapIndex(sampleIndex + 1);
				if(sampleCount < samples.length) {
					sampleCount++;
				}

				// With 3 or 4 samples, one minimum and one maximum are dropped before averaging:
				// samples 10, 20, 30, 40 give (100 - 10 - 40) / 2 = 25.
				if(sampleCount > 2) {

					double sum = 0;
					double min = velocity;
					double max = velocity;
					double current;

					for(int i = 1; i <= sampleCount; i++) {
						current = samples[wrapIndex(sampleIndex - i)];
						sum += current;
						if(current < min) {
							min = current;
						} else if(current > max) {
							max = current;
						}
					}

					// Subtract min, max value
					average = (sum - min - max) / (sampleCount - 2);

				} else {

					// Use avg
					double sum = 0;
					for(int i = 1; i <= sampleCount; i++) {
						sum += samples[wrapIndex(sampleIndex - i)];
					}
					average = sum / sampleCount;
				}


				storeSlot(level, average);


				int nextLevel = level;

				if(sampleCount >= 4) {

					// Have enough samples to determine whether to try even higher level

					if(level != maxLevels) {

						// slots[level] belongs to level + 1, since slots are indexed by level
						// minus one. Stepping up is allowed when that level has no live result, or
						// when its last average is at least 1.2 times the current one. A recent
						// failure or overlong result there blocks the step until it expires.
						Sample compare = slots[level];

						boolean canLevelUp = false;

						if(compare == null) {
							canLevelUp = true;
						} else if(isPastDue(compare.expiresAt, now())) {
							canLevelUp = true;
						} else {

							ItemStatus statusCompare = ItemStatus.fromValue(compare.value);

							if(statusCompare == ItemStatus.NONE) {
								canLevelUp = true;
							} else if(statusCompare == ItemStatus.VALUE) {

								if(average * 1.2 <= compare.value) {
									canLevelUp = true;
								}
							}
						}

						if(canLevelUp) {
							nextLevel += 1;
						}
					}
				}


				setLevel(nextLevel);
			}
		}
	}


	/**
	 * Every call pushes the cooldown five minutes ahead, even when the level stays the same. The
	 * sample ring is cleared only on an actual change, so averages never mix levels.
	 */
	private void setLevel(int level)
	{
		level = Math.min(Math.max(1, level), maxLevels);

		cooldownEnd = now() + minimumDelayMs;

		if(this.level != level) {
			this.level = level;

			sampleCount = 0;
		}
	}


	private void storeSlot(int level, double value)
	{
		level--;

		if(level >= 0 && level < slots.length) {

			Sample slot = slots[level];

			if(slot == null) {
				slot = slots[level] = new Sample();
			}

			slot.value = value;
			// Expiry is made relative to now only when the status has one, so a NONE slot keeps 0
			// and never counts as past due.
			slot.expiresAt = ItemStatus.fromValue(slot.value).mExpiration;

			if(slot.expiresAt > 0) {
				slot.expiresAt += now();
			}
		}
	}


	private static long now()
	{
		return SystemClock.elapsedRealtime();
	}


	private static boolean isPastDue(long dueAt, long now)
	{
		return dueAt > 0 && dueAt < now;
	}


	/**
	 * Wraps negative offsets too: -1 gives 4 - 1 = 3, and -4 gives 4 - 0 = 4, which is folded to
	 * 0.
	 */
	private int wrapIndex(int index)
	{
		if(index >= 0) {

			return index % samples.length;

		} else {

			index = samples.length - (-index % samples.length);
			return index < samples.length ? index : 0;
		}
	}


}
