// Stand-in for Flickr as the app uses it (common/protocol/flickr): the REST endpoint
// https://api.flickr.com/services/rest with flickr.photos.search and
// flickr.photos.licenses.getInfo (format=json&nojsoncallback=1), and the photo host
// https://farm<farm>.staticflickr.com/<server>/<id>_<secret>_<size>.jpg serving each photo.
// Holds a small set of photos (owner, licence, title, tags) and the licence list from the seed.
package com.raldator.stubs;

import com.raldator.stubs.Http.Req;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Flickr {

    /** FlickrApiResponseRequest accepts exactly this type. */
    static final String JSON = "application/json";
    static final Pattern IMAGE = Pattern.compile("/(\\w+)/(\\w+)_(\\w+)_([a-z-])\\.(jpg|png|gif)");

    private final List<Map<String, Object>> photos;
    private final List<Map<String, Object>> licenses;

    public Flickr(Map<String, Object> seed) {
        Map<String, Object> f = Json.map(seed, "flickr");
        photos = Json.maps(f, "photos");
        licenses = Json.maps(f, "licenses");
    }

    /** The farm numbers the photos use (each needs a farmN.staticflickr.com host name). */
    public List<Integer> farms() {
        List<Integer> l = new ArrayList<>();
        for (Map<String, Object> p : photos) {
            int farm = (int) Json.num(p, "farm", 1);
            if (!l.contains(farm)) l.add(farm);
        }
        return l;
    }

    /** api.flickr.com: /services/rest?method=... */
    void api(Req r) throws IOException {
        if (!"/services/rest".equals(r.ex.getRequestURI().getPath().replaceAll("/$", ""))) {
            Http.send(r.ex, 404, "text/plain", "not found\n".getBytes());
            return;
        }
        String method = String.valueOf(r.param("method"));
        Map<String, Object> reply;
        // Any non-empty api_key passes here, whereas real Flickr also rejects keys it does not
        // know, with code 100.
        if (r.param("api_key") == null || r.param("api_key").isEmpty()) {
            reply = fail(100, "Invalid API Key (Key has invalid format)");
        } else if (method.equals("flickr.photos.search")) {
            reply = search(r);
        } else if (method.equals("flickr.photos.licenses.getInfo")) {
            reply = Json.obj("licenses", Json.obj("license", licenses), "stat", "ok");
        } else {
            reply = fail(112, "Method \"" + method + "\" not found");
        }
        Http.send(r.ex, 200, JSON, Json.write(reply).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static Map<String, Object> fail(int code, String message) {
        return Json.obj("stat", "fail", "code", code, "message", message);
    }

    private Map<String, Object> search(Req r) {
        String text = String.valueOf(r.param("text") == null ? "" : r.param("text")).toLowerCase().trim();
        List<String> lic = r.param("license") == null ? null : Arrays.asList(r.param("license").split(","));
        List<String> extras = Arrays.asList(String.valueOf(r.param("extras")).split(","));
        boolean commons = "1".equals(r.param("is_commons"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> p : photos) {
            String words = (Json.str(p, "title", "") + " " + Json.str(p, "tags", "")).toLowerCase();
            // The whole lower-cased query must appear as one substring of title plus tags, and
            // with no text, licence or commons filter every photo is returned; real Flickr also
            // searches descriptions and refuses parameterless searches with an error.
            if (!text.isEmpty() && !words.contains(text)) continue;
            if (lic != null && !lic.contains(Json.str(p, "license", "0"))) continue;
            if (commons && !Json.bool(p, "commons", false)) continue;
            hits.add(p);
        }
        int perPage = Math.max(1, Math.min(500, parse(r.param("per_page"), 100)));
        int pages = Math.max(1, (hits.size() + perPage - 1) / perPage);
        int page = Math.max(1, parse(r.param("page"), 1));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(hits.size(), page * perPage); i++) {
            Map<String, Object> p = hits.get(i);
            Map<String, Object> j = Json.obj("id", Json.str(p, "id"), "owner", Json.str(p, "owner"),
                    "secret", Json.str(p, "secret"), "server", Json.str(p, "server"), "farm", (long) Json.num(p, "farm", 1),
                    "title", Json.str(p, "title", ""), "ispublic", 1, "isfriend", 0, "isfamily", 0);
            if (extras.contains("license")) j.put("license", Json.str(p, "license", "0"));
            if (extras.contains("originalformat") && p.get("originalsecret") != null) {
                j.put("originalsecret", Json.str(p, "originalsecret"));
                j.put("originalformat", Json.str(p, "originalformat", "jpg"));
            }
            out.add(j);
        }
        return Json.obj("photos", Json.obj("page", page, "pages", pages, "perpage", perPage,
                "total", Integer.toString(hits.size()), "photo", out), "stat", "ok");
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** farmN.staticflickr.com: the photo in the size its suffix names, if farm/server/secret match. */
    void image(Req r, int farm) throws IOException {
        // A size suffix is required here, so the suffix-less id_secret.jpg form that Flickr uses
        // for the 500-pixel size gets 404.
        Matcher m = IMAGE.matcher(r.ex.getRequestURI().getPath());
        for (Map<String, Object> p : m.matches() ? photos : List.<Map<String, Object>>of()) {
            boolean original = "o".equals(m.group(4));
            if (Json.str(p, "id").equals(m.group(2)) && Json.str(p, "server").equals(m.group(1))
                    && (int) Json.num(p, "farm", 1) == farm
                    && m.group(3).equals(Json.str(p, original ? "originalsecret" : "secret"))) {
                int w = size(m.group(4), (int) Json.num(p, "width", 1024));
                // The size always sets the width, whereas Flickr's suffix limits the longest side:
                // size z on a 768-wide, 1024-high seed photo gives 640×853.
                int h = "sq".contains(m.group(4)) ? w : (int) Math.round(w * Json.num(p, "height", 768) / Json.num(p, "width", 1024));
                String fmt = m.group(5).equals("jpg") ? "jpg" : m.group(5);
                Http.send(r.ex, 200, "image/" + (fmt.equals("jpg") ? "jpeg" : fmt),
                        Images.encode(Images.draw(w, h, Images.color(Json.str(p, "color"), Json.str(p, "id"))), fmt));
                return;
            }
        }
        Http.send(r.ex, 404, "text/plain", "not found\n".getBytes());
    }

    /** Longest side of each Flickr size suffix (TLFlickrPhoto.PhotoSize). */
    private static int size(String code, int original) {
        switch (code) {
            case "s": return 75;
            case "q": return 150;
            case "t": return 100;
            case "m": return 240;
            case "n": return 320;
            case "-": return 500;
            case "z": return 640;
            case "c": return 800;
            case "b": return 1024;
            case "h": return 1600;
            case "k": return 2048;
            default: return original;
        }
    }
}
