// Stand-in for all outside servers the app talks to, started together: the app's backend
// (SANDBOX REST/WWW on restPort, CDN on cdnPort) and one HTTPS listener that picks by Host header
// between Flickr (api.flickr.com, farmN.staticflickr.com) and YouTube (www.googleapis.com,
// i.ytimg.com, www.youtube.com). Run: java -cp <classes> com.raldator.stubs.StubServers
//   [rest=8080] [cdn=80] [tls=443] [http=0] [keystore=stubs-tls.p12] [storepass=changeit]
//   [seed=stubs/server/seed.json] [bind=127.0.0.1] [publicHost=<host in handed-out URLs>] [hosts]
// "hosts" prints the hosts-file lines and exits; http=N adds a plain-HTTP copy of the HTTPS
// listener on port N; tls=0 leaves HTTPS off.
//
// Keystore and truststore for the HTTPS listener (self-signed, SAN = the names it serves):
//   keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub servers"
//     -storetype PKCS12 -keystore stubs-tls.p12 -storepass changeit -keypass changeit
//     -ext "SAN=dns:api.flickr.com,dns:farm1.staticflickr.com,dns:farm2.staticflickr.com,dns:www.googleapis.com,dns:i.ytimg.com,dns:www.youtube.com"
//   keytool -exportcert -alias stubs -keystore stubs-tls.p12 -storepass changeit -rfc -file stubs-tls.pem
//   keytool -importcert -noprompt -alias stubs -file stubs-tls.pem -storetype PKCS12
//     -keystore stubs-trust.p12 -storepass changeit
// Client JVM: -Djavax.net.ssl.trustStore=stubs-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
//   -Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.net.hosts.file=<file with the "hosts" output>
package com.raldator.stubs;

import com.raldator.stubs.Http.Req;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServers {

    public final Backend backend;
    public final Flickr flickr;
    public final YouTube youtube;
    private final List<Http.Listener> external = new ArrayList<>();

    public StubServers(Map<String, Object> seed) {
        backend = new Backend(seed);
        flickr = new Flickr(seed);
        youtube = new YouTube(seed);
    }

    /** Seed from the system property stubs.seed, else stubs/server/seed.json, else /seed.json on the classpath. */
    public static Map<String, Object> loadSeed(String path) throws IOException {
        Path p = Path.of(path != null ? path : System.getProperty("stubs.seed", "stubs/server/seed.json"));
        if (Files.exists(p)) return Json.parseObject(Files.readString(p));
        try (InputStream in = StubServers.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("no seed file " + p.toAbsolutePath());
            return Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts everything on 127.0.0.1. tlsPort <= 0 leaves HTTPS off; httpPort > 0 adds a plain-HTTP
     * copy of the Flickr/YouTube listener. Port 0 picks a free port (see ports()).
     */
    public synchronized void start(int restPort, int cdnPort, int tlsPort, String keystore, String storepass, int httpPort)
            throws IOException {
        backend.start(restPort, cdnPort);
        if (tlsPort > 0) external.add(Http.listenTls("127.0.0.1", tlsPort, keystore, storepass, this::external));
        if (httpPort > 0) external.add(Http.listen("127.0.0.1", httpPort, this::external));
    }

    /** The defaults the client needs: 8080, 80 and 443. */
    public void start(String keystore, String storepass) throws IOException {
        start(8080, 80, 443, keystore, storepass, 0);
    }

    public synchronized void stop() {
        backend.stop();
        for (Http.Listener l : external) l.stop();
        external.clear();
    }

    /** Every host name the client uses, for a hosts file mapping them to 127.0.0.1. */
    public List<String> hostNames() {
        List<String> l = new ArrayList<>(List.of("sandbox-api.service.example", "sandbox.service.example",
                "sandbox-cdn.service.example", "api.flickr.com"));
        for (int farm : flickr.farms()) l.add("farm" + farm + ".staticflickr.com");
        l.addAll(List.of("www.googleapis.com", "i.ytimg.com", "www.youtube.com"));
        return l;
    }

    public String hostsFile() {
        return "127.0.0.1 localhost\n127.0.0.1 " + String.join(" ", hostNames()) + "\n";
    }

    private static final Pattern FARM = Pattern.compile("farm(\\d+)\\.staticflickr\\.com");

    /** The HTTPS (or plain) listener: dispatch by Host header. */
    private void external(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex, "");
            String host = r.host();
            Matcher farm = FARM.matcher(host);
            // One listener serves every outside host, chosen by the Host header alone, so a
            // request whose Host is missing or unlisted gets 404 here instead of reaching the real
            // Flickr or YouTube servers.
            if (host.equals("api.flickr.com")) flickr.api(r);
            else if (farm.matches()) flickr.image(r, Integer.parseInt(farm.group(1)));
            else if (host.equals("www.googleapis.com")) youtube.api(r);
            else if (host.equals("i.ytimg.com")) youtube.thumbnail(r);
            else if (host.equals("www.youtube.com") || host.equals("youtube.com")) youtube.watch(r);
            else Http.send(ex, 404, "text/plain", ("unknown host " + host + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.send(ex, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new LinkedHashMap<>();
        for (String s : args) {
            int e = s.indexOf('=');
            a.put(e < 0 ? s : s.substring(0, e), e < 0 ? "" : s.substring(e + 1));
        }
        StubServers s = new StubServers(loadSeed(a.get("seed")));
        if (a.containsKey("hosts")) {
            System.out.print(s.hostsFile());
            return;
        }
        s.backend.publicHost = a.get("publicHost");
        int tls = Integer.parseInt(a.getOrDefault("tls", "443"));
        s.start(Integer.parseInt(a.getOrDefault("rest", "8080")), Integer.parseInt(a.getOrDefault("cdn", "80")), tls,
                a.getOrDefault("keystore", "stubs-tls.p12"), a.getOrDefault("storepass", "changeit"),
                Integer.parseInt(a.getOrDefault("http", "0")));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stub servers up: www " + s.backend.wwwBase() + ", cdn " + s.backend.cdnBase()
                + (tls > 0 ? ", https :" + tls : "") + (a.containsKey("http") ? ", http :" + a.get("http") : ""));
        Thread.currentThread().join();
    }
}
