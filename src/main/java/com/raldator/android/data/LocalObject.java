package com.raldator.android.data;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base for locally edited objects: uuid, editing state, timestamp and a free-form extras map
 * shared by copies through putAll.
 */
public class LocalObject
{
	/**
	 * Swiss army knife of the object editing status
	 */
	public enum State
	{
		/**
		 * Newly created, not yet published
		 */
		LOCAL("local"),
		/**
		 * The object is currently being uploaded to the server
		 */
		UPLOADING("uploading"),
		/**
		 * The uploading has failed
		 */
		UPLOADING_FAILED("uploading_failed"),
		/**
		 * The object is already uploaded successfully
		 */
		REMOTE("remote"),

		/**
		 * Requested to be removed from the server (but still exists there)
		 */
		REMOVING("removing"),
		/**
		 * Succeeded to remove from the server
		 */
		REMOVED("removed"),

		/**
		 * Request to cancel the upload has been issued.
		 */
		CANCELING_UPLOAD("canceling_upload"),

		;
		public final String mCode;

		State(String code)
		{
			mCode = code;
		}

		/**
		 * Returns null for an empty or unknown code.
		 */
		public static State fromCode(String code)
		{
			if ( CommonUtils.isEmpty(code) ) {
				return null;
			}

			for (State state: State.values()) {
				if ( state.mCode.equals(code) ) {
					return state;
				}
			}

			return null;
		}
	}

	/**
	 * The type of export we are doing: either for the UI, or for upload.
	 */
	public enum ExportType
	{
		UI, // For "raw" client
		UPLOAD, // For upload to the server
	}

	public LocalObject()
	{
	}

	public LocalObject(LocalObject orig)
	{
		if ( null != orig ) {
			uuid = orig.uuid;
			state = orig.state;
			timestamp = orig.timestamp;

			// Only the map entries are copied; the values themselves are shared with the original.
			extras.putAll(orig.extras);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("uuid[").append(uuid).append("]");
		sb.append(", st:").append(state);
		sb.append(", st.t:[").append( LogFormat.formatTime(timestamp) ).append("]");
		sb.append(", extras[").append(extras).append("]");
		sb.append("}");
		return sb.toString();
	}

	// Helpers
	public boolean hasUuid() {
		return !CommonUtils.isEmpty(uuid);
	}

	/**
	 * Keeps only keys that start with prefix. Null or empty keys are removed too. An empty prefix
	 * does nothing at all.
	 */
	public static void removeExtrasWithoutPrefix(Map extras, String prefix) {
		if ( CommonUtils.isEmpty(extras) || CommonUtils.isEmpty(prefix) ) {
			return;
		}

		ArrayList<String> removedKeys = null;

		// Extract the keys to remove first
		final Set<Map.Entry<String, Object>> entrySet = extras.entrySet();
		for (Map.Entry<String, Object> entry: entrySet) {
			String key = entry.getKey();
			if ( CommonUtils.isEmpty(key) || !key.startsWith(prefix) ) {
				if ( null == removedKeys ) {
					removedKeys = new ArrayList<String>();
				}

				removedKeys.add(key);
			}
		}

		if ( null != removedKeys ) {
			for (String key: removedKeys) {
				extras.remove(key);
			}
		}
	}

	/**
	 * Removes keys that start with prefix and keeps null or empty keys. An empty prefix does
	 * nothing.
	 */
	public static void removeExtrasWithPrefix(Map extras, String prefix) {
		if ( CommonUtils.isEmpty(extras) || CommonUtils.isEmpty(prefix) ) {
			return;
		}

		ArrayList<String> removedKeys = null;

		// Extract the keys to remove first
		final Set<Map.Entry<String, Object>> entrySet = extras.entrySet();
		for (Map.Entry<String, Object> entry: entrySet) {
			String key = entry.getKey();
			if ( !CommonUtils.isEmpty(key) && key.startsWith(prefix) ) {
				if ( null == removedKeys ) {
					removedKeys = new ArrayList<String>();
				}

				removedKeys.add(key);
			}
		}

		if ( null != removedKeys ) {
			for (String key: removedKeys) {
				extras.remove(key);
			}
		}
	}

	public final void removeExtrasWithPrefix(String prefix) {
		removeExtrasWithPrefix(extras, prefix);
	}

	// Temporary extras are keyed with the "tmp." prefix
	public final void removeTempExtras() {
		removeExtrasWithPrefix("tmp.");
	}

	// Convenience methods to put and get data from extras

	public void putStringExtra(String name, String value) {
		extras.put(name, value);
	}

	public String getStringExtra(String name) {
		String value = null;

		Object obj = extras.get(name);

		// A Long value is turned into its decimal string, and that string is written back to the
		// map, so the stored type changes on read.
		if ( obj instanceof String ) {
			value = (String) obj;
		} else if ( obj instanceof Long ) {
			value = ((Long) obj).toString();

			// Just in case, overwrite it with the correct value
			extras.put(name, value);
		} else {
			// Anything else is not a string value
		}

		return value;
	}

	public void putLongExtra(String name, long value) {
		extras.put(name, value);
	}

	/**
	 * Returns 0 when the name is missing, holds another type or is an unparsable string. A
	 * parsable string is replaced by its Long value.
	 */
	public long getLongExtra(String name) {
		long value = 0;

		Object obj = extras.get(name);

		if ( obj instanceof Long ) {
			value = (Long) obj;
		} else if ( obj instanceof String ) {
			try {
				value = Long.parseLong((String) obj);
				extras.put(name, value);
			} catch (NumberFormatException e) {
				// Ignore
			}
		} else {
			// Anything else is not a long value
		}

		return value;
	}

	public void putBooleanExtra(String name, boolean value) {
		// Booleans are stored as 1 or 0 longs, so any nonzero long reads as true.
		putLongExtra(name, value ? 1 : 0);
	}

	public boolean getBooleanExtra(String name) {
		return 0 != getLongExtra(name);
	}


	public String uuid;
	public State state = State.LOCAL;
	public long timestamp;

	public final HashMap extras = new HashMap();
}
