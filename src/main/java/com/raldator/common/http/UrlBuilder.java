/*
 * Splits a URL into a java.net.URI and an insertion-ordered map of decoded query parameters, lets
 * callers edit that map, and reassembles the string in build. build keeps the raw authority, path
 * and fragment from the URI but regenerates the query by UTF-8 form-encoding every entry, so edits
 * to params show up in the result. The static helpers parse and build query strings on their own,
 * for example as a form body.
 */
package com.raldator.common.http;

import com.raldator.common.root.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UrlBuilder {
    public final URI uri;
    public final LinkedHashMap params;
    /**
     * When true, build writes https in place of any existing scheme; a URL with no scheme stays
     * schemeless.
     */
    public boolean secure;

    public UrlBuilder(String url) {
        try {
            this.uri = new URI(url);
        } catch (URISyntaxException ex) {
            // The syntax error is rethrown unchecked, so a malformed URL fails at construction.
            throw new IllegalArgumentException("Bad URI[" + url + "]");
        }
        this.params = new LinkedHashMap();
        parseQuery(this.uri.getRawQuery(), this.params);
    }

    public String build() {
        StringBuilder sb = new StringBuilder();
        String scheme = this.uri.getScheme();
        boolean absolute = !CommonUtils.isEmpty(scheme);
        if (absolute) {
            sb.append(this.secure ? "https" : scheme).append(':');
        }

        String authority = this.uri.getRawAuthority();
        boolean host = !CommonUtils.isEmpty(authority);

        // A URL with an authority but no scheme is rebuilt as protocol-relative, starting with //.
        if (absolute || host) {
            sb.append("//");
        }
        if (host) {
            sb.append(authority);
        }

        String path = this.uri.getRawPath();
        if (!CommonUtils.isEmpty(path)) {
            sb.append(path);
        }

        String query = buildQuery(this.params);
        if (!CommonUtils.isEmpty(query)) {
            sb.append('?').append(query);
        }

        String fragment = this.uri.getRawFragment();
        if (!CommonUtils.isEmpty(fragment)) {
            sb.append('#').append(fragment);
        }

        return sb.toString();
    }

    /**
     * Null stays null; URLDecoder also turns + into a space.
     */
    public static String decode(String text) {
        String decoded = null;
        if (text != null) {
            decoded = "";
            try {
                decoded = URLDecoder.decode(text, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // not gonna happen...
            }
        }
        return decoded;
    }

    /**
     * Null stays null; URLEncoder writes spaces as + and percent-encodes characters other than
     * letters, digits and . - * _.
     */
    public static String encode(String params) {
        String encoded = null;
        if (params != null) {
            encoded = "";
            try {
                encoded = URLEncoder.encode(params, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // not gonna happen...
            }
        }
        return encoded;
    }

    /**
     * Pairs are split on & and on the first =, so "a=1&&b=&=x&c&d=e=f" yields a=1, b="" and
     * d="e=f". It skips the empty segment, the empty key =x, and c, which has no =. A repeated key
     * overwrites the earlier value but, in a LinkedHashMap, keeps its first position.
     */
    public static void parseQuery(String query, Map params) {
        if (query != null && !query.isEmpty()) {
            int i = 0;
            final int length = query.length();
            while (i < length) {
                int sp = query.indexOf("&", i);
                if (sp < 0) {
                    sp = length;
                }
                final int next = sp + "&".length();
                if (sp == i) {
                    i = next;
                } else {
                    int ep = i;
                    while (ep < sp && query.charAt(ep) != '=') {
                        ep += 1;
                    }
                    if (ep >= sp) {
                        i = next;
                    } else if (ep == i) {
                        i = next;
                    } else {
                        params.put(decode(query.substring(i, ep)), decode(query.substring(ep + "=".length(), sp)));
                        i = next;
                    }
                }
            }
        }
    }

    public static String buildQuery(Map rules) {
        StringBuilder sb = new StringBuilder();

        if (rules != null) {
            final Set entrys = rules.entrySet();
            Iterator it = entrys.iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                appendQueryEntry(sb, entry, true);
            }
        }

        return sb.toString();
    }

    /**
     * Returns false and appends nothing for an empty key; a null value still writes key=. The &
     * separator depends only on sb being non-empty, so text already in sb is joined with &. Keys
     * and values must be Strings or the cast fails.
     */
    public static boolean appendQueryEntry(StringBuilder sb, Map.Entry entry, boolean encode) {
        if (sb == null || entry == null) {
            return false;
        } else {
            String key = (String) entry.getKey();
            if (CommonUtils.isEmpty(key)) {
                return false;
            } else {
                if (encode) {
                    key = encode(key);
                }

                if (sb.length() > 0) {
                    sb.append("&");
                }

                sb.append(key);
                sb.append("=");

                final String value = (String) entry.getValue();
                if (value != null) {
                    sb.append(encode ? encode(value) : value);
                }
                return true;
            }
        }
    }

    /**
     * An encoding failure gives an empty body rather than an exception.
     */
    public static byte[] toQueryBytes(Map rules) {
        try {
            return buildQuery(rules).getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return new byte[0];
        }
    }
}
