/*
 * Builds fixed sample data in memory: two owner users, one per API target, and two ordered maps of
 * sample entries keyed by uuid, 14 for product and 8 for sandbox. Each entry ties a uuid to a
 * bundled drawable resource and an optional title. toScene turns an entry into a TLScene owned by
 * whichever user the caller passes in. All of this is filled in the constructor and is not read
 * from storage or the network.
 */
package com.raldator.android.data;

import com.raldator.android.R;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLUser;

import java.util.LinkedHashMap;

/**
 * Contains information about sample content.
 */
public class SampleContent {
	public final TLUser productUser;
	public final TLUser sandboxUser;

	public final LinkedHashMap<String, SampleEntry> productEntries;
	public final LinkedHashMap<String, SampleEntry> sandboxEntries;

	/**
	 * Keys each entry by its own uuid. A repeated uuid would replace the earlier entry's value,
	 * but LinkedHashMap keeps the position of the first insert.
	 */
	private static final void putEntry(
		final LinkedHashMap<String, SampleEntry> entries,
		final SampleEntry entry) {
		entries.put(entry.uuid, entry);
	}

	/**
	 * Entries are added in display order, and LinkedHashMap keeps that order when iterating.
	 * Sandbox entries have null titles, so scenes made from them have no title.
	 */
	public SampleContent() {
		// One local is reused so that both users are set up with the same three assignments.
		TLUser user;

		productUser = new TLUser();
		user = productUser;

		user.mBrief.mTarget = TLApiTarget.PRODUCT;
		user.mBrief.mUuid = "347664745530130433";
		user.mBrief.mTitle = "Example Showcase";

		sandboxUser = new TLUser();
		user = sandboxUser;

		user.mBrief.mTarget = TLApiTarget.SANDBOX;
		user.mBrief.mUuid = "454659275378130944";
		user.mBrief.mTitle = "exampleuser";

		// An initial capacity of 20 is larger than the 14 product entries added below.
		productEntries = new LinkedHashMap<String, SampleEntry>(0x10 + 0x04);
		putEntry(productEntries, new SampleEntry("347664940556877825", R.drawable.sample_product_347664940556877825, "JFK sticker"));
		putEntry(productEntries, new SampleEntry("347664940745621505", R.drawable.sample_product_347664940745621505, "Bumblebee"));
		putEntry(productEntries, new SampleEntry("347664940921782273", R.drawable.sample_product_347664940921782273, "Colosseum, Rome"));
		putEntry(productEntries, new SampleEntry("347664941391544321", R.drawable.sample_product_347664941391544321, "Lady the bulldog"));
		putEntry(productEntries, new SampleEntry("347664942540783617", R.drawable.sample_product_347664942540783617, "Chocolate Chip Cookies"));
		putEntry(productEntries, new SampleEntry("347664943505473537", R.drawable.sample_product_347664943505473537, "Boy at beach"));
		putEntry(productEntries, new SampleEntry("347664945896226817", R.drawable.sample_product_347664945896226817, "Concert"));
		putEntry(productEntries, new SampleEntry("347664947070631937", R.drawable.sample_product_347664947070631937, "Tiger"));

		putEntry(productEntries, new SampleEntry("347670437016109057", R.drawable.sample_product_347670437016109057, "Atomium"));
		putEntry(productEntries, new SampleEntry("347670439058735105", R.drawable.sample_product_347670439058735105, "BBQ"));
		putEntry(productEntries, new SampleEntry("347670439130038273", R.drawable.sample_product_347670439130038273, "St. Louis fireworks"));
		putEntry(productEntries, new SampleEntry("347670439213924353", R.drawable.sample_product_347670439213924353, "Sunrise"));
		putEntry(productEntries, new SampleEntry("347670439255867393", R.drawable.sample_product_347670439255867393, "Shipwreck"));
		putEntry(productEntries, new SampleEntry("347670440547713025", R.drawable.sample_product_347670440547713025, "Ferris wheel"));

		// The same capacity of 20 is used for the 8 sandbox entries.
		sandboxEntries = new LinkedHashMap<String, SampleEntry>(0x10 + 0x04);
		putEntry(sandboxEntries, new SampleEntry("454661617578147840", R.drawable.sample_sandbox_454661617578147840, null));
		putEntry(sandboxEntries, new SampleEntry("454661394734776320", R.drawable.sample_sandbox_454661394734776320, null));
		putEntry(sandboxEntries, new SampleEntry("454661280062504960", R.drawable.sample_sandbox_454661280062504960, null));
		putEntry(sandboxEntries, new SampleEntry("454661053578477568", R.drawable.sample_sandbox_454661053578477568, null));

		putEntry(sandboxEntries, new SampleEntry("454660735079809024", R.drawable.sample_sandbox_454660735079809024, null));
		putEntry(sandboxEntries, new SampleEntry("454660523040964608", R.drawable.sample_sandbox_454660523040964608, null));
		putEntry(sandboxEntries, new SampleEntry("454660215376183296", R.drawable.sample_sandbox_454660215376183296, null));
		putEntry(sandboxEntries, new SampleEntry("454659942524125184", R.drawable.sample_sandbox_454659942524125184, null));
	}

	/**
	 * This is an inner (non-static) class, so each SampleEntry needs an enclosing SampleContent,
	 * which the constructor above supplies.
	 */
	public class SampleEntry {
		public final String uuid;
		public final int drawableId;
		public final String title;

		public SampleEntry(
			final String uuid,
			final int drawableId,
			final String title) {
			this.uuid = uuid;
			this.drawableId = drawableId;
			this.title = title;
		}

		/**
		 * mOwner must be non-null because its target is read. The scene takes its target from the
		 * owner, so the same entry gives a product or sandbox scene depending on the user passed.
		 * mUrl holds the drawable id as a decimal string, for example 2131230800 becomes
		 * "2131230800", rather than a real URL.
		 */
		public TLScene toScene(final TLUser mOwner, final long mTimeCreated) {
			final TLScene result;

			result = new TLScene();

			result.mBrief.mUuid = uuid;
			result.mBrief.mTarget = mOwner.mBrief.mTarget;
			result.mBrief.mTitle = title;

			result.mOwner = mOwner;
			result.mVisibility = TLObjectVisibility.PUBLIC;
			result.mUrl = Integer.toString(drawableId);

			result.mTimeCreated = mTimeCreated;

			return (result);
		}
	}
}
