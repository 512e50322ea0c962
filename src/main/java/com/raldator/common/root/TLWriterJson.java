/*
 * Builds JSON text in a buffer through chained calls, checking each call against the current state
 * and nesting and throwing JsonWriterException when one comes out of order. The state tells
 * whether a comma is due, while containerBits and depth tell whether the open container is an
 * array. For example
 * beginObject().name("a").beginArray().value(true).value(false).endArray().endObject() gives
 * {"a":[true,false]}.
 */
package com.raldator.common.root;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class TLWriterJson {

	private StringBuilder buffer = new StringBuilder();
	private State state = State.NULL;

	/**
	 * Levels 1 to 63 each use one bit of containerBits; level 0 is the outside and never counts as
	 * an array.
	 */
	private static int MAX_DEPTH = 63;
	private static String NULL_VALUE = "null";
	private static String NEXT_NULL_VALUE = "," + NULL_VALUE;
	private static char OBJECT_START = '{';
	private static char OBJECT_END = '}';
	private static String NEXT_OBJECT_START = "," + OBJECT_START;
	private static char ARRAY_START = '[';
	private static char ARRAY_END = ']';
	private static String NEXT_ARRAY_START = "," + ARRAY_START;
	private static char NAME_START = '"';
	private static String NAME_END = NAME_START + ":";
	private static String NEXT_NAME_START = "," + NAME_START;
	private static char STRING_START = '"';
	private static char STRING_END = '"';
	private static String NEXT_STRING_START = "," + STRING_END;
	// one bit per nesting level, set when that level is an array
	private long containerBits;
	private int depth;

	/**
	 * NULL means nothing written yet, FIRST a container just opened so no comma, NEXT an element
	 * written so the next needs a leading comma, VALUE a name written whose value must follow.
	 */
	private static enum State {
		NULL, FIRST, NEXT, VALUE;
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

	public byte[] toBytes() {
		byte[] data = null;
		try {
			data = buffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException err) {
			data = null;
		}
		return data;
	}

	public TLWriterJson beginObject() {
		// An object may start at the top, after a name, or as an array element; a second top-level
		// object is refused because the state is NEXT at depth 0.
		if ((state == State.FIRST || state == State.NEXT) && !isArray()) {
			throw new JsonWriterException("Couldn't start new object(st="
					+ state + ")");
		}
		pushLevel(false);
		if (state != State.NEXT) {
			buffer.append(OBJECT_START);
		} else {
			buffer.append(NEXT_OBJECT_START);
		}
		state = State.FIRST;
		return this;
	}

	public TLWriterJson endObject() {
		// A name still waiting for its value or an open array blocks closing; afterwards the
		// parent sees NEXT, so its next element gets a comma.
		if (depth <= 0 || state == State.NULL || state == State.VALUE || isArray()) {
			throw new JsonWriterException("Couldn't end object(st=" + state
					+ ", l=" + depth + ", isarr=" + isArray() + ")");
		}
		buffer.append(OBJECT_END);
		--depth;
		state = State.NEXT;
		return this;
	}

	public TLWriterJson beginArray() {
		// Arrays are allowed only after a name or inside another array, so the top level must be
		// an object.
		if (state == State.NULL
				|| ((state == State.FIRST || state == State.NEXT) && !isArray())) {
			throw new JsonWriterException("Couldn't start new array(st="
					+ state + ", l=" + depth + ", isarr=" + isArray() + ")");
		}
		pushLevel(true);
		if (state != State.NEXT) {
			buffer.append(ARRAY_START);
		} else {
			buffer.append(NEXT_ARRAY_START);
		}
		state = State.FIRST;
		return this;
	}

	public TLWriterJson endArray() {
		if (depth <= 0 || state == State.NULL || state == State.VALUE || !isArray()) {
			throw new JsonWriterException("Couldn't end array(st=" + state
					+ ", l=" + depth + ", isarr=" + isArray() + ")");
		}
		buffer.append(ARRAY_END);
		--depth;
		state = State.NEXT;
		return this;
	}

	public TLWriterJson name(String propertyName) {
		if (depth <= 0 || state == State.NULL || state == State.VALUE || isArray()) {
			throw new JsonWriterException("Couldn't start property(st=" + state
					+ ", l=" + depth + ", isarr=" + isArray() + ")");
		}
		if (CommonUtils.isEmpty(propertyName)) {
			throw new JsonWriterException("No property name");
		}
		if (state != State.NEXT) {
			buffer.append(NAME_START);
		} else {
			buffer.append(NEXT_NAME_START);
		}
		appendEscaped(propertyName);
		buffer.append(NAME_END);
		state = State.VALUE;
		return this;
	}

	public TLWriterJson value(String value) {
		checkValueAllowed();
		if (value == null) {
			if (state != State.NEXT) {
				buffer.append(NULL_VALUE);
			} else {
				buffer.append(NEXT_NULL_VALUE);
			}
		} else {
			if (state != State.NEXT) {
				buffer.append(STRING_START);
			} else {
				buffer.append(NEXT_STRING_START);
			}
			appendEscaped(value);
			buffer.append(STRING_END);
		}
		state = State.NEXT;
		return this;
	}

	public TLWriterJson value(boolean value) {
		checkValueAllowed();
		if (state == State.NEXT) {
			buffer.append(',');
		}
		buffer.append(Boolean.toString(value));
		state = State.NEXT;
		return this;
	}

	public TLWriterJson value(float value) {
		checkValueAllowed();
		if (state == State.NEXT) {
			buffer.append(',');
		}
		// "%g" writes six significant digits, e.g. 1.5f gives 1.50000 and 1234567f gives
		// 1.23457e+06.
		buffer.append(String.format(Locale.US, "%g", value));
		state = State.NEXT;
		return this;
	}

	/**
	 * A null writable is written as JSON null; otherwise its members go between the braces.
	 */
	public TLWriterJson object(JsonWritable jsonWritable) {
		if (jsonWritable != null) {
			beginObject();
			jsonWritable.write(this);
			endObject();
		} else {
			value((String) null);
		}
		return this;
	}

	/**
	 * Each element must be a JsonWritable; a null collection gives [] and a null element gives
	 * null.
	 */
	public TLWriterJson array(java.util.Collection jsonArray) {
		beginArray();
		if (jsonArray != null) {
			for (Iterator iterator = jsonArray.iterator(); iterator.hasNext(); object((JsonWritable) iterator
					.next()))
				;
		}
		endArray();
		return this;
	}

	/**
	 * Values may follow a name or sit inside an array; at depth 0 nothing may be written.
	 */
	private void checkValueAllowed() {
		if (depth <= 0 || state == State.NULL
				|| ((state == State.FIRST || state == State.NEXT) && !isArray())) {
			throw new JsonWriterException("Couldn't write property value(st="
					+ state + ", l=" + depth + ", isarr=" + isArray() + ")");
		}
	}

	/**
	 * Escapes quote, backslash, slash and the named control characters with short forms, and other
	 * characters below 0x20 as a backslash, u and four hex digits, e.g. character 1 becomes
	 * backslash u0001; everything else is copied as is.
	 */
	private void appendEscaped(String s) {
		if (s == null) {
			buffer.append(NULL_VALUE);
		} else {
			int i = s.length();
			for (int j = 0; j < i; j++) {
				char ch = s.charAt(j);
				switch (ch) {
				case '\b':
					buffer.append("\\b");
					break;

				case '\t':
					buffer.append("\\t");
					break;

				case '\n':
					buffer.append("\\n");
					break;

				case '\f':
					buffer.append("\\f");
					break;

				case '\r':
					buffer.append("\\r");
					break;

				case '"':
					buffer.append("\\\"");
					break;

				case '\\':
					buffer.append("\\\\");
					break;

				case '/':
					buffer.append("\\/");
					break;

				default:
					if (ch <= '\u001F') {
						buffer.append(String.format("\\u%04x", new Object[] { Integer
								.valueOf(ch) }));
					} else {
						buffer.append(ch);
					}
					break;
				}
			}

		}
	}

	/**
	 * Fails past 63 levels, then records whether the new level is an array, clearing any bit left
	 * by an earlier container at that depth.
	 */
	private void pushLevel(boolean array) {
		if (depth >= MAX_DEPTH) {
			throw new JsonWriterException("Too many nesting levels(" + depth
					+ ", max=" + MAX_DEPTH + ")");
		}
		++depth;
		if (array) {
			containerBits |= 1L << depth;
		} else {
			containerBits &= ~(1L << depth);
		}
	}

	private boolean isArray() {
		return (containerBits & 1L << depth) != 0;
	}

	/**
	 * Unchecked, thrown for any call out of order, nesting past 63 levels, or an empty property
	 * name.
	 */
	public static class JsonWriterException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public JsonWriterException(String message) {
			super(message);
		}
	}

	/**
	 * Writes its own members into an object that object() has already opened and will close.
	 */
	public static interface JsonWritable {

		public abstract TLWriterJson write(TLWriterJson writer);
	}

}
