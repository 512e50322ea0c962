/*
 * Runs blocking HTTP requests with HttpURLConnection for TLHttpRequest objects and turns each
 * outcome into a TLRequestCompletion. execute drives one request: it takes a RequestExchange from
 * a per-client pool and has it turn the request into connection settings. It then connects with up
 * to three attempts, sends any body, reads the status, headers and body, and hands the body back
 * to the request for processing. Pooled exchanges keep a lazily allocated 64 KiB copy buffer
 * across uses until clear() drops those buffers. The static helpers parse comma-separated header
 * parameters and format HTTP dates and content ranges.
 */
package com.raldator.common.http;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One client may serve several threads at once, since the only shared mutable state is the pool
 * and the pool locks on itself.
 */
public class TLHttpClient {

	private final Logger logger;
	private final ConnectionPool pool;
	/**
	 * May be null; execute then skips recording calls.
	 */
	public final TLHttpCallCounter callCounter;

	public TLHttpClient(Logger logger, TLHttpCallCounter callCounter) {
		super();
		this.logger = logger;
		this.pool = new ConnectionPool(logger);
		this.callCounter = callCounter;
	}

	/**
	 * Only drops the copy buffers of exchanges parked in the pool; the exchanges stay pooled and
	 * get a fresh buffer on their next getBuffer() call.
	 */
	public void clear() {
		this.pool.clear();
	}

	/**
	 * Per-call scratch state that prepare fills from the request, apply copies onto a connection,
	 * and writePost and readResponse use while streaming. Instances are recycled through
	 * ConnectionPool, so every field must be reset before reuse.
	 */
	private static class RequestExchange {

		public final Logger logger;

		public int connectTimeout;
		public String method;
		public boolean doOutput;
		public boolean useConditional;
		public String userAgent;
		public String conditionalHeader;
		public String conditionalValue;
		public String contentType;
		public boolean chunked;
		public int bodyLength;
		public InputStream postStream;

		/**
		 * Shared by writePost and readResponse of the same exchange, which run one after the other
		 * and never at once.
		 */
		public byte[] buffer;

		public RequestExchange(Logger logger) {
			this.logger = logger;
		}

		/**
		 * With hard=true only the strings are cleared and the post stream is closed; the timeout,
		 * flags and length survive until the next reset(false). The stream field is nulled before
		 * close() so a failing close cannot leave a closed stream attached for the next user.
		 */
		public void reset(boolean hard) {
			this.method = null;
			this.userAgent = null;
			this.conditionalHeader = null;
			this.conditionalValue = null;
			this.contentType = null;
			if (postStream != null) {
				try {
					final InputStream toClose = postStream;
					this.postStream = null;
					toClose.close();
				} catch (IOException e) {

				}
			}
			if (hard) return;
			this.connectTimeout = 0;
			this.doOutput = false;
			this.useConditional = false;
			this.chunked = false;
			this.bodyLength = 0;
		}

		/**
		 * Returns false when the body cannot be set up, and execute then fails with
		 * ERROR_INTERNAL. It assumes a reset or new exchange, because only the GET branch sets
		 * useConditional and the other branches rely on it already being false.
		 */
		public boolean prepare(TLHttpRequest request) {

			// set timeout
			this.connectTimeout = request.retryCount;
			// The value is read from request.retryCount and used in milliseconds, so 0 becomes a
			// 30-second connect timeout.
			if (this.connectTimeout == 0) this.connectTimeout = 30000;

			// check methods
			switch(request.requestType) {
				case POST:
					this.doOutput = true;
					this.method = "POST";
					break;
				case PUT:
					this.doOutput = true;
					this.method = "PUT";
					break;
				case DELETE:
					this.doOutput = false;
					this.method = "DELETE";
					break;
				// Any request type other than POST, PUT or DELETE is sent as GET, and only GET may
				// add a conditional header.
				default:
					this.method = "GET";
					this.useConditional = true;
					break;
			}

			// set user agent
			if (!CommonUtils.isEmpty(request.cookie))
				userAgent = request.cookie;

			// prepare conditionals
			if (!useConditional) {
				logger.debug("execute[" + request + "] - set optimization - not allowed by method");
			} else if (!request.enabled) {
				logger.debug("execute[" + request + "] - set optimization - not allowed by request");
				useConditional = false;
			} else if (!CommonUtils.isEmpty(request.cacheKey)) {
                logger.debug("execute[" + request + "] - set optimization - set etag [" + request.cacheKey + "]");
                conditionalHeader = "If-None-Match";
                conditionalValue = request.cacheKey;
            } else if (request.cacheTime > 0) {
                logger.debug("execute[" + request + "] - set optimization - set time [" + LogFormat.formatTime(request.cacheTime) + "]");
                conditionalHeader = "If-Modified-Since";
                conditionalValue = newDateFormat().format(new Date(request.cacheTime));
            } else {
                useConditional = false;
			}

			// behave correctly, make sure to update request with real parameters
			request.enabled = useConditional;

			// check output for posting methods
			if (this.doOutput) {

				// override content type with provided in request
				if (!CommonUtils.isEmpty(request.postMimeType))
					this.contentType = request.postMimeType;

				// check if has in place data
				if (request.postData != null) {

					// check sizes
					if (request.contentLength < 0) {
						// In-place data must satisfy 0 <= contentLength <= postData.length. For
						// example, a 10-byte array with contentLength 4 sends bytes 0..3, while
						// contentLength 12 fails here.
						logger.warn("execute[" + request + "] - has inplace post data but invalid size specified(" + request.contentLength + ")");
						return false;
					} else if (request.contentLength > request.postData.length) {
						logger.warn("execute[" + request + "] - too few inplace post data (sz=" + request.postData.length + ", need=" + request.contentLength + ")");
						return false;
					}

					// process in place post
					this.bodyLength = request.contentLength;

				} else {

					// get post data stream, if it fails so does the whole request
					try {
						// The opened stream is owned by this exchange from here on and is closed
						// by reset when the exchange is released.
						this.postStream = request.openStream();
					} catch (Exception e) {
						logger.error("execute[" + request + "] - getPostingData failed", e);
						return false;
					}
					if (this.postStream == null) {
						logger.warn("execute[" + request + "] - no post input stream");
						return false;
					}

					// set mode
					if (request.contentLength > 0) {
						// A known positive length gives fixed-length streaming. A length of 0 or
						// less switches to chunked mode and leaves bodyLength at 0.
						this.bodyLength = request.contentLength;
					} else {
						this.chunked = true;
					}
				}
			}

			return true;
		}

		public void apply(HttpURLConnection conn, TLHttpRequest request) throws ProtocolException {
			// Negative values skip the call, because setConnectTimeout rejects them with
			// IllegalArgumentException.
			if (connectTimeout >= 0) conn.setConnectTimeout(connectTimeout);
			conn.setRequestMethod(method);

			// set headers and user agent
			for (Map.Entry<String, String> header : request.headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);

			// set optimization
			if (useConditional) conn.setRequestProperty(conditionalHeader, conditionalValue);

			// check if doing posting
			if (doOutput) {
				conn.setDoOutput(true);
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType);
				}
				if (!chunked) {
					conn.setFixedLengthStreamingMode(bodyLength);
				} else {
					// In chunked mode bodyLength is 0, and HttpURLConnection then uses its default
					// chunk size.
					conn.setChunkedStreamingMode(bodyLength);
				}
			}
		}

		/**
		 * Returns SUCCESS, ERROR_NETWORK for failures on the connection side, or null for failures
		 * on the input side. execute maps null to its current result, which is ERROR_INTERNAL at
		 * that point.
		 */
		public TLRequestCompletion writePost(TLHttpRequest request, HttpURLConnection conn) {

			// check firstly if has data to post
			OutputStream postOutputStream = null;
			TLRequestCompletion result = null;
			try {

				// get output
				try {
					postOutputStream = conn.getOutputStream();
				} catch (Exception e) {
					logger.error("execute[" + request + "] - getOutputStream failed[" + e + "]", e);
					result = TLRequestCompletion.ERROR_NETWORK;
					return result;
				}
				if (postOutputStream == null) {
					logger.warn("execute[" + request + "] - no post output stream");
					return result;
				}

				// write output data
				if (request.postData == null) {
					// The streamed path copies until read() returns -1, reusing the exchange
					// buffer. The in-place path writes exactly contentLength bytes, matching the
					// fixed length set in apply.
					postOutputStream = new BufferedOutputStream(postOutputStream);
					final byte[] buffer = getBuffer();
					for (;;) {
						final int read;
						try {
							read = postStream.read(buffer);
							if (read <= 0) break;
						} catch (Exception e) {
							logger.error("execute[" + request + "] - postInputStream.read failed", e);
							return result;
						}
						try {
							postOutputStream.write(buffer, 0, read);
						} catch (Exception e) {
							logger.error("execute[" + request + "] - postOutputStream.write failed[" + e + "]", e);
							result = TLRequestCompletion.ERROR_NETWORK;
							return result;
						}
					}
				} else {
					try {
						postOutputStream.write(request.postData, 0, request.contentLength);
					} catch (Exception e) {
						logger.error("execute[" + request + "] - write in place failed[" + e + "]", e);
						result = TLRequestCompletion.ERROR_NETWORK;
						return result;
					}
				}

				// flush output
				try {
					postOutputStream.flush();
				} catch (Exception e) {
					logger.error("execute[" + request + "] - postOutputStream.flush failed[" + e + "]", e);
					result = TLRequestCompletion.ERROR_NETWORK;
					return result;
				}
				try {
					postOutputStream.close();
				} catch (Exception e) {
					logger.error("execute[" + request + "] - postOutputStream.close failed[" + e + "]", e);
					result = TLRequestCompletion.ERROR_NETWORK;
					return result;
				} finally {
					// Nulled in any case so the outer finally does not close the stream a second
					// time after an explicit close.
					postOutputStream = null;
				}
				result = TLRequestCompletion.SUCCESS;
				return result;

			} finally {
				if (postOutputStream != null) {
					try {
						postOutputStream.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

		/**
		 * Stores the whole body in request.responseData. It returns SUCCESS, ERROR_NETWORK on
		 * stream failures, or null when the buffer rejects data; execute maps null to its current
		 * result.
		 */
		public TLRequestCompletion readResponse(TLHttpRequest request, HttpURLConnection conn) {
			InputStream responseInputStream = null;
			ResponseBuffer readingData = null;
			TLRequestCompletion result = null;
			boolean succeed = false;
			try {

				// check stream
				try {
					// Status codes of 400 and above carry their body on the error stream, so
					// request.statusCode must already be set before this call.
					if (request.statusCode < 400) {
						responseInputStream = conn.getInputStream();
					} else {
						responseInputStream = conn.getErrorStream();
					}
				} catch (Exception e) {
					logger.error("execute[" + request + "] - " + (request.statusCode < 400 ? "getInputStream" : "getErrorStream") + " failed[" + e + "]", e);
					result = TLRequestCompletion.ERROR_NETWORK;
					succeed = false;
					return result;
				}
				responseInputStream = new BufferedInputStream(responseInputStream);
				// Sized from the Content-Length header, which is -1 when the header is absent.
				readingData = new ResponseBuffer(conn.getContentLength());
				final byte[] buffer = getBuffer();
				for (;;) {
					final int read;
					try {
						read = responseInputStream.read(buffer);
					} catch (Exception e) {
						logger.error("execute[" + request + "] - responseInputStream.read failed[" + e + "]", e);
						result = TLRequestCompletion.ERROR_NETWORK;
						return result;
					}
					if (read <= 0) {
						result = null;
						succeed = true;
						break;
					}
					try {
						readingData.write(buffer, 0, read);
					} catch (Exception e) {
						logger.error("execute[" + request + "] - readingData.write failed", e);
						// A failed buffer write ends the loop without a completion, unlike a
						// failed read, which reports ERROR_NETWORK.
						result = null;
						succeed = false;
						break;
					}
				}

				// check
				if (!succeed) return result;
				request.responseData = readingData.toResponseData();

				result = TLRequestCompletion.SUCCESS;
				return result;

			} finally {
				if (readingData != null) {
					try {
						readingData.close();
					} catch (IOException e) {
						// ignore
					}
				}
				if (responseInputStream != null) {
					try {
						responseInputStream.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

		/**
		 * Copies caching and redirect headers onto the request fields that follow. Fields whose
		 * header is missing or unparsable are set to null or 0, except maxAgeSeconds, which is
		 * only written on a valid value.
		 */
		public void readHeaders(TLHttpRequest request, HttpURLConnection conn) {

			// parse tag
			request.cacheKeyBase = conn.getHeaderField("Etag");
			if (CommonUtils.isEmpty(request.cacheKeyBase)) request.cacheKeyBase = null;

			// parse time
			request.createdTime = conn.getHeaderFieldDate("Last-Modified", 0);
			// getHeaderFieldDate returns epoch milliseconds, and the default 0 stands for a
			// missing or unparsable header.
			request.expiresAt = conn.getHeaderFieldDate("Expires", 0);

			// parse cache settings
			final String cacheSettings = conn.getHeaderField("Cache-Control");
			if (!CommonUtils.isEmpty(cacheSettings)) {
				// For example, "no-cache, max-age=3600" parses to {no-cache=null, max-age=3600},
				// so maxAgeSeconds becomes 3600.
				final String maxAgeRaw = (String) parseParams(cacheSettings).get("max-age");
				if (!CommonUtils.isEmpty(maxAgeRaw)) {
					try {
						final long parsedMaxAge = Long.valueOf(maxAgeRaw);
						// The clamp keeps the value in int range: "-5" gives 0, and anything above
						// Integer.MAX_VALUE gives Integer.MAX_VALUE. Text that Long.valueOf
						// rejects is logged and leaves the previous value.
						request.maxAgeSeconds = Math.min(Math.max(0, parsedMaxAge), Integer.MAX_VALUE);
					} catch (Exception e) {
						logger.debug("execute[" + request + "] - cache-control max-age invalid value[" + maxAgeRaw + "]");
					}
				}
			}

			// parse location
			request.contentEncoding = conn.getHeaderField("Location");
			// Holds the Location header value, with an empty value normalised to null.
			if (CommonUtils.isEmpty(request.contentEncoding)) request.contentEncoding = null;
		}

		/**
		 * Allocated lazily at 64 KiB, and kept across pool reuse until ConnectionPool.clear() sets
		 * it to null.
		 */
		public byte[] getBuffer() {
			if (buffer == null) buffer = new byte[65536];
			return buffer;
		}
	}

	/**
	 * A LIFO stack of idle exchanges guarded by its own monitor; the array is allocated on the
	 * first release.
	 */
	private static class ConnectionPool {
		private final Logger logger;
		private RequestExchange[] states;
		private int size;
		public ConnectionPool(Logger logger) {
			super();
			this.logger = logger;
		}
		public void clear() {
			synchronized(this) {
				if (this.states != null)
				for (int i = 0; i < this.size; i++) {
					this.states[i].buffer = null;
				}
			}
		}
		/**
		 * A pooled exchange gets a full reset(false) before reuse. When the pool is empty a new
		 * exchange is built outside the lock.
		 */
		public RequestExchange obtain() {
			RequestExchange result;
			synchronized(this) {
				if (this.size > 0) {
					result = this.states[--this.size];
					result.reset(false);
					return result;
				}
			}
			result = new RequestExchange(logger);
			return result;
		}
		public void release(RequestExchange state) {
			if (state == null) return;
			state.reset(true);
			synchronized(this) {
				// At most 128 exchanges are kept; a release beyond that drops the exchange and
				// leaves it to garbage collection. The hard reset runs before locking, so closing
				// a post stream never blocks other threads.
				final int MAX = 128;
				if (states == null) states = new RequestExchange[MAX];
				else if (states.length <= this.size) return;
				states[this.size++] = state;
			}
		}
	}

	/**
	 * onRequest fires only for POST and PUT, after the body has been written and flushed.
	 * onResponse fires after the status code is read and before headers and body are parsed.
	 */
	public interface ConnectionListener {
		public void onRequest(HttpURLConnection conn);

		public void onResponse(HttpURLConnection conn);
	}

	public TLRequestCompletion execute(TLHttpRequest request) {
		return execute(request, null);
	}

	/**
	 * Always returns a completion and never throws. Before returning it stores the completion on
	 * the request, releases the exchange, disconnects and calls request.onComplete(). A
	 * non-SUCCESS result also calls request.dump(true).
	 */
	public TLRequestCompletion execute(TLHttpRequest request, ConnectionListener l) {

		TLRequestCompletion result = TLRequestCompletion.ERROR_INTERNAL;
		HttpURLConnection conn = null;
		boolean succeed = false;
		// Obtained before any check so that the finally block can release it on every exit path.
		final RequestExchange state = pool.obtain();
		try {

			// check input
			if (request == null) {
				logger.warn("execute[" + request + "] - no request");
				result = TLRequestCompletion.ERROR_INTERNAL;
				return result;
			}
			// check the request
			try {
				// Runs before the URL check, so a request can fill in its url here.
				request.parseResponse();
			} catch (Exception e) {
				logger.error("execute[" + request + "] - prepareRequest failed", e);
				result = TLRequestCompletion.ERROR_INTERNAL;
				return result;
			}
			if (request.url == null || request.url.isEmpty()) {
				logger.warn("execute[" + request + "] - no URL");
				result = TLRequestCompletion.ERROR_INTERNAL;
				return result;
			}

			// try to obtain connection
			final URL conUrl;
			try {
				conUrl = new URL(request.url);
			} catch (Exception e) {
				logger.error("execute[" + request + "] - invalid URL[" + request.url + "]", e);
				result = TLRequestCompletion.ERROR_INTERNAL;
				return result;
			}

			// configure state
			if (!state.prepare(request)) {
				result = TLRequestCompletion.ERROR_INTERNAL;
				return result;
			}

			// make connection loop
			final int MAX_CONNECT_ATTEMPT = 3;
			// connBeginTime and connEstablishedTime belong to the last attempt, so the logged
			// times leave out failed attempts and the 500 ms waits.
			boolean connected = false;
			long connBeginTime = 0;
			long connEstablishedTime = 0;
			int attempt;
			// Each attempt opens a new connection and applies the settings again, because a
			// disconnected HttpURLConnection cannot connect again.
			for (attempt = 1; ; attempt++) {
				try {
					conn = (HttpURLConnection)conUrl.openConnection();
				} catch (Exception e) {
					logger.error("execute[" + request + "] - conn.att=" + attempt + " openConnection[" + request.url + "] failed", e);
					result = TLRequestCompletion.ERROR_NETWORK;
					connected = false;
					break;
				}

				// apply parameters
				state.apply(conn, request);

				// connect!
				connBeginTime = System.currentTimeMillis();
				try {
					conn.connect();
					connEstablishedTime = System.currentTimeMillis();
					connected = true;
				} catch (SocketTimeoutException e) {
					logger.error("execute[" + request + "] - conn.att=" + attempt + " connect timed out", e);
				} catch (ConnectException e) {
					logger.error("execute[" + request + "] - conn.att=" + attempt + " connect failed", e);
				} catch (Exception e) {
					logger.error("execute[" + request + "] - conn.att=" + attempt + " connect failed somehow", e);
					connected = false;
					result = TLRequestCompletion.ERROR_NETWORK;
					break;
				}

				// connected?
				if (!connected) {
					conn.disconnect();

					// With a maximum of 3, attempts 1 and 2 fail and each sleep 500 ms, and a
					// failed attempt 3 gives 4 > 3 and ERROR_NETWORK. That is three attempts and
					// two waits in total.
					if (attempt+1 > MAX_CONNECT_ATTEMPT) {
						result = TLRequestCompletion.ERROR_NETWORK;
						connected = false;
						break;
					}

					// an interrupted wait aborts the request
					Thread.sleep(500);

					continue;
				} else {
					break;
				}
			}
			// After a retried failure result holds ERROR_NETWORK. If the sleep is interrupted, the
			// Throwable catch ends the call instead and result stays ERROR_INTERNAL.
			if (!connected) return result;

			// post stuff if has
			TLRequestCompletion support;
			// Only POST and PUT reach this point with doOutput set; DELETE and GET send no body.
			if (state.doOutput) {
				support = state.writePost(request, conn);
				if (support != TLRequestCompletion.SUCCESS) {
					result = (support != null) ? support : result;
					return result;
				}

				// notify listener
				if (l != null) l.onRequest(conn);
			}

			// make sure it works
			try {
				// getResponseCode sends any pending request data and blocks until the status line
				// arrives.
				request.statusCode = conn.getResponseCode();
			} catch (Exception e) {
				logger.error("execute[" + request + "] - getResponseCode failed[" + e + "]", e);
				result = TLRequestCompletion.ERROR_NETWORK;
				return result;
			}
			final long connResponseTime = System.currentTimeMillis();
			logger.debug("execute[" + request + "] - got HTTP " + request.statusCode + " conn.att=" + attempt + " time.conn="
			+ (connEstablishedTime-connBeginTime) + "ms time.code=" + (connResponseTime-connBeginTime) + "ms");

			// notify listener
			if (l != null) l.onResponse(conn);

			// parse headers
			state.readHeaders(request, conn);

			// check for successful non-modifed
			if (request.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// Here request.enabled means a conditional header was actually sent, because
				// prepare overwrote it. A 304 then counts as success with responseData left
				// untouched.
				if (request.enabled) {
					logger.debug("execute[" + request + "] - got not modified");

					// request not modified - just return
					result = TLRequestCompletion.SUCCESS;
					return result;
				}

				// could happen only if server returns not modified without a conditional request from us
				logger.debug("execute[" + request + "] - suddenly got not modified");
				result = TLRequestCompletion.ERROR_API;
				return result;
			}

			// read output
			request.contentType = conn.getContentType();
			// readResponse picks the input or error stream from request.statusCode set above.
			support = state.readResponse(request, conn);
			if (support != TLRequestCompletion.SUCCESS) {
				result = (support != null) ? support : result;
				return result;
			}
			// Set once the body has been read, so the call counter records the call even if
			// processResponse later fails.
			succeed = true;

			// succesfully request - now parse data
			try {
				support = request.processResponse();
			} catch (Exception e) {
				logger.error("execute[" + request + "] - processResponse failed with exception", e);
				result = TLRequestCompletion.ERROR_PARSE;
				return result;
			}
			// A null completion from processResponse counts as ERROR_INTERNAL.
			result = (support != null) ? support : TLRequestCompletion.ERROR_INTERNAL;
			if (result != TLRequestCompletion.SUCCESS) {
				logger.warn("execute[" + request + "] - processResponse failed " + result);
				return result;
			}

			// done
			result = TLRequestCompletion.SUCCESS;
			return result;

		} catch (Throwable e) {
			logger.error("execute[" + request + "] failed", e);
		} finally {
			try {
				// If an earlier step threw a Throwable, result still holds the last value assigned
				// before the failure.
				if (request != null) request.completion = result;
				if (succeed && callCounter != null) {
					if (request.extraFlags != null) {
						callCounter.record(request.extraFlags);
					}
				}
				// The exchange is released before onComplete runs, so its post stream is closed by
				// then.
				pool.release(state);
				if (conn != null) conn.disconnect();
				if (request != null) request.onComplete();
			} catch (Throwable e) {
				logger.error("execute[" + request + "] failed", e);
			}
			// The dump sits outside the inner try, so an exception it throws reaches the caller.
			if (result != TLRequestCompletion.SUCCESS) {
				if (request != null) request.dump(true);
			}
		}
		return result;
	}

	//
	// utils
	//

	public static LinkedHashMap parseParams(String text) {
        // Splits comma-separated key or key=value items into an insertion-ordered map with trimmed
        // keys and values. Empty keys are dropped and empty values become null. Tracing " a=1, b
        // ,=x" gives {a=1, b=null}, and the "=x" item is dropped for its empty key. Values are not
        // unquoted, and a repeated key keeps its first position but takes the last value.
        final LinkedHashMap map = new LinkedHashMap();
        if (CommonUtils.isEmpty(text)) return map;
        final int len = text.length();
        for (int offs = 0; offs < len; ) {
            final String key;
            final String val;

            // Only the first '=' splits an item, so "k=a=b" gives the value "a=b", while a comma
            // always ends the value.
            int at = indexOfAny(text, ",=", offs);
            if (at < 0) {
                key = text.substring(offs);
                val = null;
                offs = len;
            } else if (text.charAt(at) == ',') {
                key = text.substring(offs, at);
                val = null;
                offs = at+1;
            } else {
                key = text.substring(offs, at);

                at += 1;
                int end = indexOfAny(text, ",", at);
                if (end < 0) end = len;

                val = text.substring(at, end);
                offs = end+1;
            }

            final String nkey;
            if (CommonUtils.isEmpty(key)) {
                nkey = null;
            } else {
                final String nnkey = key.trim();
                nkey = CommonUtils.isEmpty(nnkey) ? null : nnkey;
            }
            // Skipping still moves on, because offs has already advanced past the item.
            if (nkey == null) continue;

            final String nval;
            if (CommonUtils.isEmpty(val)) {
                nval = null;
            } else {
                final String nnval = val.trim();
                nval = CommonUtils.isEmpty(nnval) ? null : nnval;
            }
            map.put(nkey, nval);
        }
        return map;
    }
	/**
	 * Returns the first index at or after from (a negative from counts as 0) holding any character
	 * of any, or -1 when none is found or either string is empty.
	 */
	private static int indexOfAny(String text, String any, int from) {
        if (CommonUtils.isEmpty(text)) return -1;
        if (CommonUtils.isEmpty(any)) return -1;
        final int len = text.length();
        from = Math.max(from, 0);
        while(from < len) {
            if (any.indexOf(text.charAt(from)) >= 0) return from;
            from += 1;
        }
        return -1;
    }

	/**
	 * Builds an inclusive range whose end is start+length-1; for example ("bytes", 0, 100, 1000)
	 * gives "bytes 0-99/1000". A negative total is written as "*".
	 */
	public static String formatContentRange(String unit, long start, long length, long totalLength) {
		return unit + " " + start + "-" + (start+length-1) + "/"
				+ (totalLength >= 0 ? Long.toString(totalLength) : "*");
	}

	/**
	 * Returns a new instance on each call, because SimpleDateFormat is not thread-safe. Locale.US
	 * with GMT produces English day and month names and a "GMT" zone, as HTTP date headers use.
	 */
	public static SimpleDateFormat newDateFormat() {
		final SimpleDateFormat result = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		result.setTimeZone(TimeZone.getTimeZone("GMT"));
		return result;
	}

}
