/*
 * Writes text, raw bytes or content-typed bodies to a Logger in bounded pieces, and formats times,
 * floats and hex for log messages. logBody chooses text or hex from the content type and hands off
 * to logText or logBytes, which cap output at 16384 characters or bytes and emit one info entry
 * per block. A null logger makes each log method do nothing.
 */
package com.raldator.common.root;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFormat {
	public static void logText(Logger logger, String stringIn) {
		if (logger != null) {
			if (stringIn == null) {
				logger.info("<null>");
			} else {
				// Only the first 16384 characters are logged; a string of 160 characters or fewer
				// goes out whole as one entry.
				int maxLen = 16384;
				int lenToLog = Math.min(stringIn.length(), maxLen);
				int blockSize = 160;
				if (lenToLog > blockSize) {
					int p = 0;
					int lim = lenToLog;
					// log line by line, each line cut to one block
					while (p < lim) {
						int q = stringIn.indexOf("\n", p);
						if (q < 0)
							break;
						int lineLim = Math.min(q, p + blockSize);
						if (lineLim == q)
							++q;
						String line = stringIn.substring(p, lineLim);
						logger.info("[" + line + "]");
						p = q;
					}
					// Text after the last newline, or all of it when there is none, goes out in
					// 160-character blocks up to the cap, e.g. 400 characters give entries of 160,
					// 160 and 80.
					while (p < lim) {
						int lineLim = Math.min(lim, p + blockSize);
						String line = stringIn.substring(p, lineLim);
						logger.info("[" + line + "]");
						p = lineLim;
					}
				} else {
					logger.info("[" + stringIn + "]");
				}
			}
		}
	}

	public static void logBytes(Logger logger, byte[] bytesIn, int offset,
			int length) {
		if (logger != null) {
			if (bytesIn == null) {
				logger.info("<null>");
			} else {
				if (length < 0)
					length = bytesIn.length;
				if (bytesIn.length <= 0 || offset < 0 || length <= 0
						|| offset >= bytesIn.length) {
					logger.info("[]");
				} else {
					int maxLen = 16384;
					// A negative length means the rest of the array, and the range is clamped to
					// its end, e.g. offset 10 and length 500 in a 300-byte array log 290 bytes as
					// entries of 80, 80, 80 and 50.
					int inLen = Math.min(bytesIn.length, offset + length)
							- offset;
					int lenToLog = Math.min(inLen, maxLen);
					int blockSize = 80;
					int p = offset;
					for (int lim = p + lenToLog; p < lim; p += blockSize) {
						int lineLim = Math.min(lim, p + blockSize);
						String hex = toHex(bytesIn, p, lineLim - p);
						logger.info("[" + hex + "]");
					}
				}
			}
		}
	}

	public static void logBody(Logger logger, String contentType,
			byte[] bodyIn, int offset, int length) {
		if (logger != null) {
			if (bodyIn == null) {
				logger.info("<null>");
			} else {
				if (length < 0)
					length = bodyIn.length;
				if (bodyIn.length <= 0 || offset < 0 || length <= 0
						|| offset >= bodyIn.length) {
					logger.info("[]");
				} else {
					boolean binary = false;
					// Binary means an empty type, application/octet-stream in any case, or a type
					// starting with audio/, video/ or image/; anything else is tried as UTF-8
					// text.
					if (!CommonUtils.isEmpty(contentType)
							&& (!contentType
									.equalsIgnoreCase("application/octet-stream")
									&& !contentType.startsWith("audio/")
									&& !contentType.startsWith("video/") && !contentType
										.startsWith("image/")))
						binary = false;
					else
						binary = true;
					if (binary) {
						logBytes(logger, bodyIn, offset, length);
					} else {
						try {
							String text = new String(bodyIn, offset, length,
									"UTF-8");
							logText(logger, text);
						} catch (Exception err) {
							logBytes(logger, bodyIn, offset, length);
						}
					}
				}
			}
		}
	}

	/**
	 * Non-positive times are shown as the raw number; others as local date and time to the
	 * millisecond, with a new formatter each call so none is shared.
	 */
	public static String formatTime(long t) {
		if (t <= 0L)
			return Long.toString(t);
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

		return format.format(new Date(t));
	}

	/**
	 * Always four decimals with a dot, e.g. 1.5f gives "1.5000".
	 */
	public static String formatFloat(float f) {
		return String.format(Locale.US, "%.4f", f);		
	}

	/**
	 * Null data gives "null" and an empty or out-of-range request gives ""; a length past the end
	 * is cut back. Masking after the shift handles negative bytes, e.g. -1 gives "ff".
	 */
	public static String toHex(byte[] data, int offset, int length) {
		char result[] = null;
		if (data != null) {
			if (data.length <= 0 || offset < 0 || length <= 0
					|| offset >= data.length) {
				result = new char[0];
			} else {
				int lim = Math.min(offset + length, data.length);
				int len = lim - offset;
				result = new char[len * 2];
				char HEX_DIGITS[] = "0123456789abcdef".toCharArray();
				int p = 0;
				for (int i = offset, max = len + offset; i < max; ++i) {
					byte b = data[i];
					result[p++] = HEX_DIGITS[(b >> 4) & 0xf];
					result[p++] = HEX_DIGITS[b & 0xf];
				}

			}
		}
		if (result == null)
			return "null";
		else
			return new String(result);
	}
}
