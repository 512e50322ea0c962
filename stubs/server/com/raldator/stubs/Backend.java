// Stand-in for the app's backend (REST/WWW/CDN hosts of TLApiType, SANDBOX target): REST and WWW
// at http://<host>:<restPort>/app/ (8080 for the client), CDN at http://<host>:<cdnPort>/app/
// (80). Serves every call of the request classes in com.raldator.common.protocol: OAuth token
// grants (password, google_oauth, refresh_token) and sign-up, profiles, settings, features,
// scenes and tags, chunked and at-once uploads with their status, content bytes and thumbnails,
// streams, search, touches, videos, channels, groups and invite codes, nubbins, suggestions,
// tag views, OpenGraph pages and access logs. All state is kept in memory, starting from a seed.
package com.raldator.stubs;

import com.raldator.stubs.Http.ApiError;
import com.raldator.stubs.Http.Req;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend implements HttpHandler {

    static final class User {
        String id, email, name, password;
        boolean locked, anyEmails = true, statsEmails = true, commentEmails = true;
        List<String> permissions = new ArrayList<>();
        Map<String, Object> features = new LinkedHashMap<>();
    }

    static final class Token {
        final String value, userId;
        final long expiresAt;

        Token(String value, String userId, long expiresAt) {
            this.value = value;
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    static final class Content {
        String id, ownerId, mime;
        byte[] data;
        int width, height;
    }

    static final class Upload {
        String id, ownerId, mime, variant, contentId;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        long total = -1, readyAt;
    }

    static final class Tag {
        String id, sceneId, state, description = "", link = "", nubbin = "";
        double x1, y1, x2, y2;
    }

    /** A scene or a video ("type"). */
    static final class Obj {
        String id, type, ownerId, title = "", url, visibility = "PUBLIC", thumbnail, embedUrl;
        long created;
        int width, height;
        boolean interactive;
        final List<Tag> tags = new ArrayList<>();
        final List<Map<String, Object>> variants = new ArrayList<>();
        final Map<String, Long> touches = new LinkedHashMap<>();
    }

    static final class Channel {
        String id, ownerId, title, description = "";
        long created, renamed;
        final List<String> items = new ArrayList<>();
    }

    static final class Member {
        String id, userId, level;
        long joined;
    }

    static final class Group {
        String id, name, inviteCode, ownerId;
        final List<Member> members = new ArrayList<>();
    }

    static final class Nubbin {
        String id, group, source, ownerId;
        int color;
        final List<String> states = new ArrayList<>();
    }

    static final long DAY = 24 * 3600_000L;
    static final List<String> VISIBILITIES = List.of("PRIVATE", "UNLISTED", "PUBLIC", "NEW", "TAKEDOWN");
    static final List<String> NUBBIN_STATES = List.of("plain", "hover", "hoverlink", "highlight");
    static final Set<String> ID_PARENTS = Set.of("user", "scene", "video", "tag", "upload", "channel", "group", "invites");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** Lifetimes and delays; tests may change them before or after start. */
    public long accessTokenSeconds = 3600, refreshTokenSeconds = 30 * 24 * 3600L;
    public long videoProcessingMillis = 1000, renameIntervalMillis = 1000, signupMaxSkewSeconds = 600;
    /** Host put into the URLs this server hands out; null means the SANDBOX host names. */
    public String publicHost;

    private final Map<String, Object> seed;
    private final Map<String, Object> features = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, Content> contents = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Obj> objects = new LinkedHashMap<>();
    private final Map<String, Tag> tags = new HashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Nubbin> nubbins = new LinkedHashMap<>();
    private final List<Map<String, Object>> youtube = new ArrayList<>();
    private final List<Map<String, Object>> accessLog = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private int profileReads;
    private final SecureRandom random = new SecureRandom();
    private final List<Http.Listener> listeners = new ArrayList<>();
    private String www, cdn;
    private long seq = 1000;
    private boolean seeded;

    public Backend(Map<String, Object> seed) {
        this.seed = seed;
    }

    // ---- start / stop

    /** Listens on 127.0.0.1; the seed is applied on the first start. */
    public synchronized void start(int restPort, int cdnPort) throws IOException {
        start("127.0.0.1", restPort, cdnPort);
    }

    public synchronized void start(String bindHost, int restPort, int cdnPort) throws IOException {
        listeners.add(Http.listen(bindHost, restPort, this));
        if (cdnPort != restPort) listeners.add(Http.listen(bindHost, cdnPort, this));
        int rp = listeners.get(0).port(), cp = listeners.get(listeners.size() - 1).port();
        String h1 = publicHost != null ? publicHost : "sandbox.service.example";
        String h2 = publicHost != null ? publicHost : "sandbox-cdn.service.example";
        www = "http://" + h1 + (rp == 80 ? "" : ":" + rp) + "/app/";
        cdn = "http://" + h2 + (cp == 80 ? "" : ":" + cp) + "/app/";
        if (!seeded) applySeed();
        seeded = true;
    }

    public synchronized void stop() {
        for (Http.Listener l : listeners) l.stop();
        listeners.clear();
    }

    public String wwwBase() { return www; }

    public String cdnBase() { return cdn; }

    /** Makes every access token expire now, so the next [auth] call gets validation_error. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** The access-log entries received so far (logSceneAccess / logThingAccess). */
    public synchronized List<Map<String, Object>> accessLog() {
        return new ArrayList<>(accessLog);
    }

    /** How many profiles (api/me, api/user/<id>) were read so far. */
    public synchronized int profileReads() {
        return profileReads;
    }

    /** Email addresses sent to the forgot-password page. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    // ---- seed

    private void applySeed() {
        long now = now();
        features.putAll(Json.map(seed, "features") == null ? Map.of() : Json.map(seed, "features"));
        for (Map<String, Object> m : Json.maps(seed, "users")) {
            User u = new User();
            u.id = Json.str(m, "id", newId("u"));
            u.email = Json.str(m, "email");
            u.name = Json.str(m, "name", u.email);
            u.password = Json.str(m, "password");
            u.locked = Json.bool(m, "locked", false);
            for (Object p : Json.list(m, "permissions")) u.permissions.add(p.toString());
            if (Json.map(m, "features") != null) u.features.putAll(Json.map(m, "features"));
            users.put(u.id, u);
        }
        for (Map<String, Object> m : Json.maps(seed, "nubbins")) {
            Nubbin n = new Nubbin();
            n.id = Json.str(m, "id", newId("n"));
            n.group = Json.str(m, "group", "basic");
            n.source = Json.str(m, "source", "system");
            n.ownerId = Json.str(m, "owner");
            n.color = Images.color(Json.str(m, "color"), n.id);
            for (Object s : Json.list(m, "states")) n.states.add(s.toString());
            if (n.states.isEmpty()) n.states.addAll(NUBBIN_STATES);
            nubbins.put(n.id, n);
        }
        for (Map<String, Object> m : Json.maps(seed, "groups")) {
            Group g = new Group();
            g.id = Json.str(m, "id", newId("g"));
            g.name = Json.str(m, "name");
            g.inviteCode = Json.str(m, "inviteCode");
            g.ownerId = Json.str(m, "owner");
            groups.put(g.id, g);
            join(g, g.ownerId, "owner");
            for (Map<String, Object> mm : Json.maps(m, "members")) join(g, Json.str(mm, "user"), Json.str(mm, "level", "member"));
        }
        for (Map<String, Object> m : Json.maps(seed, "scenes")) {
            Obj o = seedObj(m, "scene", now);
            Map<String, Object> img = Json.map(m, "image");
            o.url = cdn + "api/content/" + addContent(o.ownerId, "image/png", null, Images.png(
                    (int) Json.num(img, "width", 640), (int) Json.num(img, "height", 480),
                    Images.color(Json.str(img, "color"), o.id))).id;
            setSize(o);
            for (Map<String, Object> t : Json.maps(m, "tags")) {
                Map<String, Object> tm = new LinkedHashMap<>(t);
                List<Object> box = Json.list(t, "box");
                if (box.size() == 4) {
                    tm.put("box", Json.obj("x1", box.get(0), "y1", box.get(1), "x2", box.get(2), "y2", box.get(3)));
                }
                Map<String, Object> tagImg = Json.map(t, "image");
                if (tagImg != null) {  // an image tag: its link is an image of the CDN, as uploaded
                    tm.put("link", cdn + "api/content/" + addContent(o.ownerId, "image/png", null, Images.png(
                            (int) Json.num(tagImg, "width", 640), (int) Json.num(tagImg, "height", 480),
                            Images.color(Json.str(tagImg, "color"), o.id))).id);
                }
                addTag(o, tm);
            }
        }
        for (Map<String, Object> m : Json.maps(seed, "videos")) {
            Obj o = seedObj(m, "video", now);
            o.width = (int) Json.num(m, "width", 640);
            o.height = (int) Json.num(m, "height", 360);
            o.interactive = Json.bool(m, "interactive", false);
            o.thumbnail = cdn + "api/content/" + addContent(o.ownerId, "image/png", null,
                    Images.png(o.width, o.height, Images.color(Json.str(m, "color"), o.id))).id;
            Content v = addContent(o.ownerId, "video/mp4", null, ("stub video " + o.id).getBytes(StandardCharsets.UTF_8));
            o.variants.add(Json.obj("variant", "mp4_" + o.height + "p", "url", cdn + "api/content/" + v.id,
                    "mimeType", "video/mp4", "width", o.width, "height", o.height));
            o.embedUrl = www + "video/" + o.id;
        }
        for (Map<String, Object> m : Json.maps(seed, "channels")) {
            Channel c = new Channel();
            c.id = Json.str(m, "id", newId("ch"));
            c.ownerId = Json.str(m, "owner");
            c.title = Json.str(m, "title", "Channel");
            c.description = Json.str(m, "description", "");
            c.created = now;
            for (Object i : Json.list(m, "items")) if (objects.containsKey(i.toString())) c.items.add(i.toString());
            channels.put(c.id, c);
        }
        youtube.addAll(Json.maps(seed, "youtube"));
    }

    private Obj seedObj(Map<String, Object> m, String type, long now) {
        Obj o = new Obj();
        o.id = Json.str(m, "id", newId(type.substring(0, 1)));
        o.type = type;
        o.ownerId = Json.str(m, "owner");
        o.title = Json.str(m, "title", "");
        o.visibility = Json.str(m, "visibility", "PUBLIC");
        o.created = now - (long) (Json.num(m, "ageHours", 0) * 3600_000L);
        for (Object u : Json.list(m, "touchedBy")) o.touches.put(u.toString(), o.created);
        objects.put(o.id, o);
        return o;
    }

    // ---- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Req r = null;
        try {
            r = new Req(ex, "/app/");
            if (!ex.getRequestURI().getRawPath().startsWith("/app/")) throw new ApiError(404, "unknown_endpoint", "not under /app/");
            Object reply;
            synchronized (this) {
                reply = route(r);
            }
            if (reply != null) Http.json(ex, 200, reply);
        } catch (ApiError e) {
            boolean oauth = r != null && ("auth".equals(r.seg(0)) || (r.seg.size() == 2 && "user".equals(r.seg(1))));
            Http.json(ex, e.status, oauth ? Json.obj("error", e.code, "error_description", e.getMessage())
                    : Json.obj("error", Json.obj("code", e.code, "description", e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            Http.json(ex, 500, Json.obj("error", Json.obj("code", "internal_error", "description", String.valueOf(e))));
        }
    }

    /** Replies 200 with the returned JSON, or sends the reply itself and returns null. */
    private Object route(Req r) throws IOException {
        String a = r.seg(0), b = r.seg(1), c = r.seg(2), d = r.seg(3);
        int n = r.seg.size();
        if ("api".equals(a) && "GET".equals(r.method)) {
            if ("image".equals(b) && n == 6) return thumbnail(r, c, d);
            if ("nubbin".equals(b) && n == 4) return nubbinImage(r, c, d);
            if ("content".equals(b) && n == 3) return content(r, c);
            if ("avatar".equals(b) && n == 4) return avatar(r, c, d);
        }
        StringBuilder shape = new StringBuilder(r.method).append(' ');
        for (int i = 0; i < n; i++) {
            shape.append(i == 0 ? "" : "/").append(i > 0 && ID_PARENTS.contains(r.seg(i - 1)) ? "*" : r.seg(i));
        }
        switch (shape.toString()) {
            case "POST auth/token": return token(r);
            case "POST api/user": return signUp(r);
            case "GET api/me": return profile(r, "me");
            case "GET api/user/*": return profile(r, c);
            case "GET api/user/*/scenes": case "GET api/user/*/videos": case "GET api/user/*/touches": return userStream(r, c, d);
            case "GET api/user/*/channels": return userChannels(r, c);
            case "POST api/user/*/channels": return createChannel(r, c);
            case "GET api/user/*/groups": return userGroups(r, c);
            case "GET api/user/*/nubbins": return userNubbins(r, c);
            case "GET api/user/*/settings": case "POST api/user/*/settings": return settings(r, c);
            case "GET api/stream/interesting": case "GET api/stream/hot-today": case "GET api/stream/hot-thisweek": return stream(r, c);
            case "GET api/search": return search(r);
            case "POST api/scene": return createScene(r);
            case "GET api/scene/*": return getObj(r, c, "scene");
            case "POST api/scene/*": return updateScene(r, c);
            case "DELETE api/scene/*": case "DELETE api/video/*": return deleteObj(r, c, b);
            case "GET api/video/*": return getObj(r, c, "video");
            case "GET api/scene/*/touch": case "POST api/scene/*/touch": case "DELETE api/scene/*/touch":
            case "GET api/video/*/touch": case "POST api/video/*/touch": case "DELETE api/video/*/touch": return touch(r, b, c);
            case "POST api/tag/*": case "DELETE api/tag/*": return tag(r, c);
            case "GET api/tags": return uriInUse(r);
            case "POST api/upload": return startUpload(r);
            case "PUT api/upload/*": return putUpload(r, c);
            case "GET api/upload/*": return uploadStatus(r, c);
            case "DELETE api/upload/*": return deleteUpload(r, c);
            case "GET api/channel/*": return Json.obj("results", channelJson(channel(c), caller(r)));
            case "POST api/channel/*": return renameChannel(r, c);
            case "DELETE api/channel/*": return deleteChannel(r, c);
            case "GET api/channel/*/content": case "GET api/channel/*/scenes": return channelContent(r, c);
            case "POST api/channel/*/content": return addToChannel(r, c);
            case "DELETE api/channel/*/content": return removeFromChannel(r, c);
            case "POST api/channel/*/reorder": return reorderChannel(r, c);
            case "GET api/channel/*/contains": return channelContains(r, c);
            case "GET api/group/*/members": return groupMembers(r, c);
            case "GET api/internal/features": return featuresOf(r);
            case "GET api/internal/suggest": return suggest(r);
            case "GET api/internal/invites/*": return inviteInfo(d);
            case "POST api/internal/invites/*/accept": return acceptInvite(r, d);
            case "GET api/internal/logSceneAccess": case "GET api/internal/logThingAccess": return logAccess(r, c);
            case "GET api/resolvetag": return tagView(r);
            case "GET apps/opengraph": return openGraph(r);
            default: return wwwPage(r, shape.toString());
        }
    }

    // ---- helpers

    static ApiError err(int status, String code, String description) {
        return new ApiError(status, code, description);
    }

    static long now() { return System.currentTimeMillis(); }

    static String iso(long t) { return ISO.format(Instant.ofEpochMilli(t)); }

    private String newId(String prefix) { return prefix + "-" + (++seq); }

    private String newSecret(String prefix) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return prefix + "-" + HexFormat.of().formatHex(b);
    }

    private static int intParam(Req r, String name, int def) {
        try {
            return Integer.parseInt(r.param(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static List<String> ids(Req r) {
        List<String> l = new ArrayList<>();
        String v = r.param("itemIds");
        if (v != null) for (String s : v.split(",")) if (!s.isBlank()) l.add(s.trim());
        return l;
    }

    private static boolean scope(Req r, String name) {
        String s = r == null ? null : r.param("scope");
        return s != null && Arrays.asList(s.split(",")).contains(name);
    }

    private static Map<String, Object> body(Req r) {
        try {
            return Json.parseObject(r.text());
        } catch (RuntimeException e) {
            throw err(400, "invalid_json", e.getMessage());
        }
    }

    /** The signed-in user, null without Authorization; an unknown or expired token is rejected. */
    private User caller(Req r) {
        String h = r.header("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        Token t = accessTokens.get(h.substring(7).trim());
        if (t != null && t.expiresAt <= now()) {
            accessTokens.remove(t.value);
            throw err(401, "validation_error", "access token expired");
        }
        if (t == null) throw err(401, "validation_error", "unknown access token");
        return users.get(t.userId);
    }

    private User me(Req r) {
        User u = caller(r);
        if (u == null) throw err(401, "validation_error", "no access token");
        return u;
    }

    /** A user by id, "me" being the caller. */
    private User user(Req r, String id) {
        User u = "me".equals(id) ? me(r) : users.get(id);
        if (u == null) throw err(404, "not_found", "no user " + id);
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private Obj obj(String id, String type) {
        Obj o = objects.get(id);
        if (o == null || (type != null && !type.equals(o.type))) throw err(404, "not_found", "no " + (type == null ? "object" : type) + " " + id);
        return o;
    }

    private static boolean owns(User u, Obj o) { return u != null && u.id.equals(o.ownerId); }

    /** Who may open an object by its id. */
    private static boolean canView(User u, Obj o) {
        return owns(u, o) || "PUBLIC".equals(o.visibility) || "UNLISTED".equals(o.visibility);
    }

    /** Who sees an object in lists and streams. */
    private static boolean listed(User u, Obj o) { return owns(u, o) || "PUBLIC".equals(o.visibility); }

    private Content contentOf(String url) {
        int i = url == null ? -1 : url.lastIndexOf("/api/content/");
        return i < 0 ? null : contents.get(url.substring(i + "/api/content/".length()));
    }

    private Content addContent(String owner, String mime, String variant, byte[] data) {
        Content c = new Content();
        c.id = newId("c");
        c.ownerId = owner;
        c.mime = mime == null || mime.isBlank() ? "application/octet-stream" : mime;
        c.data = data;
        BufferedImage img = c.mime.startsWith("image/") ? Images.read(data) : null;
        if (img != null) {
            c.width = img.getWidth();
            c.height = img.getHeight();
        }
        Matcher m = Pattern.compile("_(\\d+)x(\\d+)(?:_(\\d+))?$").matcher(variant == null ? "" : variant);
        if (m.find()) {
            boolean turned = "90".equals(m.group(3)) || "270".equals(m.group(3));
            c.width = Integer.parseInt(m.group(turned ? 2 : 1));
            c.height = Integer.parseInt(m.group(turned ? 1 : 2));
        }
        contents.put(c.id, c);
        return c;
    }

    private void setSize(Obj o) {
        Content c = contentOf(o.url);
        o.width = c == null ? 0 : c.width;
        o.height = c == null ? 0 : c.height;
    }

    private void join(Group g, String userId, String level) {
        if (userId == null || !users.containsKey(userId)) return;
        for (Member m : g.members) if (m.userId.equals(userId)) return;
        Member m = new Member();
        m.id = newId("m");
        m.userId = userId;
        m.level = level;
        m.joined = now();
        g.members.add(m);
    }

    private static Member member(Group g, User u) {
        for (Member m : g.members) if (u != null && m.userId.equals(u.id)) return m;
        return null;
    }

    private Group groupByCode(String code) {
        for (Group g : groups.values()) if (g.inviteCode != null && g.inviteCode.equalsIgnoreCase(code.trim())) return g;
        return null;
    }

    /** One page of a list: "items" entries after the one whose id is "start". */
    private static <T> Map<String, Object> page(Req r, List<T> list, Function<T, String> id, Function<T, Object> json,
                                                 int defItems, Integer totalHits) {
        int items = Math.max(1, Math.min(500, intParam(r, "items", defItems)));
        String start = r.param("start");
        int from = 0;
        if (start != null && !start.isEmpty()) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) if (start.equals(id.apply(list.get(i)))) from = i + 1;
        }
        List<Object> out = new ArrayList<>();
        for (int i = from; i < Math.min(list.size(), from + items); i++) out.add(json.apply(list.get(i)));
        return Json.obj("results", out, "more", from + items < list.size(), "totalHits", totalHits);
    }

    /** A stream page: each item wrapped as {"id": stream-item id, "item": scene or video}. */
    private Map<String, Object> streamPage(Req r, List<Obj> list, User me, Integer totalHits) {
        return page(r, list, o -> o.id, o -> Json.obj("id", o.id, "item", objJson(o, r, scope(r, "tags"))), 20, totalHits);
    }

    // ---- JSON shapes

    private Map<String, Object> userJson(User u, boolean permissions) {
        if (u == null) return null;
        return Json.obj("id", u.id, "name", u.name,
                "avatar", Json.obj("small", cdn + "api/avatar/" + u.id + "/small", "medium", cdn + "api/avatar/" + u.id + "/medium"),
                "permissions", permissions ? u.permissions : null);
    }

    private static Map<String, Object> tagJson(Tag t) {
        return Json.obj("id", t.id, "state", t.state, "description", t.description, "link", t.link, "nubbin", t.nubbin,
                "box", Json.obj("x1", t.x1, "y1", t.y1, "x2", t.x2, "y2", t.y2));
    }

    private Map<String, Object> objJson(Obj o, Req r, boolean withTags) {
        Map<String, Object> j = Json.obj("type", o.type, "id", o.id, "title", o.title, "visibility", o.visibility,
                "created", iso(o.created), "touches", o.touches.size(), "owner", userJson(users.get(o.ownerId), scope(r, "permissions")));
        if ("scene".equals(o.type)) {
            j.put("url", o.url);
            j.put("width", o.width);
            j.put("height", o.height);
            if (withTags) {
                List<Object> l = new ArrayList<>();
                for (Tag t : o.tags) l.add(tagJson(t));
                j.put("tags", l);
            }
        } else {
            j.put("thumbnail", o.thumbnail);
            j.put("embedUrl", o.embedUrl);
            j.put("interactive", o.interactive);
            j.put("variants", o.variants);
        }
        return j;
    }

    private Map<String, Object> channelJson(Channel c, User me) {
        Obj cover = null;
        for (String id : c.items) {
            Obj o = objects.get(id);
            if (o != null && "scene".equals(o.type) && listed(me, o)) {
                cover = o;
                break;
            }
        }
        return Json.obj("id", c.id, "title", c.title, "description", c.description, "created", iso(c.created),
                "size", c.items.size(), "owner", groups.containsKey(c.ownerId)
                        ? Json.obj("id", c.ownerId, "name", groups.get(c.ownerId).name) : userJson(users.get(c.ownerId), false),
                "scene", cover == null ? null : objJson(cover, null, false));
    }

    private Map<String, Object> groupJson(Group g, String level) {
        boolean manager = "owner".equals(level) || "master".equals(level);
        return Json.obj("id", g.id, "name", g.name, "inviteCode", manager ? g.inviteCode : null, "level", level,
                "owner", userJson(users.get(g.ownerId), false));
    }

    // ---- tokens and sign-up

    private Object token(Req r) {
        String grant = String.valueOf(r.param("grant_type"));
        User u;
        switch (grant) {
            case "password":
                u = byEmail(r.param("username"));
                if (u == null) throw err(400, "unknown_user", "no account for this email");
                if (u.locked) throw err(400, "account_locked", "account is locked");
                if (u.password == null || !u.password.equals(r.param("password"))) throw err(400, "access_denied", "wrong password");
                return tokenReply(u, null);
            case "google_oauth":
                String email = GoogleTokens.emailOf(r.param("google.accessToken"));
                if (email == null) throw err(400, "access_denied", "invalid Google token");
                u = byEmail(email);
                if (u == null) throw err(400, "unknown_user", "no account for " + email);
                if (u.locked) throw err(400, "account_locked", "account is locked");
                return tokenReply(u, null);
            case "refresh_token":
                Token t = refreshTokens.get(r.param("refresh_token"));
                if (t == null || t.expiresAt <= now()) throw err(400, "access_denied", "invalid or expired refresh token");
                u = users.get(t.userId);
                if (u.locked) throw err(400, "account_locked", "account is locked");
                return tokenReply(u, t.value);
            default:
                throw err(400, "unsupported_grant_type", "grant_type " + grant);
        }
    }

    /** Top-level token fields, no "results" key (TokenResponseParser reads the root). */
    private Map<String, Object> tokenReply(User u, String refresh) {
        Token a = new Token(newSecret("at"), u.id, now() + accessTokenSeconds * 1000);
        accessTokens.put(a.value, a);
        if (refresh == null) {
            Token rt = new Token(newSecret("rt"), u.id, now() + refreshTokenSeconds * 1000);
            refreshTokens.put(rt.value, rt);
            refresh = rt.value;
        }
        return Json.obj("access_token", a.value, "token_type", "bearer", "expires_in", accessTokenSeconds,
                "refresh_token", refresh, "user_id", u.id);
    }

    private Object signUp(Req r) {
        Map<String, String> f = new LinkedHashMap<>(r.query);
        f.putAll(r.form);
        String hash = f.remove("hash");
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> e : f.entrySet()) lines.add(e.getKey() + "=" + e.getValue() + "\n");
        Collections.sort(lines);
        String expected;
        try {
            expected = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(String.join("", lines).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!expected.equalsIgnoreCase(hash)) throw err(400, "invalid_signature", "hash does not match the form");
        long ts;
        try {
            ts = Long.parseLong(f.get("timestamp"));
        } catch (NumberFormatException e) {
            ts = 0;
        }
        if (Math.abs(now() / 1000 - ts) > signupMaxSkewSeconds) throw err(400, "expired", "timestamp too far from server time");
        String google = f.get("google.accessToken"), email = f.get("email"), password = f.get("password");
        if (google != null) {
            email = GoogleTokens.emailOf(google);
            if (email == null) throw err(400, "access_denied", "invalid Google token");
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(400, "invalid_email", "invalid email");
        if (byEmail(email) != null) throw err(400, "user_exists", "email already registered");
        if (password != null) {
            if (password.length() < 6) throw err(400, "password_too_short", "at least 6 characters");
            if (password.chars().anyMatch(Character::isWhitespace)) throw err(400, "password_invalid", "no spaces allowed");
        }
        Group g = null;
        if (f.get("invitecode") != null) {
            g = groupByCode(f.get("invitecode"));
            if (g == null) throw err(400, "invalid_invitecode", "unknown invite code");
        }
        User u = new User();
        u.id = newId("u");
        u.email = email;
        u.name = f.getOrDefault("name", email.substring(0, email.indexOf('@')));
        u.password = password;
        if (f.get("roles") != null) u.permissions.add(f.get("roles"));
        users.put(u.id, u);
        if (g != null) join(g, u.id, "member");
        return tokenReply(u, null);
    }

    /** The account held for this email (name, password, permissions, statsEmails, group ids); null if none. */
    public synchronized Map<String, Object> account(String email) {
        User u = byEmail(email);
        if (u == null) return null;
        List<String> in = new ArrayList<>();
        for (Group g : groups.values()) if (member(g, u) != null) in.add(g.id);
        return Json.obj("name", u.name, "password", u.password, "permissions", u.permissions, "statsEmails", u.statsEmails, "groups", in);
    }

    // ---- users

    private Object profile(Req r, String id) {
        profileReads++;
        User me = caller(r);
        User u = user(r, id);
        Map<String, Object> j = userJson(u, scope(r, "permissions"));
        if (u == me) j.put("email", u.email);
        return j;
    }

    private Object settings(Req r, String id) {
        User me = me(r), u = user(r, id);
        if (u != me) throw err(403, "not_permitted", "settings of another user");
        if ("POST".equals(r.method)) {
            Map<String, Object> b = body(r);
            u.anyEmails = Json.bool(b, "anyEmails", u.anyEmails);
            u.statsEmails = Json.bool(b, "statsEmails", u.statsEmails);
            u.commentEmails = Json.bool(b, "commentEmails", u.commentEmails);
        }
        return Json.obj("results", Json.obj("anyEmails", u.anyEmails, "statsEmails", u.statsEmails, "commentEmails", u.commentEmails));
    }

    private Object featuresOf(Req r) {
        Map<String, Object> f = new LinkedHashMap<>(features);
        f.putAll(me(r).features);
        return Json.obj("features", f);
    }

    // ---- streams and search

    private Object stream(Req r, String which) {
        User me = caller(r);
        long window = "hot-today".equals(which) ? DAY : "hot-thisweek".equals(which) ? 7 * DAY : 0;
        List<Obj> l = new ArrayList<>();
        for (Obj o : objects.values()) {
            if ("PUBLIC".equals(o.visibility) && (window == 0 || o.created >= now() - window)) l.add(o);
        }
        Comparator<Obj> newest = Comparator.comparingLong(o -> -o.created);
        l.sort(window == 0 ? newest : Comparator.<Obj>comparingInt(o -> -o.touches.size()).thenComparing(newest));
        return streamPage(r, l, me, null);
    }

    private Object userStream(Req r, String id, String kind) {
        User me = caller(r), u = user(r, id);
        List<Obj> l = new ArrayList<>();
        for (Obj o : objects.values()) {
            boolean mine = "touches".equals(kind) ? o.touches.containsKey(u.id) : u.id.equals(o.ownerId) && kind.startsWith(o.type);
            if (mine && listed(me, o)) l.add(o);
        }
        Comparator<Obj> order = "touches".equals(kind) ? Comparator.comparingLong(o -> -o.touches.get(u.id))
                : Comparator.comparingLong(o -> -o.created);
        l.sort(order);
        return streamPage(r, l, me, null);
    }

    private Object search(Req r) {
        User me = caller(r);
        boolean own = "me".equals(r.param("limit"));
        if (own) me = me(r);
        String[] words = String.valueOf(r.param("q") == null ? "" : r.param("q")).toLowerCase().trim().split("\\s+");
        List<Obj> l = new ArrayList<>();
        for (Obj o : objects.values()) {
            if (own ? !owns(me, o) : !listed(me, o)) continue;
            StringBuilder text = new StringBuilder(o.title);
            for (Tag t : o.tags) text.append(' ').append(t.description);
            String s = text.toString().toLowerCase();
            boolean hit = true;
            for (String w : words) hit &= s.contains(w);
            if (hit) l.add(o);
        }
        l.sort(Comparator.comparingLong(o -> -o.created));
        return streamPage(r, l, me, l.size());
    }

    // ---- scenes, videos, tags, touches

    private Object getObj(Req r, String id, String type) {
        User me = caller(r);
        Obj o = obj(id, type);
        // The scene page, served under the WWW host, fetches its tags here from its own origin, with no token:
        // it is answered for any scene it names.
        String origin = r.header("Origin");
        boolean page = origin != null && www.startsWith(origin + "/");
        if (!(page && "scene".equals(type) && scope(r, "tags")) && !canView(me, o)) throw err(403, "not_permitted", "not visible to you");
        if (page) r.ex.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
        return Json.obj("results", objJson(o, r, scope(r, "tags")));
    }

    private String visibility(Map<String, Object> b, String def) {
        String v = Json.str(b, "visibility", def).toUpperCase();
        if (!VISIBILITIES.contains(v)) throw err(400, "invalid_visibility", "unknown visibility " + v);
        return v;
    }

    private void checkDuplicate(User me, String url, Obj self) {
        for (Obj o : objects.values()) {
            if (o != self && "scene".equals(o.type) && owns(me, o) && url.equals(o.url)) {
                throw err(409, "duplicate_scene", "you already have scene " + o.id + " with this url");
            }
        }
    }

    private Object createScene(Req r) {
        User me = me(r);
        Map<String, Object> b = body(r);
        String url = Json.str(b, "url", "");
        if (url.isEmpty()) throw err(400, "invalid_url", "a scene needs a url");
        checkDuplicate(me, url, null);
        Obj o = new Obj();
        o.id = newId("s");
        o.type = "scene";
        o.ownerId = me.id;
        o.title = Json.str(b, "title", "");
        o.url = url;
        o.visibility = visibility(b, "PUBLIC");
        o.created = now();
        setSize(o);
        for (Map<String, Object> t : Json.maps(b, "tags")) addTag(o, t);
        objects.put(o.id, o);
        return Json.obj("results", objJson(o, r, true));
    }

    private Object updateScene(Req r, String id) {
        User me = me(r);
        Obj o = obj(id, "scene");
        if (!owns(me, o)) throw err(403, "not_permitted", "not your scene");
        Map<String, Object> b = body(r);
        if (b.containsKey("url")) {
            checkDuplicate(me, Json.str(b, "url", ""), o);
            o.url = Json.str(b, "url", "");
            setSize(o);
        }
        if (b.containsKey("title")) o.title = Json.str(b, "title", "");
        if (b.containsKey("visibility")) o.visibility = visibility(b, o.visibility);
        for (Map<String, Object> t : Json.maps(b, "tags")) {
            Tag old = tags.get(Json.str(t, "id", ""));
            if (old != null && old.sceneId.equals(o.id)) applyTag(old, t);
            else addTag(o, t);
        }
        return Json.obj("results", objJson(o, r, true));
    }

    private void addTag(Obj o, Map<String, Object> m) {
        Tag t = new Tag();
        t.id = newId("t");
        t.sceneId = o.id;
        applyTag(t, m);
        o.tags.add(t);
        tags.put(t.id, t);
    }

    private static void applyTag(Tag t, Map<String, Object> m) {
        if (m.containsKey("state")) t.state = Json.str(m, "state");
        if (m.containsKey("description")) t.description = Json.str(m, "description", "");
        if (m.containsKey("link")) t.link = Json.str(m, "link", "");
        if (m.containsKey("nubbin")) t.nubbin = Json.str(m, "nubbin", "");
        Map<String, Object> box = Json.map(m, "box");
        if (box != null) {
            double x1 = clamp(Json.num(box, "x1", 0)), x2 = clamp(Json.num(box, "x2", 0));
            double y1 = clamp(Json.num(box, "y1", 0)), y2 = clamp(Json.num(box, "y2", 0));
            t.x1 = Math.min(x1, x2);
            t.x2 = Math.max(x1, x2);
            t.y1 = Math.min(y1, y2);
            t.y2 = Math.max(y1, y2);
        }
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }

    private Object deleteObj(Req r, String id, String type) {
        User me = me(r);
        Obj o = obj(id, type);
        if (!owns(me, o)) throw err(403, "not_permitted", "not yours");
        objects.remove(id);
        for (Tag t : o.tags) tags.remove(t.id);
        for (Channel c : channels.values()) c.items.remove(id);
        return Json.obj("results", Json.obj("deleted", id));
    }

    private Object tag(Req r, String id) {
        User me = me(r);
        Tag t = tags.get(id);
        if (t == null) throw err(404, "not_found", "no tag " + id);
        Obj o = objects.get(t.sceneId);
        if (!owns(me, o)) throw err(403, "not_permitted", "not your scene");
        if ("DELETE".equals(r.method)) {
            tags.remove(id);
            o.tags.remove(t);
            return Json.obj("results", Json.obj("deleted", id));
        }
        applyTag(t, body(r));
        return Json.obj("results", tagJson(t));
    }

    private Object touch(Req r, String type, String id) {
        User me = me(r);
        Obj o = obj(id, type);
        if (!canView(me, o)) throw err(403, "not_permitted", "not visible to you");
        if ("POST".equals(r.method)) o.touches.put(me.id, now());
        if ("DELETE".equals(r.method)) o.touches.remove(me.id);
        return Json.obj("results", Json.obj("touched", o.touches.containsKey(me.id), "touches", o.touches.size()));
    }

    /** {"<url>": {...}} when one of the caller's scenes (other than massId) uses the url. */
    private Object uriInUse(Req r) {
        User me = me(r);
        String url = r.param("url");
        if (url == null || url.isEmpty()) throw err(400, "invalid_url", "no url");
        List<String> used = new ArrayList<>();
        for (Obj o : objects.values()) {
            if (!owns(me, o) || o.id.equals(r.param("massId"))) continue;
            boolean hit = url.equals(o.url);
            for (Tag t : o.tags) hit |= url.equals(t.link);
            if (hit) used.add(o.id);
        }
        return used.isEmpty() ? Json.obj() : Json.obj(url, Json.obj("scenes", used));
    }

    // ---- uploads and content

    private Upload upload(Req r, String id, User me) {
        Upload u = uploads.get(id);
        if (u == null) throw err(404, "not_found", "no upload " + id);
        if (!u.ownerId.equals(me.id)) throw err(403, "not_permitted", "not your upload");
        return u;
    }

    private Object startUpload(Req r) {
        User me = me(r);
        String type = r.param("contentType");
        if (type == null || type.isBlank()) throw err(400, "invalid_content_type", "contentType is required");
        Upload u = new Upload();
        u.id = newId("up");
        u.ownerId = me.id;
        u.mime = type;
        u.variant = r.param("contentVariant");
        uploads.put(u.id, u);
        return Json.obj("results", Json.obj("id", u.id));
    }

    private String finish(Upload u) {
        Content c = addContent(u.ownerId, u.mime, u.variant, u.data.toByteArray());
        u.contentId = c.id;
        return cdn + "api/content/" + c.id;
    }

    /** A chunk (Content-Range) or the whole file: 202 while more is expected, 201 + Location when done. */
    private Object putUpload(Req r, String id) throws IOException {
        Upload u = upload(r, id, me(r));
        String range = r.header("Content-Range");
        if (u.contentId == null && u.readyAt == 0) {
            if (range == null) {
                u.data.reset();
                u.data.write(r.body);
                u.total = r.body.length;
                finish(u);
            } else {
                Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)").matcher(range);
                if (!m.matches()) throw err(400, "invalid_range", "bad Content-Range " + range);
                long s = Long.parseLong(m.group(1)), e = Long.parseLong(m.group(2));
                if (e - s + 1 != r.body.length) throw err(400, "invalid_range", "range length != body length");
                if (s > u.data.size()) throw err(416, "invalid_range", "expected offset " + u.data.size());
                byte[] kept = Arrays.copyOf(u.data.toByteArray(), (int) s);
                u.data.reset();
                u.data.write(kept);
                u.data.write(r.body);
                if (!"*".equals(m.group(3))) u.total = Long.parseLong(m.group(3));
                if (u.total >= 0 && u.data.size() >= u.total) {
                    if (u.mime.startsWith("video/") && videoProcessingMillis > 0) u.readyAt = now() + videoProcessingMillis;
                    else finish(u);
                }
            }
        }
        if (u.contentId != null) {
            String loc = cdn + "api/content/" + u.contentId;
            Http.json(r.ex, 201, Json.obj("results", Json.obj("url", loc)), "Location", loc);
        } else {
            Http.json(r.ex, 202, Json.obj("results", Json.obj("received", u.data.size())));
        }
        return null;
    }

    /** {"results": {"status", "length": last byte index received, "url"}}; 410 when gone. */
    private Object uploadStatus(Req r, String id) throws IOException {
        User me = me(r);
        if (!uploads.containsKey(id)) {
            Http.json(r.ex, 410, Json.obj("error", Json.obj("code", "gone", "description", "no upload " + id)));
            return null;
        }
        Upload u = upload(r, id, me);
        if (u.contentId == null && u.readyAt > 0 && now() >= u.readyAt) finish(u);
        String status = u.contentId != null ? "complete" : u.readyAt > 0 ? "processing" : "incomplete";
        return Json.obj("results", Json.obj("status", status, "length", Math.max(0, u.data.size() - 1),
                "url", u.contentId == null ? null : cdn + "api/content/" + u.contentId));
    }

    private Object deleteUpload(Req r, String id) {
        upload(r, id, me(r));
        uploads.remove(id);
        return Json.obj("results", Json.obj("deleted", id));
    }

    private Object content(Req r, String id) throws IOException {
        Content c = contents.get(id);
        if (c == null) return notFound(r);
        Http.send(r.ex, 200, c.mime, c.data, "Cache-Control", "max-age=3600", "Etag", "\"" + c.id + "\"");
        return null;
    }

    private Object notFound(Req r) throws IOException {
        Http.send(r.ex, 404, "text/plain;charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private Object thumbnail(Req r, String id, String size) throws IOException {
        Obj o = objects.get(id);
        Content c = o == null ? null : contentOf("scene".equals(o.type) ? o.url : o.thumbnail);
        BufferedImage img = c == null ? null : Images.read(c.data);
        int width;
        try {
            width = Math.max(1, Math.min(2048, Integer.parseInt(size)));
        } catch (NumberFormatException e) {
            width = 0;
        }
        if (img == null || width == 0) return notFound(r);
        List<double[]> boxes = null;
        if ("true".equals(r.param("withNubbins"))) {
            boxes = new ArrayList<>();
            for (Tag t : o.tags) boxes.add(new double[] {t.x1, t.y1, t.x2, t.y2});
        }
        Http.send(r.ex, 200, "image/jpeg", Images.encode(Images.scaleToWidth(img, width, boxes), "jpg"),
                "Cache-Control", "max-age=300");
        return null;
    }

    private Object avatar(Req r, String id, String size) throws IOException {
        if (!users.containsKey(id)) return notFound(r);
        int px = "medium".equals(size) ? 128 : 48;
        Http.send(r.ex, 200, "image/png", Images.png(px, px, Images.color(null, id)));
        return null;
    }

    // ---- channels

    private Channel channel(String id) {
        Channel c = channels.get(id);
        if (c == null) throw err(404, "not_found", "no channel " + id);
        return c;
    }

    private Channel ownChannel(Req r, String id) {
        User me = me(r);
        Channel c = channel(id);
        Group g = groups.get(c.ownerId);
        if (!c.ownerId.equals(me.id) && (g == null || member(g, me) == null)) throw err(403, "not_permitted", "not your channel");
        return c;
    }

    private String channelTitle(String title, String ownerId, Channel self) {
        String t = title == null ? "" : title.trim();
        if (t.isEmpty() || t.length() > 64) throw err(400, "invalid_channel_title", "title must have 1 to 64 characters");
        for (Channel c : channels.values()) {
            if (c != self && c.ownerId.equals(ownerId) && c.title.equalsIgnoreCase(t)) {
                throw err(409, "duplicate_channel_title", "you already have a channel with this title");
            }
        }
        return t;
    }

    /** The channels of a user or, for a group id, of the group. */
    private Object userChannels(Req r, String id) {
        User me = caller(r);
        String owner = groups.containsKey(id) ? id : user(r, id).id;
        List<Object> l = new ArrayList<>();
        for (Channel c : channels.values()) if (c.ownerId.equals(owner)) l.add(channelJson(c, me));
        return Json.obj("results", l);
    }

    private Object createChannel(Req r, String id) {
        User me = me(r);
        if (user(r, id) != me) throw err(403, "not_permitted", "channels of another user");
        Channel c = new Channel();
        c.title = channelTitle(r.param("title"), me.id, null);
        c.id = newId("ch");
        c.ownerId = me.id;
        c.created = now();
        channels.put(c.id, c);
        return Json.obj("results", channelJson(c, me));
    }

    private Object renameChannel(Req r, String id) {
        Channel c = ownChannel(r, id);
        String title = channelTitle(Json.str(body(r), "title"), c.ownerId, c);
        if (now() - c.renamed < renameIntervalMillis) throw err(429, "too_fast", "renamed too recently");
        c.title = title;
        c.renamed = now();
        return Json.obj("results", channelJson(c, me(r)));
    }

    private Object deleteChannel(Req r, String id) {
        ownChannel(r, id);
        channels.remove(id);
        return Json.obj("results", Json.obj("deleted", id));
    }

    private Object channelContent(Req r, String id) {
        User me = caller(r);
        List<Obj> l = new ArrayList<>();
        for (String i : channel(id).items) if (listed(me, objects.get(i))) l.add(objects.get(i));
        return streamPage(r, l, me, null);
    }

    /** Where moved or added items go: before "before", else after "after", else at the end. */
    private static int anchor(Req r, List<String> items) {
        String before = r.param("before"), after = r.param("after");
        if (before != null && !before.isEmpty()) return items.contains(before) ? items.indexOf(before) : items.size();
        if (after != null && !after.isEmpty() && items.contains(after)) return items.indexOf(after) + 1;
        return items.size();
    }

    private Object addToChannel(Req r, String id) {
        Channel c = ownChannel(r, id);
        List<String> added = new ArrayList<>();
        for (String i : ids(r)) {
            obj(i, null);
            if (!c.items.contains(i) && !added.contains(i)) added.add(i);
        }
        if (added.isEmpty()) throw err(409, "scenes_already_in_channel", "already in the channel");
        c.items.addAll(anchor(r, c.items), added);
        return Json.obj("results", Json.obj("added", added));
    }

    private Object removeFromChannel(Req r, String id) {
        Channel c = ownChannel(r, id);
        List<String> removed = new ArrayList<>();
        for (String i : ids(r)) if (c.items.remove(i)) removed.add(i);
        return Json.obj("results", Json.obj("removed", removed));
    }

    private Object reorderChannel(Req r, String id) {
        Channel c = ownChannel(r, id);
        List<String> moving = new ArrayList<>();
        for (String i : ids(r)) if (c.items.contains(i) && !moving.contains(i)) moving.add(i);
        c.items.removeAll(moving);
        c.items.addAll(anchor(r, c.items), moving);
        return Json.obj("results", Json.obj("items", c.items));
    }

    private Object channelContains(Req r, String id) {
        caller(r);
        Channel c = channel(id);
        List<Object> l = new ArrayList<>();
        for (String i : ids(r)) l.add(c.items.contains(i));
        return Json.obj("results", l);
    }

    // ---- groups and invites

    private Object userGroups(Req r, String id) {
        caller(r);
        User u = user(r, id);
        List<Object> l = new ArrayList<>();
        for (Group g : groups.values()) {
            Member m = member(g, u);
            if (m != null) l.add(groupJson(g, m.level));
        }
        return Json.obj("results", l);
    }

    private Object groupMembers(Req r, String id) {
        User me = me(r);
        Group g = groups.get(id);
        if (g == null) throw err(404, "not_found", "no group " + id);
        if (member(g, me) == null) throw err(403, "not_permitted", "not a member");
        List<Object> l = new ArrayList<>();
        for (Member m : g.members) l.add(Json.obj("id", m.id, "level", m.level, "member", userJson(users.get(m.userId), false)));
        return Json.obj("results", l);
    }

    private Object inviteInfo(String code) {
        Group g = groupByCode(code);
        if (g == null) throw err(404, "invalid_invitecode", "unknown invite code");
        return Json.obj("results", Json.obj("valid", true, "group", Json.obj("id", g.id, "name", g.name)));
    }

    private Object acceptInvite(Req r, String code) {
        User me = me(r);
        Group g = groupByCode(code);
        if (g == null) throw err(404, "invalid_invitecode", "unknown invite code");
        join(g, me.id, "member");
        Member m = member(g, me);
        return Json.obj("results", Json.obj("type", "groupinvitation", "created", iso(m.joined),
                "inviter", userJson(users.get(g.ownerId), false), "group", groupJson(g, m.level)));
    }

    // ---- nubbins

    private Object userNubbins(Req r, String id) {
        caller(r);
        User u = user(r, id);
        List<Nubbin> l = new ArrayList<>();
        for (Nubbin n : nubbins.values()) if (n.ownerId == null || n.ownerId.equals(u.id)) l.add(n);
        return page(r, l, n -> n.id, n -> {
            Map<String, Object> icons = new LinkedHashMap<>();
            for (String s : n.states) icons.put(s, Json.obj("url", cdn + "api/nubbin/" + n.id + "/" + s));
            return Json.obj("id", n.id, "group", n.group, "source", n.source, "icons", icons);
        }, 50, null);
    }

    private Object nubbinImage(Req r, String id, String state) throws IOException {
        Nubbin n = nubbins.get(id);
        if (n == null || !n.states.contains(state)) return notFound(r);
        int rgb = n.color;
        for (int i = NUBBIN_STATES.indexOf(state); i > 0; i--) rgb = new java.awt.Color(rgb).brighter().getRGB() & 0xffffff;
        Http.send(r.ex, 200, "image/png", Images.png(48, 48, rgb), "Cache-Control", "max-age=3600");
        return null;
    }

    // ---- suggestions, tag views, OpenGraph, logs

    private static long seconds(String iso) {
        Matcher m = Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?").matcher(iso == null ? "" : iso);
        if (!m.matches()) return 0;
        long[] unit = {604800, 86400, 3600, 60, 1};
        long s = 0;
        for (int i = 0; i < 5; i++) if (m.group(i + 1) != null) s += Long.parseLong(m.group(i + 1)) * unit[i];
        return s;
    }

    /** YouTube videos of the seed, those sharing the most words with the page url first. */
    private Object suggest(Req r) {
        caller(r);
        List<String> words = new ArrayList<>();
        for (String w : String.valueOf(r.param("url")).toLowerCase().split("[^a-z0-9]+")) if (w.length() >= 3) words.add(w);
        Function<Map<String, Object>, Integer> score = y -> {
            String t = (Json.str(y, "title", "") + " " + Json.str(y, "channelTitle", "")).toLowerCase();
            int s = 0;
            for (String w : words) if (t.contains(w)) s++;
            return s;
        };
        List<Map<String, Object>> l = new ArrayList<>(youtube);
        l.sort(Comparator.comparing(score).reversed().thenComparing(y -> -Json.num(y, "viewCount", 0)));
        int items = intParam(r, "items", 10);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> y : l.subList(0, Math.min(l.size(), items <= 0 ? 10 : items))) {
            String id = Json.str(y, "id");
            out.add(Json.obj("url", "https://www.youtube.com/watch?v=" + id, "sourceid", id,
                    "icon", "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg", "title", Json.str(y, "title"),
                    "author", Json.str(y, "channelTitle"),
                    "media", Json.obj("duration", seconds(Json.str(y, "duration")), "aspectRatio", 16.0 / 9),
                    "statistics", Json.obj("viewCount", (long) Json.num(y, "viewCount", 0))));
        }
        return Json.obj("results", out);
    }

    private static String youtubeId(String url) {
        Matcher m = Pattern.compile("^https?://(?:www\\.youtube\\.com/watch\\?(?:.*&)?v=|youtu\\.be/)([\\w-]+)").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    private Map<String, Object> youtubeVideo(String id) {
        for (Map<String, Object> y : youtube) if (id.equals(Json.str(y, "id"))) return y;
        return null;
    }

    /** What a tag's link shows; thingUrl only where a page stands around the thing (a link's page, YouTube's watch page). */
    private Object tagView(Req r) {
        String url = r.param("url");
        if (url == null || url.isEmpty()) throw err(400, "invalid_url", "no url");
        Content c = contentOf(url);
        String yt = youtubeId(url);
        Map<String, Object> content;
        String type;
        if (c != null && c.mime.startsWith("image/")) {
            type = "image";
            content = Json.obj("iWidth", c.width, "iHeight", c.height, "contentUrl", url, "icon", url,
                    "theme", "rich", "variant", "image");
        } else if (c != null && c.mime.startsWith("video/")) {
            type = "video";
            content = Json.obj("iWidth", c.width, "iHeight", c.height, "contentUrl", url,
                    "theme", "rich", "variant", "video");
        } else if (yt != null) {
            type = "video";
            content = Json.obj("iWidth", 640, "iHeight", 360, "contentUrl", "https://www.youtube.com/embed/" + yt,
                    "thingUrl", url, "icon", "https://i.ytimg.com/vi/" + yt + "/hqdefault.jpg", "theme", "rich", "variant", "video");
        } else {
            type = "link";
            content = Json.obj("iWidth", 640, "iHeight", 480, "contentUrl", url, "thingUrl", url, "theme", "link");
        }
        return Json.obj(url, Json.obj("type", type, "content", content));
    }

    /** OpenGraph properties for a url this server knows, else only a title. */
    private Map<String, String> og(String url) {
        Map<String, String> og = new LinkedHashMap<>();
        Matcher m = Pattern.compile("/(scene|video)/([^/?#]+)").matcher(url);
        Obj o = url.startsWith(www) && m.find() ? objects.get(m.group(2)) : null;
        Content c = contentOf(url);
        String yt = youtubeId(url);
        if (o != null && canView(null, o)) {
            og.put("og:type", "scene".equals(o.type) ? "website" : "video.other");
            og.put("og:title", o.title);
            og.put("og:url", url);
            og.put("og:image", "scene".equals(o.type) ? o.url : o.thumbnail);
            og.put("og:image:width", Integer.toString(o.width));
            og.put("og:image:height", Integer.toString(o.height));
            if (!o.variants.isEmpty()) og.put("og:video", (String) o.variants.get(0).get("url"));
        } else if (c != null) {
            og.put("og:type", c.mime.startsWith("video/") ? "video.other" : "website");
            og.put("og:title", url.substring(url.lastIndexOf('/') + 1));
            og.put(c.mime.startsWith("video/") ? "og:video" : "og:image", url);
            og.put(c.mime.startsWith("video/") ? "og:video:type" : "og:image:type", c.mime);
        } else if (yt != null) {
            Map<String, Object> y = youtubeVideo(yt);
            og.put("og:type", "video.other");
            og.put("og:title", y == null ? "YouTube video " + yt : Json.str(y, "title"));
            og.put("og:image", "https://i.ytimg.com/vi/" + yt + "/hqdefault.jpg");
            og.put("og:image:width", "480");
            og.put("og:image:height", "360");
        } else {
            og.put("og:type", "website");
            og.put("og:title", url);
        }
        return og;
    }

    private Object openGraph(Req r) throws IOException {
        String url = r.param("tlOrigUrl");
        if (url == null || url.isEmpty()) throw err(400, "invalid_url", "no tlOrigUrl");
        Map<String, String> og = og(url);
        Http.html(r.ex, 200, Http.ogPage(og.get("og:title"), og, null));
        return null;
    }

    private Object logAccess(Req r, String kind) {
        User me = caller(r);
        String scene = r.param("sceneId");
        if (scene == null || scene.isEmpty()) throw err(400, "invalid_scene", "no sceneId");
        if (!objects.containsKey(scene)) throw err(404, "not_found", "no scene " + scene);
        boolean tag = "logThingAccess".equals(kind);
        if (tag && !tags.containsKey(String.valueOf(r.param("thing")))) throw err(404, "not_found", "no tag " + r.param("thing"));
        accessLog.add(Json.obj("kind", tag ? "tag" : "scene", "sceneId", scene, "channelId", r.param("channelId"),
                "thing", r.param("thing"), "event", tag ? r.param("e") : r.param("event"),
                "time", r.param("time"),
                "dwell", "true".equals(r.param("dwell")), "user", me == null ? null : me.id,
                "agent", r.header("User-Agent"), "at", iso(now())));
        return Json.obj("results", Json.obj("logged", accessLog.size()));
    }

    // ---- WWW pages (browser / WebView)

    private Object wwwPage(Req r, String shape) throws IOException {
        String title;
        String bodyHtml = null;
        switch (shape) {
            case "GET scene/*": case "GET video/*":
                Obj o = objects.get(r.seg(1));
                if (o == null || !o.type.equals(r.seg(0)) || !canView(caller(r), o)) {
                    Http.send(r.ex, 404, Http.HTML, Http.ogPage("Not found", Map.of(), null).getBytes(StandardCharsets.UTF_8));
                    return null;
                }
                Map<String, String> og = og(www + o.type + "/" + o.id);
                String media = "scene".equals(o.type) ? "<img src=\"" + Http.esc(o.url) + "\">"
                        : "<video controls poster=\"" + Http.esc(o.thumbnail) + "\" src=\""
                        + Http.esc(o.variants.isEmpty() ? "" : (String) o.variants.get(0).get("url")) + "\"></video>";
                Http.html(r.ex, 200, Http.ogPage(o.title, og, "<h1>" + Http.esc(o.title) + "</h1>" + media));
                return null;
            case "GET action/forgotPassword":
                String email = r.param("emailAddress");
                if (email != null) passwordResets.add(email);
                title = "Reset password";
                bodyHtml = "<p>If " + Http.esc(email) + " has an account, a reset link is on its way.</p>";
                break;
            case "GET action/terms": case "GET terms": title = "Terms of use"; break;
            case "GET learn": title = "Learn more"; break;
            case "GET help": title = "Help center"; break;
            default: throw err(404, "unknown_endpoint", "no endpoint " + shape);
        }
        Http.html(r.ex, 200, Http.ogPage(title, Map.of(), bodyHtml));
        return null;
    }
}
