// Stand-in for YouTube as the app uses it: the Data API call
// https://www.googleapis.com/youtube/v3/videos?part=...&id=...&key=... (VideoDetailsRequest), the
// thumbnails at https://i.ytimg.com/vi/<id>/<name>.jpg and the watch pages
// https://www.youtube.com/watch?v=<id> (OpenGraph tags; each page view counts as a view).
// Holds a small set of videos from the seed.
package com.raldator.stubs;

import com.raldator.stubs.Http.Req;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YouTube {

    /** VideoDetailsRequest accepts exactly this type (with the space). */
    static final String JSON = "application/json; charset=UTF-8";

    private final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();

    public YouTube(Map<String, Object> seed) {
        for (Map<String, Object> v : Json.maps(seed, "youtube")) videos.put(Json.str(v, "id"), new LinkedHashMap<>(v));
    }

    private static String thumb(String id, String name) {
        return "https://i.ytimg.com/vi/" + id + "/" + name + ".jpg";
    }

    /** www.googleapis.com: /youtube/v3/videos */
    void api(Req r) throws IOException {
        Map<String, Object> reply;
        int status = 200;
        if (!r.ex.getRequestURI().getPath().equals("/youtube/v3/videos")) {
            status = 404;
            reply = error(404, "notFound", "Not Found");
        } else if (r.param("key") == null || r.param("key").isEmpty()) {
            status = 403;
            reply = error(403, "forbidden", "The request is missing a valid API key.");
        } else if (r.param("part") == null || r.param("part").isEmpty()) {
            status = 400;
            reply = error(400, "required", "Required parameter: part");
        } else {
            List<String> parts = Arrays.asList(r.param("part").split(","));
            List<Object> items = new ArrayList<>();
            synchronized (this) {
                for (String id : String.valueOf(r.param("id")).split(",")) {
                    Map<String, Object> v = videos.get(id.trim());
                    if (v != null) items.add(item(v, parts));
                }
            }
            reply = Json.obj("kind", "youtube#videoListResponse", "items", items,
                    "pageInfo", Json.obj("totalResults", items.size(), "resultsPerPage", items.size()));
        }
        Http.send(r.ex, status, JSON, Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> error(int code, String reason, String message) {
        return Json.obj("error", Json.obj("code", code, "message", message,
                "errors", List.of(Json.obj("message", message, "domain", "global", "reason", reason))));
    }

    private static Map<String, Object> item(Map<String, Object> v, List<String> parts) {
        String id = Json.str(v, "id");
        Map<String, Object> j = Json.obj("kind", "youtube#video", "id", id);
        if (parts.contains("snippet")) {
            // The snippet holds only title, description, channelTitle and thumbnails, while the
            // real API also returns fields such as publishedAt and channelId.
            j.put("snippet", Json.obj("title", Json.str(v, "title"), "description", Json.str(v, "description", ""),
                    "channelTitle", Json.str(v, "channelTitle"),
                    "thumbnails", Json.obj("default", Json.obj("url", thumb(id, "default"), "width", 120, "height", 90),
                            "medium", Json.obj("url", thumb(id, "mqdefault"), "width", 320, "height", 180),
                            "high", Json.obj("url", thumb(id, "hqdefault"), "width", 480, "height", 360))));
        }
        if (parts.contains("contentDetails")) j.put("contentDetails", Json.obj("duration", Json.str(v, "duration", "PT0S")));
        if (parts.contains("statistics")) {
            // Only viewCount is given, unlike the real API, whose statistics also hold counts such
            // as likeCount and commentCount.
            j.put("statistics", Json.obj("viewCount", Long.toString((long) Json.num(v, "viewCount", 0))));
        }
        return j;
    }

    /** i.ytimg.com: /vi/<id>/<default|mqdefault|hqdefault>.jpg */
    void thumbnail(Req r) throws IOException {
        Matcher m = Pattern.compile("/vi/([\\w-]+)/(default|mqdefault|hqdefault)\\.jpg").matcher(r.ex.getRequestURI().getPath());
        Map<String, Object> v = m.matches() ? videos.get(m.group(1)) : null;
        if (v == null) {
            Http.send(r.ex, 404, "text/plain", "not found\n".getBytes());
            return;
        }
        int w = m.group(2).equals("default") ? 120 : m.group(2).equals("mqdefault") ? 320 : 480;
        int h = m.group(2).equals("mqdefault") ? 180 : w * 3 / 4;
        // The bytes are an image drawn by Images from the seed entry, not a frame of a real video
        // as the real thumbnail host serves.
        Http.send(r.ex, 200, "image/jpeg", Images.encode(Images.draw(w, h, Images.color(Json.str(v, "color"), m.group(1))), "jpg"));
    }

    /** www.youtube.com: /watch?v=<id> and /embed/<id>, HTML pages with OpenGraph tags. */
    void watch(Req r) throws IOException {
        Map<String, Object> v;
        String path = r.ex.getRequestURI().getPath();
        synchronized (this) {
            v = videos.get(path.equals("/watch") ? String.valueOf(r.param("v")) : path.replaceFirst("^/embed/", ""));
            if (v != null) v.put("viewCount", (long) Json.num(v, "viewCount", 0) + 1);
        }
        if (v == null) {
            Http.html(r.ex, 404, Http.ogPage("Not found", Map.of(), null));
            return;
        }
        String id = Json.str(v, "id");
        Map<String, String> og = new LinkedHashMap<>();
        og.put("og:type", "video.other");
        og.put("og:title", Json.str(v, "title"));
        og.put("og:url", "https://www.youtube.com/watch?v=" + id);
        og.put("og:image", thumb(id, "hqdefault"));
        og.put("og:image:width", "480");
        og.put("og:image:height", "360");
        og.put("og:video:url", "https://www.youtube.com/embed/" + id);
        Http.html(r.ex, 200, Http.ogPage(Json.str(v, "title"), og, null));
    }
}
