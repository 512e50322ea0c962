/*
 * Parses JSON text whose root must be an object into a tree of JsonObject and JsonArray nodes,
 * whose leaves are String, Long, Double, Boolean or Java null. parse walks the source once with an
 * explicit state machine instead of recursion. A static token table classifies each character, and
 * reader methods consume literals, strings and numbers by advancing the shared position field. A
 * stack of Frame records keeps the enclosing container and pending key while a nested object or
 * array is filled. Typed getters on the node classes convert leaf values leniently and fall back
 * to defaults. Failures raise JsonException, which carries the failing offset and a text snippet
 * around it.
 */
package com.raldator.common.root;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class TLReaderJson {

	/**
	 * Accumulates the decimal digits of one number part as an unsigned BigInteger, with the sign
	 * and digit count kept apart; the count matters for fractions, since ".05" yields value 5 but
	 * digitCount 2.
	 */
	private static class NumberBuilder {
		public int sign = 1; /// 1 (positive), -1 (negative)
		public BigInteger value = BigInteger.ZERO;
		public int digitCount;

		public void appendDigit(final int digit) {
			// The identity test only skips the multiply; both branches give the same result,
			// because 0 * 10 + d equals d.
			if (this.value == BigInteger.ZERO) {
				this.value = BigInteger.valueOf(digit);
			} else {
				this.value = this.value.multiply(BigInteger.TEN).add(BigInteger.valueOf(digit));
			}

			// Leading zeros are counted too, which readNumber relies on when scaling the fraction.
			++this.digitCount;
		}
	}

	/**
	 * Each state names what the next non-whitespace character may be; COMPLETED accepts nothing
	 * but whitespace.
	 */
	enum State {
		INITIAL, /// root
		OBJECT_NAME, /// '{' or ',' (or '}')
		OBJECT_BEFORE_VALUE, /// ':'
		OBJECT_VALUE, /// value
		OBJECT_AFTER_VALUE, /// ',' or '}'
		ARRAY_VALUE, /// '[' or ',' (or ']')
		ARRAY_AFTER_VALUE, /// ',' or ']'
		COMPLETED;
	}

	/**
	 * mGood marks the states in which a number may legally end; "-", "1e" and "1e+" stop in states
	 * where it is false.
	 */
	enum StateNumber {
		INITIAL(false),
		INT_MINUS(false),
		INT_ZERO(true),
		INT(true),
		FRAC(true),
		EXP_CHAR(false),
		EXP_SIGN(false),
		EXP(true);

		public final boolean mGood;

		private StateNumber(boolean Good) {
			this.mGood = Good;
		}
	}

	enum StateString {
		INITIAL, PLAIN, ESCAPE, CODE, HEX_1, HEX_2, HEX_3, COMPLETED;
	}

	/**
	 * A parent saved while a nested container is filled: container is the parent JsonObject or
	 * JsonArray, and key is the member name the child will be stored under (null for an array
	 * parent).
	 */
	private static class Frame {
		public final Object container;
		public final String key;

		public Frame(final Object container, final String key) {
			this.container = container;
			this.key = key;
		}
	}

	/**
	 * Index getters return the default, or null, for out-of-range indices instead of throwing, and
	 * convert through the same static helpers as JsonObject.
	 */
	public static final class JsonArray {
		private final ArrayList items = new ArrayList();

		public int size() {
			return this.items.size();
		}

		public String getString(final int index, final String defValue) {
			if (index >= 0 && index < this.items.size()) {
				return JsonObject.asString(this.items.get(index), defValue);
			}
			return defValue;
		}

		public String getString(final int index) {
			return this.getString(index, null);
		}

		public boolean getBoolean(final int index, final boolean defValue) {
			if (index >= 0 && index < this.items.size()) {
				return JsonObject.asBoolean(this.items.get(index), defValue);
			}
			return defValue;
		}

		public boolean getBoolean(final int index) {
			return this.getBoolean(index, false);
		}

		public JsonObject getObject(final int index) {
			if (index >= 0 && index < this.items.size()) {
				return JsonObject.asObject(this.items.get(index));
			}
			return null;
		}

		public JsonArray getArray(final int index) {
			if (index >= 0 && index < this.items.size()) {
				return JsonObject.asArray(this.items.get(index));
			}
			return null;
		}
	}

	/**
	 * mIndex is the character offset in the source at which parsing failed.
	 */
	public static class JsonException extends Exception {
		private static final long serialVersionUID = 1L;
		public final int mIndex;

		private JsonException(final String message, final int index, final String snippet, final Throwable throwable) {
			// The message spans several lines: the text, then the index, then the snippet when
			// there is one.
			super(message + "\n at index " + index + (CommonUtils.isEmpty(snippet) ? "" : "\n" + snippet), throwable);

			this.mIndex = index;
		}

		private JsonException(final String message, final TLReaderJson reader, final Throwable throwable) {
			this(message, reader.position, JsonException.describePosition(reader), throwable);
		}

		private JsonException(final String message, final TLReaderJson reader) {
			this(message, reader, null);
		}

		/**
		 * Builds a window of up to 20 characters on either side of the position, then a second
		 * line with a '|' under the failing character; at position 5 the window starts at 0 and
		 * five spaces precede the marker. It returns null for an empty source, so no snippet is
		 * added.
		 */
		private static String describePosition(final TLReaderJson reader) {
			String snippet = null;
			if (reader.length > 0) {
				final int start = Math.max(0, reader.position - 20);
				final int end = Math.min(reader.position + 20, reader.length);
				if (start < end) {
					final StringBuilder sb = new StringBuilder();
					sb.append(reader.source.substring(start, end));
					sb.append("\n");
					// The clamp keeps the marker inside the window; when the failure is at the
					// very end, it lands just after the last character.
					final int pointer = Math.min(Math.max(0, reader.position - start), end - start);
					for (int i = 0; i < pointer; ++i) {
						sb.append(' ');
					}
					sb.append('|');
					snippet = sb.toString();
				}
			}

			return snippet;
		}
	}

	/**
	 * Keys map to raw parsed values, and each getter looks a key up and converts it through a
	 * static asX helper. A null or empty key, a missing key, a stored null or an unconvertible
	 * value all yield the default.
	 */
	public static final class JsonObject {
		private final HashMap map = new HashMap();

		public Set keys() {
			return this.map.keySet();
		}

		/**
		 * Long, Boolean and Double are rendered with toString, so Long 42 gives "42"; nested
		 * objects and arrays give the default.
		 */
		public static String asString(final Object value, final String defValue) {
			String validValue = defValue;
			if (value != null) {
				if (value instanceof String) {
					validValue = (String) value;
				} else if (value instanceof Long) {
					validValue = ((Long) value).toString();
				} else if (value instanceof Boolean) {
					validValue = ((Boolean) value).toString();
				} else if (value instanceof Double) {
					validValue = ((Double) value).toString();
				}
			}

			return validValue;
		}

		public String getString(final String key, final String defValue) {
			String value = defValue;
			if (!CommonUtils.isEmpty(key)) {
				value = JsonObject.asString(this.map.get(key), defValue);
			}

			return value;
		}

		public String getString(final String key) {
			return this.getString(key, null);
		}

		/**
		 * A nonzero number means true; a NaN or infinite Double keeps the default; of strings,
		 * only exactly "true" or "false" convert, so "1" or "TRUE" gives the default.
		 */
		public static boolean asBoolean(final Object value, final boolean defValue) {
			boolean validValue = defValue;
			if (value != null) {
				if (value instanceof Boolean) {
					validValue = (Boolean) value;
				} else if (value instanceof Long) {
					validValue = ((Long) value).longValue() != 0;
				} else if (value instanceof Double) {
					final Double d = (Double) value;
					if (!d.isInfinite() && !d.isNaN()) {
						validValue = d.doubleValue() != 0.0;
					}
				} else if (value instanceof String) {
					final String str = (String) value;
					if ("true".equals(str)) {
						validValue = true;
					} else if ("false".equals(str)) {
						validValue = false;
					}
				}
			}

			return validValue;
		}

		public boolean getBoolean(final String key, final boolean defValue) {
			boolean value = defValue;
			if (!CommonUtils.isEmpty(key)) {
				value = JsonObject.asBoolean(this.map.get(key), defValue);
			}

			return value;
		}

		public boolean getBoolean(final String key) {
			return this.getBoolean(key, false);
		}

		/**
		 * Out-of-range values keep the default rather than wrapping, so a Long of 3000000000 gives
		 * defValue. A Double is truncated toward zero (2.9 gives 2), and a string must parse
		 * strictly as an int, so "2.5" gives the default.
		 */
		public static int asInt(final Object value, final int defValue) {
			int validValue = defValue;
			if (value != null) {
				if (value instanceof Long) {
					final long l = (Long) value;
					// -Integer.MAX_VALUE - 1 is Integer.MIN_VALUE, so the full int range is
					// accepted.
					if (l >= -Integer.MAX_VALUE - 1 && l <= Integer.MAX_VALUE) {
						validValue = (int) l;
					}
				} else if (value instanceof Boolean) {
					validValue = (Boolean) value ? 1 : 0;
				} else if (value instanceof Double) {
					final Double d = (Double) value;
					if (!d.isInfinite() && !d.isNaN()) {
						if (d >= -Integer.MAX_VALUE - 1 && d <= Integer.MAX_VALUE) {
							validValue = d.intValue();
						}
					}
				} else if (value instanceof String) {
					try {
						validValue = Integer.parseInt((String) value);
					} catch (final NumberFormatException e) {
						/*
						 * Discard the exception.
						 */
					}
				}
			}

			return validValue;
		}

		public int getInt(final String key, final int defValue) {
			Object value = defValue;
			if (!CommonUtils.isEmpty(key)) {
				value = JsonObject.asInt(this.map.get(key), defValue);
			}

			return (Integer) value;
		}

		public int getInt(final String key) {
			return this.getInt(key, 0);
		}

		/**
		 * Same rules as asInt over the long range; a Double of exactly 2^63 passes the double
		 * comparison and longValue narrows it to Long.MAX_VALUE.
		 */
		public static long asLong(final Object value, final long defValue) {
			long validValue = defValue;
			if (value != null) {
				if (value instanceof Long) {
					validValue = (Long) value;
				} else if (value instanceof Boolean) {
					validValue = (Boolean) value ? 1 : 0;
				} else if (value instanceof Double) {
					final Double d = (Double) value;
					if (!d.isInfinite() && !d.isNaN()) {
						if (d >= -Long.MAX_VALUE - 1 && d <= Long.MAX_VALUE) {
							validValue = d.longValue();
						}
					}
				} else if (value instanceof String) {
					try {
						validValue = Long.parseLong((String) value);
					} catch (final NumberFormatException e) {
						/*
						 * Discard the exception.
						 */
					}
				}
			}

			return validValue;
		}

		public long getLong(final String key, final long defValue) {
			long value = defValue;
			if (!CommonUtils.isEmpty(key)) {
				value = JsonObject.asLong(this.map.get(key), defValue);
			}

			return value;
		}

		public long getLong(final String key) {
			return this.getLong(key, 0);
		}

		/**
		 * A Long widens to double and may round above 2^53; a string goes through
		 * Double.parseDouble, and unparsable text keeps the default.
		 */
		public static double asDouble(final Object value, final double defValue) {
			double validValue = defValue;
			if (value != null) {
				if (value instanceof Double) {
					validValue = (Double) value;
				} else if (value instanceof Long) {
					validValue = (Long) value;
				} else if (value instanceof Boolean) {
					validValue = (Boolean) value ? 1.0 : 0.0;
				} else if (value instanceof String) {
					try {
						validValue = Double.parseDouble((String) value);
					} catch (final NumberFormatException e) {
						/*
						 * Discard the exception.
						 */
					}
				}
			}

			return validValue;
		}

		public double getDouble(final String key, final double defValue) {
			double value = defValue;
			if (!CommonUtils.isEmpty(key)) {
				value = JsonObject.asDouble(this.map.get(key), defValue);
			}

			return value;
		}

		public double getDouble(final String key) {
			return this.getDouble(key, 0.0);
		}

		/**
		 * Returns null for anything that is not a JsonObject, including null and leaf values.
		 */
		public static JsonObject asObject(final Object value) {
			if (value instanceof JsonObject) {
				return (JsonObject) value;
			}

			return null;
		}

		public JsonObject getObject(final String key) {
			JsonObject value = null;
			if (!CommonUtils.isEmpty(key)) {
				value = JsonObject.asObject(this.map.get(key));
			}

			return value;
		}

		public static JsonArray asArray(final Object value) {
			if (value instanceof JsonArray) {
				return (JsonArray) value;
			}

			return null;
		}

		public JsonArray getArray(final String key) {
			JsonArray value = null;
			if (!CommonUtils.isEmpty(key)) {
				value = JsonObject.asArray(this.map.get(key));
			}

			return value;
		}
	}

	/**
	 * The order matters: parse consumes every constant declared before WHITESPACE as a single
	 * character with one position increment.
	 */
	private static enum Token {
		OBJECT_BEGIN,
		OBJECT_END,
		ARRAY_BEGIN,
		ARRAY_END,
		DELIMITER_VALUE,
		DELIMITER_NAME,
		WHITESPACE,
		NULL,
		TRUE,
		FALSE,
		NUMBER,
		STRING
	}

	/**
	 * Maps an ASCII character to the token it can start; a null entry makes parse fail with
	 * "Malformed source string". Literals are keyed only by their first letter, and expectLiteral
	 * checks the rest.
	 */
	private static final Token[] tokenTable = new Token[128];
	static {
		TLReaderJson.tokenTable['{'] = Token.OBJECT_BEGIN;
		TLReaderJson.tokenTable['}'] = Token.OBJECT_END;
		TLReaderJson.tokenTable['['] = Token.ARRAY_BEGIN;
		TLReaderJson.tokenTable[']'] = Token.ARRAY_END;
		TLReaderJson.tokenTable[','] = Token.DELIMITER_VALUE;
		TLReaderJson.tokenTable[':'] = Token.DELIMITER_NAME;

		final String whitespaceChars = " \n\r\t\f";
		for (int i = 0, count = whitespaceChars.length(); i < count; ++i) {
			TLReaderJson.tokenTable[whitespaceChars.charAt(i)] = Token.WHITESPACE;
		}

		TLReaderJson.tokenTable["null".charAt(0)] = Token.NULL;
		TLReaderJson.tokenTable["true".charAt(0)] = Token.TRUE;
		TLReaderJson.tokenTable["false".charAt(0)] = Token.FALSE;
		TLReaderJson.tokenTable['"'] = Token.STRING;

		// Only digits and '-' start a number, so a leading '+' or '.' is rejected.
		final String numberChars = "0123456789-";
		for (int i = 0, count = numberChars.length(); i < count; ++i) {
			TLReaderJson.tokenTable[numberChars.charAt(i)] = Token.NUMBER;
		}
	}

	/**
	 * Holds the same five characters as the WHITESPACE entries in tokenTable; skipWhitespace uses
	 * it to scan a run.
	 */
	private static final boolean[] whitespaceTable = new boolean[128];
	static {
		final String whitespaceChars = " \n\r\t\f";
		for (int i = 0, count = whitespaceChars.length(); i < count; ++i) {
			TLReaderJson.whitespaceTable[whitespaceChars.charAt(i)] = true;
		}
	}

	/**
	 * Maps the character after a backslash to the character it stands for; a zero entry means the
	 * escape is invalid, and 'u' is handled apart in readString.
	 */
	private static final char[] escapeTable = new char[128];
	static {
		TLReaderJson.escapeTable['"'] = '"';
		TLReaderJson.escapeTable['\\'] = '\\';
		TLReaderJson.escapeTable['/'] = '/';
		TLReaderJson.escapeTable['b'] = '\b';
		TLReaderJson.escapeTable['f'] = '\f';
		TLReaderJson.escapeTable['n'] = '\n';
		TLReaderJson.escapeTable['r'] = '\r';
		TLReaderJson.escapeTable['t'] = '\t';
	}

	/**
	 * Gives 0 to 15 for hex digits of either case and -1 otherwise; 'c' maps to 12.
	 */
	private static final int[] hexTable = new int[128];
	static {
		Arrays.fill(TLReaderJson.hexTable, -1);

		for (int i = 0; i <= 9; ++i) {
			TLReaderJson.hexTable[i + '0'] = i;
		}

		for (int i = 0; i < 6; ++i) {
			TLReaderJson.hexTable[i + 'A'] = i + 10;
			TLReaderJson.hexTable[i + 'a'] = i + 10;
		}
	}

	private final String source;
	private final int length;
	/**
	 * The cursor shared by parse and every reader method; each reader leaves it just past what it
	 * consumed, and JsonException reads it to report the failing offset.
	 */
	private int position;

	public TLReaderJson(final String xmlData) {
		this.source = xmlData;
		// A null source gets length 0, so parse throws "Empty source string".
		this.length = this.source != null ? this.source.length() : 0;
	}

	/**
	 * Resets the cursor, so each call builds a fresh tree. Each loop pass classifies one
	 * character, checks it against the state, consumes the token, and then applies it to the tree.
	 * While parsing, object and array hold the current container, and at most one of them is
	 * non-null.
	 */
	public JsonObject parse() throws JsonException {
		JsonObject root = null;

		ArrayList callStack;
		JsonObject object = null;
		JsonArray array = null;

		State state = State.INITIAL;
		callStack = new ArrayList();
		String key = null;

		this.position = 0;
		if (this.length > 0) {
			while (this.position < this.length) {
				Token token;
				Object valueObject = null;
				String valueStr = null;

				final char ch = this.source.charAt(this.position);
				token = TLReaderJson.tokenOf(ch);
				// A non-ASCII character, or one missing from the table, outside a string lands on
				// the Malformed branch.
				if (token != null) {
					boolean good = false;

					if (token == Token.WHITESPACE) {
						good = true;
					} else {
						// Whitespace skips this check, so it is allowed in every state, including
						// after the root has closed.
						switch (state) {
							case INITIAL:
								// The root must be an object, so "[1]" or a bare number is
								// rejected.
								good = token == Token.OBJECT_BEGIN;
								break;
							case OBJECT_NAME:
								// '}' is accepted here, so it closes an empty object, or one whose
								// last member was followed by a comma.
								good = token == Token.STRING || token == Token.OBJECT_END;
								break;
							case OBJECT_BEFORE_VALUE:
								good = token == Token.DELIMITER_NAME;
								break;
							case OBJECT_VALUE:
								good = token == Token.OBJECT_BEGIN ||
										token == Token.ARRAY_BEGIN ||
										token == Token.FALSE ||
										token == Token.NULL ||
										token == Token.TRUE ||
										token == Token.NUMBER ||
										token == Token.STRING;
								break;
							case OBJECT_AFTER_VALUE:
								good = token == Token.OBJECT_END || token == Token.DELIMITER_VALUE;
								break;
							case ARRAY_VALUE:
								good = token == Token.OBJECT_BEGIN ||
										token == Token.ARRAY_BEGIN ||
										token == Token.ARRAY_END ||
										token == Token.FALSE ||
										token == Token.NULL ||
										token == Token.TRUE ||
										token == Token.NUMBER ||
										token == Token.STRING;
								break;
							case ARRAY_AFTER_VALUE:
								good = token == Token.ARRAY_END || token == Token.DELIMITER_VALUE;
								break;
							case COMPLETED:
								break;
							default:
								break;
						}
					}

					if (!good) {
						throw new JsonException("Encountered unexpected token in source string (st=" + state + ")", this);
					}

					// Single-character tokens advance by one. Whitespace is skipped with continue,
					// so the state switch below never sees it. The reader calls advance past the
					// whole literal, number or string themselves.
					if (token.ordinal() < Token.WHITESPACE.ordinal()) {
						++this.position;
					} else if (token == Token.WHITESPACE) {
						this.skipWhitespace();
						continue;
					} else if (token == Token.NULL) {
						// valueObject stays null, so a JSON null is stored as Java null and
						// getters cannot tell it from a missing key.
						this.readNull();
					} else if (token == Token.TRUE) {
						this.readTrue();
						valueObject = true;
					} else if (token == Token.FALSE) {
						this.readFalse();
						valueObject = false;
					} else if (token == Token.NUMBER) {
						valueObject = this.readNumber();
					} else {
						valueStr = this.readString();
						valueObject = valueStr;
					}
				} else {
					throw new JsonException("Malformed source string", this);
				}

				boolean endJson = false;
				boolean startJson = false;
				switch (state) {
					case INITIAL:
						root = new JsonObject();
						object = root;
						state = State.OBJECT_NAME;
						break;

					case OBJECT_NAME:
						if (token == Token.OBJECT_END) {
							endJson = true;
						} else {
							// valueStr holds the decoded member name, kept until the value after
							// ':' arrives.
							key = valueStr;
							state = State.OBJECT_BEFORE_VALUE;
						}
						break;

					case OBJECT_BEFORE_VALUE:
						state = State.OBJECT_VALUE;
						break;

					case OBJECT_VALUE:
						// A nested container is not stored yet; startJson pushes the current key,
						// and the child is attached when it closes.
						if (token == Token.OBJECT_BEGIN || token == Token.ARRAY_BEGIN) {
							startJson = true;
						} else {
							// put overwrites, so a duplicate key keeps its last value.
							object.map.put(key, valueObject);
							key = null;
							state = State.OBJECT_AFTER_VALUE;
						}
						break;

					case OBJECT_AFTER_VALUE:
						if (token == Token.OBJECT_END) {
							endJson = true;
						} else {
							state = State.OBJECT_NAME;
						}
						break;

					case ARRAY_VALUE:
						if (token == Token.ARRAY_END) {
							endJson = true;
						} else if (token == Token.OBJECT_BEGIN || token == Token.ARRAY_BEGIN) {
							startJson = true;
						} else {
							array.items.add(valueObject);
							state = State.ARRAY_AFTER_VALUE;
						}
						break;

					case ARRAY_AFTER_VALUE:
						if (token == Token.ARRAY_END) {
							endJson = true;
						} else {
							state = State.ARRAY_VALUE;
						}
						break;

					default:
						break;
				}

				if (endJson) {
					if (!callStack.isEmpty()) {
						// Whichever of array and object is non-null is the container that just
						// closed.
						final Object completedJson = array != null ? (Object) array : (Object) object;

						// The popped parent becomes current again, and the parser resumes in its
						// after-value state; the pending key travels in the frame because the
						// local key was reset on entry.
						final Frame frame = (Frame) callStack.remove(callStack.size() - 1);
						if (frame.container instanceof JsonArray) {
							array = (JsonArray) frame.container;
							object = null;
							array.items.add(completedJson);
							state = State.ARRAY_AFTER_VALUE;
						} else {
							array = null;
							object = (JsonObject) frame.container;
							object.map.put(frame.key, completedJson);
							state = State.OBJECT_AFTER_VALUE;
						}
					} else {
						// The root has closed; it stays reachable through root, and any later
						// non-whitespace token fails the COMPLETED check.
						array = null;
						object = null;
						state = State.COMPLETED;
					}

					key = null;
				}

				// For {"a":[1]}, '[' pushes Frame(root, "a") and makes a new array current; the
				// matching ']' pops that frame and stores the array under "a".
				if (startJson) {
					if (array != null) {
						callStack.add(new Frame(array, null));
					} else {
						callStack.add(new Frame(object, key));
					}

					if (token == Token.OBJECT_BEGIN) {
						array = null;
						object = new JsonObject();
						state = State.OBJECT_NAME;
					} else {
						array = new JsonArray();
						object = null;
						state = State.ARRAY_VALUE;
					}

					key = null;
				}
			}

			// This is reached only if the text was all whitespace.
			if (state == State.INITIAL) {
				throw new JsonException("No object found in source string", this);
			}

			// The text ended before the root object closed, for example inside a nested container.
			if (state != State.COMPLETED) {
				throw new JsonException("Broken source string", this);
			}

			// Once COMPLETED is reached, the stack is empty and root is set, so these last two
			// checks guard the state machine's own consistency.
			if (!callStack.isEmpty()) {
				throw new JsonException("Internal algorythm failure", this);
			}

			if (root == null) {
				throw new JsonException("No object found in source string", this);
			}

		} else {
			throw new JsonException("Empty source string", this);
		}

		return root;
	}

	private static Token tokenOf(final char ch) {
		// Characters at or above 128 have no token, so the caller reports them as malformed.
		return ch < 128 ? TLReaderJson.tokenTable[ch] : null;
	}

	/**
	 * Advances over a run of whitespace and stops at the first other character or at the end,
	 * without consuming it.
	 */
	private void skipWhitespace() {
		while (this.position < this.length) {
			final char ch = this.source.charAt(this.position);
			if (ch < 128 && TLReaderJson.whitespaceTable[ch]) {
				++this.position;
			} else {
				break;
			}
		}
	}

	/**
	 * Matches literalText character by character, stopping at the first mismatch with the cursor
	 * on it, so the exception points there. "nulx" reports an unexpected character at 'x', while
	 * text ending after "nul" reports a broken source. What follows the literal is left for parse
	 * to check.
	 */
	private void expectLiteral(final String literalText) throws JsonException {
		int charIndex;
		for (charIndex = 0; this.position < this.length && charIndex < literalText.length(); ++charIndex) {
			if (this.source.charAt(this.position) == literalText.charAt(charIndex)) {
				++this.position;
			} else {
				break;
			}
		}

		if (charIndex < literalText.length()) {
			if (this.position < this.length) {
				throw new JsonException("Unexpected character", this);
			}

			throw new JsonException("Broken source string", this);
		}
	}

	private void readNull() throws JsonException {
		this.expectLiteral("null");
	}

	private void readTrue() throws JsonException {
		this.expectLiteral("true");
	}

	private void readFalse() throws JsonException {
		this.expectLiteral("false");
	}

	/**
	 * Expects the cursor on the opening quote and returns the decoded content with the cursor just
	 * past the closing quote. Any character other than a quote or backslash, including a raw line
	 * break, is copied as is.
	 */
	private String readString() throws JsonException {
		final StringBuilder builder = new StringBuilder();
		// Indexed by ordinal to step from one hex state to the next.
		final StateString[] stateMachine = StateString.values();

		StateString state = StateString.INITIAL;
		int hexCode = 0;
		while (this.position < this.length && state != StateString.COMPLETED) {
			final char ch = this.source.charAt(this.position);
			switch (state) {
				case INITIAL:
					if (ch == '"') {
						state = StateString.PLAIN;
					} else {
						throw new JsonException("Unexpected character", this);
					}

					break;

				case PLAIN:
					if (ch == '"') {
						state = StateString.COMPLETED;
					} else if (ch == '\\') {
						state = StateString.ESCAPE;
					} else {
						builder.append(ch);
					}

					break;

				case ESCAPE:
					if (ch == 'u') {
						state = StateString.CODE;
						hexCode = 0;
					} else {
						char escChar = 0;
						if (ch < 128) {
							escChar = TLReaderJson.escapeTable[ch];
						}

						// A zero entry means an unknown escape, so "\x" throws.
						if (escChar != 0) {
							builder.append(escChar);
							state = StateString.PLAIN;
						} else {
							throw new JsonException("Unexpected escaped character", this);
						}
					}

					break;

				case CODE:
				case HEX_1:
				case HEX_2:
				case HEX_3:
					int hexValue = -1;
					if (ch < 128) {
						hexValue = TLReaderJson.hexTable[ch];
					}

					if (hexValue >= 0) {
						hexCode = hexCode * 16 + hexValue;
						state = stateMachine[state.ordinal() + 1];
						if (state == StateString.COMPLETED) {
							builder.append((char) hexCode);
							state = StateString.PLAIN;
						}
					} else {
						throw new JsonException("Non-hexadecimal character", this);
					}

					break;

				default:
					break;
			}

			// Runs for every character, the closing quote included, which leaves the cursor just
			// past the string.
			++this.position;
		}

		// The loop ended at the end of the text before a closing quote was seen.
		if (state != StateString.COMPLETED) {
			if (this.position < this.length) {
				throw new JsonException("Unexpected character", this);
			}

			throw new JsonException("Unexpected end of string", this);
		}

		return builder.toString();
	}

	/**
	 * Scans the JSON number grammar and stops, without consuming, at the first character that does
	 * not fit, leaving it to parse. It returns a Long when there is no '.' or exponent and the
	 * value fits in a long; otherwise it returns a Double built from exact digits times a power of
	 * ten.
	 */
	private Number readNumber() throws JsonException {
		final NumberBuilder integerPart = new NumberBuilder();
		final NumberBuilder fractionPart = new NumberBuilder();
		final NumberBuilder exponentPart = new NumberBuilder();

		StateNumber state = StateNumber.INITIAL;
		// part is the builder that receives digits; it switches to the fraction at '.' and to the
		// exponent at 'e' or 'E'.
		NumberBuilder part = integerPart;
		boolean isFloatingPoint = false;
		while (this.position < this.length) {
			final char ch = this.source.charAt(this.position);
			final int digit = ch >= '0' && ch <= '9' ? ch - '0' : -1;

			boolean good = false;
			boolean digestDigit = false;
			switch (state) {
				case INITIAL:
					if (ch == '-') {
						integerPart.sign = -1;
						state = StateNumber.INT_MINUS;
						good = true;
					} else if (digit == 0) {
						state = StateNumber.INT_ZERO;
						good = true;
					} else if (digit > 0) {
						state = StateNumber.INT;
						good = true;
						digestDigit = true;
					}

					break;

				case INT_MINUS:
					if (digit == 0) {
						state = StateNumber.INT_ZERO;
						good = true;
					} else if (digit > 0) {
						state = StateNumber.INT;
						good = true;
						digestDigit = true;
					}

					break;

				// After a leading zero only '.' or an exponent may follow, so in "01" the number
				// ends as 0 and parse then rejects the '1' as the next token.
				case INT_ZERO:
					if (ch == '.') {
						part = fractionPart;
						state = StateNumber.FRAC;
						good = true;
						isFloatingPoint = true;
					} else if (ch == 'e' || ch == 'E') {
						part = exponentPart;
						state = StateNumber.EXP_CHAR;
						good = true;
						isFloatingPoint = true;
					}

					break;

				case INT:
					if (ch == '.') {
						part = fractionPart;
						state = StateNumber.FRAC;
						good = true;
						isFloatingPoint = true;
					} else if (ch == 'e' || ch == 'E') {
						part = exponentPart;
						state = StateNumber.EXP_CHAR;
						good = true;
						isFloatingPoint = true;
					} else if (digit >= 0) {
						good = true;
						digestDigit = true;
					}

					break;

				// FRAC counts as a legal end, so "1." with no fraction digits yields Double 1.0.
				case FRAC:
					if (ch == 'e' || ch == 'E') {
						part = exponentPart;
						state = StateNumber.EXP_CHAR;
						good = true;
					} else if (digit >= 0) {
						good = true;
						digestDigit = true;
					}

					break;

				case EXP_CHAR:
					if (ch == '+') {
						state = StateNumber.EXP_SIGN;
						good = true;
					} else if (ch == '-') {
						exponentPart.sign = -1;
						state = StateNumber.EXP_SIGN;
						good = true;
					} else if (digit >= 0) {
						state = StateNumber.EXP;
						good = true;
						digestDigit = true;
					}

					break;

				case EXP:
				case EXP_SIGN:
					if (digit >= 0) {
						state = StateNumber.EXP;
						good = true;
						digestDigit = true;
					}

					break;
				default:
					break;
			}

			// The character is not part of the number; the cursor stays on it and the scan ends.
			if (!good) {
				break;
			}

			if (digestDigit) {
				part.appendDigit(digit);
			}

			++this.position;
		}

		// For example, "-" or "1e+" at the end of the number.
		if (!state.mGood) {
			throw new JsonException("Unexpected end of number", this);
		}

		// The sign is applied before the range check, so -9223372036854775808 returns
		// Long.MIN_VALUE, while 9223372036854775808 falls through and becomes a Double.
		if (!isFloatingPoint) {
			if (integerPart.sign > 0) {
				if (integerPart.value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
					return integerPart.value.longValue();
				}
			} else {
				// This negates the stored magnitude in place; the Double path below negates only
				// when isFloatingPoint is set, so a value is never negated twice.
				integerPart.value = integerPart.value.negate();
				if (integerPart.value.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) >= 0) {
					return integerPart.value.longValue();
				}
			}
		}

		try {
			BigInteger bigValue = integerPart.value;
			long largeExp = 0;

			// Folds the fraction into one integer: "12.05" gives 12 * 100 + 5 = 1205 with largeExp
			// -2.
			if (fractionPart.digitCount > 0) {
				bigValue = bigValue.multiply(BigInteger.TEN.pow(fractionPart.digitCount)).add(fractionPart.value);
				largeExp = -fractionPart.digitCount;
			}

			if (isFloatingPoint && integerPart.sign < 0) {
				bigValue = bigValue.negate();
			}

			// A zero exponent, such as in "1e0", changes nothing and is skipped.
			if (!exponentPart.value.equals(BigInteger.ZERO)) {
				if (exponentPart.sign < 0) {
					exponentPart.value = exponentPart.value.negate();
				}

				if (exponentPart.value.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) >= 0
						&& exponentPart.value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) <= 0) {
					largeExp += exponentPart.value.intValue();
				} else {
					throw new JsonException("Exponent is out of range", this);
				}
			}

			// For "-1.5e3": bigValue 15 is negated to -15, largeExp is -1 + 3 = 2, and -15.0 * 100
			// gives -1500.0.
			double finalValue = bigValue.doubleValue();

			if (largeExp != 0) {
				// A large positive exponent overflows to infinity and is rejected below ("1e400"
				// throws); a very negative one underflows to 0.0.
				finalValue *= Math.pow(10.0, largeExp);
			}

			if (!(!Double.isNaN(finalValue) && !Double.isInfinite(finalValue))) {
				throw new JsonException("Couldn't build finite double", this);
			}
			return finalValue;
		} catch (final RuntimeException e) {
			throw new JsonException("Bad number", this, e);
		}
	}
}
