// Stand-in helper for the stub servers (no outside service of its own): request parsing, replies,
// errors and listener set-up on com.sun.net.httpserver, shared by the stand-ins for the app's
// backend (TLApiType REST/WWW/CDN), Flickr and YouTube.
package com.raldator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Http {

    /** The exact type ResponseApiRequest.execute accepts (no space). */
    static final String JSON = "application/json;charset=UTF-8";
    /** The exact prefix TLApiRequestGetOpenGraphInfo accepts (no space). */
    static final String HTML = "text/html;charset=UTF-8";

    private Http() {}

    /** An error reply: status, code and description. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    /** One request, body read in full; path segments are relative to the given prefix. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query;
        final Map<String, String> form;
        final byte[] body;

        Req(HttpExchange ex, String prefix) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(prefix)) path = path.substring(prefix.length());
            // Segments go through URLDecoder, so a '+' in a path becomes a space, unlike URI path
            // decoding where '+' stays literal; /a+b gives the segment "a b".
            for (String s : path.split("/")) if (!s.isEmpty()) seg.add(decode(s));
            query = parseQuery(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            // Raw upload bodies may carry the form type HttpURLConnection adds by default.
            String ct = header("Content-Type");
            Map<String, String> f = new LinkedHashMap<>();
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded") && !"PUT".equals(method)) {
                try {
                    f = parseQuery(text());
                } catch (IllegalArgumentException e) {
                    f = new LinkedHashMap<>();
                }
            }
            form = f;
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String text() { return new String(body, StandardCharsets.UTF_8); }

        /** A query parameter, else a form field. */
        String param(String name) {
            String v = query.get(name);
            return v != null ? v : form.get(name);
        }

        String seg(int i) { return i < seg.size() ? seg.get(i) : null; }

        /** The Host header without port, lower case. */
        String host() {
            String h = header("Host");
            if (h == null) return "";
            int c = h.lastIndexOf(':');
            return (c > 0 && h.indexOf(']') < c ? h.substring(0, c) : h).toLowerCase();
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Form-style query: '+' is space, "key=" gives "", pairs without '=' are skipped. */
    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(decode(p.substring(0, e)), decode(p.substring(e + 1)));
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String... headers) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        for (int i = 0; i + 1 < headers.length; i += 2) ex.getResponseHeaders().set(headers[i], headers[i + 1]);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static void json(HttpExchange ex, int status, Object value, String... headers) throws IOException {
        send(ex, status, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8), headers);
    }

    static void html(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An HTML page whose head carries the given OpenGraph properties as meta tags. */
    static String ogPage(String title, Map<String, String> og, String bodyHtml) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">\n<title>")
                .append(esc(title)).append("</title>\n");
        for (Map.Entry<String, String> e : og.entrySet()) {
            if (e.getValue() != null) {
                b.append("<meta property=\"").append(esc(e.getKey())).append("\" content=\"")
                        .append(esc(e.getValue())).append("\">\n");
            }
        }
        return b.append("</head><body>").append(bodyHtml == null ? "<h1>" + esc(title) + "</h1>" : bodyHtml)
                .append("</body></html>\n").toString();
    }

    // ---- listeners

    /** A running listener with its own thread pool. */
    static final class Listener {
        final HttpServer server;
        final ExecutorService pool = Executors.newCachedThreadPool();

        Listener(HttpServer server, HttpHandler handler) {
            this.server = server;
            server.createContext("/", handler);
            server.setExecutor(pool);
            server.start();
        }

        int port() { return server.getAddress().getPort(); }

        void stop() {
            server.stop(0);
            pool.shutdownNow();
        }
    }

    static Listener listen(String bindHost, int port, HttpHandler handler) throws IOException {
        return new Listener(HttpServer.create(new InetSocketAddress(bindHost, port), 0), handler);
    }

    static Listener listenTls(String bindHost, int port, String keystore, String password, HttpHandler handler)
            throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(bindHost, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
        return new Listener(s, handler);
    }

    /** An SSLContext serving the first key of a PKCS12 (or JKS) keystore file. */
    static SSLContext sslContext(String keystore, String password) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance(keystore.endsWith(".jks") ? "JKS" : "PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load keystore " + keystore + ": " + e, e);
        }
    }
}
