/*
 * Base for YouTube tag children: it derives a video id from the tag link, loads the video's
 * suggestion data and shows its thumbnail. loadVideoData starts one request at a time through
 * fetchAlternate, applies the response returned with it and refreshes the view. Later responses
 * arrive through YouTubeDataCallback, and setVideoData decides which of them are kept. The
 * thumbnail panel loads through YouTubeBaseImageCallbacks, and onHidden stops the pending request
 * and detaches the panel. extractVideoId and formatDuration are static and need no instance.
 */
package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.protocol.TLSuggestVideo;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;

import java.util.Locale;

public abstract class YouTubeBase extends ViewSceneComposer.BubbleChildListener {

    /**
     * Subclasses attach this panel to their thumbnail view. The ids name its default, active,
     * frame and progress child views.
     */
    protected final HelperViewLinkImage imagePanel = new HelperViewLinkImage(
        new YouTubeBaseImageCallbacks(this),
        R.id.tag_youtube_image_default,
        R.id.tag_youtube_image_active,
        R.id.tag_youtube_image_active_frame,
        R.id.tag_youtube_image_progress);

    /**
     * Computed once, after the superclass constructor and with logging on. It is null when the
     * link is not a recognised YouTube URL, which makes loadVideoData do nothing.
     */
    protected final String videoId = extractVideoId(getNubbinTag().link, true);

    /**
     * The last accepted response with a complete, non-empty payload. It stays unchanged when a
     * response is incomplete or repeats the same payload.
     */
    Response videoData;
    /**
     * Handle of the pending load, non-null while a request is outstanding; loadVideoData refuses
     * to start another in the meantime.
     */
    Action videoRequest;

    public YouTubeBase(ViewSceneComposer.ViewNubbinBubble context
            , View contentView
            , ViewBubble.ButtonType buttonType
            , boolean closeEnabled
            , Bundle state
    ) {
        super(context, contentView, buttonType, closeEnabled, state);

        TLALogger.debug("TagChildYouTubeBase::[" + getClass() + "]::TagChildYouTubeBase: video.id[" + videoId + "]");
    }

    /**
     * Runs the handle returned with the load and drops it, so a later loadVideoData may start a
     * new request.
     */
    protected void cancelRequest() {
        if (videoRequest != null) {
            videoRequest.run();
            videoRequest = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static String extractVideoId(String youTubeUrl, boolean diag) {
        String result = null;

        do {
            if (TextUtils.isEmpty(youTubeUrl)) {
                if (diag) {
                    TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no URI");
                }

                break;
            }

            UrlBuilder uri;

            try {
                uri = new UrlBuilder(youTubeUrl);
            } catch (Exception e) {
                if (diag) {
                    TLALogger.error("TagChildYouTubeBase::fetchYouTubeVideoId: parsing failed", e);
                }

                break;
            }

            //region scheme check
            String scheme = uri.uri.getScheme();

            if (TextUtils.isEmpty(scheme)) {
                if (diag) {
                    TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no scheme in URI[" + youTubeUrl + "]");
                }

                break;
            }

            // The scheme and host are lowercased with a fixed locale, so the comparisons do not
            // depend on the device language.
            scheme = scheme.toLowerCase(Locale.US);

            final String http = "http";
            final String https = "https";

            if (!http.equals(scheme) && !https.equals(scheme)) {
                if (diag) {
                    TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: invalid scheme[" + scheme + "] in URI[" + youTubeUrl + "]");
                }

                break;
            }
            //endregion

            //region host check
            String host = uri.uri.getAuthority();

            // The authority is compared whole, so one carrying a port or user info, such as
            // youtube.com:443, matches neither host rule.
            if (TextUtils.isEmpty(host)) {
                if (diag) {
                    TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no host in URI[" + youTubeUrl + "]");
                }

                break;
            }

            host = host.toLowerCase(Locale.US);

            //endregion
            //region path check
            String path = uri.uri.getPath();

            if (TextUtils.isEmpty(path)) {
                if (diag) {
                    TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no path in URI[" + youTubeUrl + "]");
                }

                break;
            }
            //endregion

            if (host.matches("((www|m)\\.)*youtube\\.com")) {
                if (diag) {
                    TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: found youtube.com in URI[" + youTubeUrl + "]");
                }

                String forComparing = path.toLowerCase(Locale.US);

                if ("/watch".equals(forComparing)) {
                    if (diag) {
                        TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: found youtube.com/watch in URI[" + youTubeUrl + "]");
                    }

                    //region ID in query "...&v=<id>"
                    String id = (String) uri.params.get("v");

                    // Surrounding whitespace is trimmed, and an id that is blank after trimming
                    // counts as missing.
                    if (!TextUtils.isEmpty(id)) {
                        id = id.trim();
                    }

                    if (TextUtils.isEmpty(id)) {
                        if (diag) {
                            TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no ID found for youtube.com/watch in URI[" + youTubeUrl + "]");
                        }

                        break;
                    }
                    //endregion

                    result = id;

                    break;
                } else if (forComparing.startsWith("/user/")) {
                    if (diag) {
                        TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: found youtube.com/user/ in URI[" + youTubeUrl + "]");
                    }

                    //region ID in fragment "...#.../<id>"
                    String id = uri.uri.getFragment();

                    if (!TextUtils.isEmpty(id)) {
                        id = id.trim();
                    }

                    if (TextUtils.isEmpty(id)) {
                        if (diag) {
                            TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no fragment found for youtube.com/user/ in URI[" + youTubeUrl + "]");
                        }

                        break;
                    }

                    // A fragment without a slash, or one ending in a slash, holds no id.
                    int n = id.lastIndexOf('/');

                    if (n < 0 || n + 1 >= id.length()) {
                        if (diag) {
                            TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no ID found for youtube.com/user/ in URI[" + youTubeUrl + "]");
                        }

                        break;
                    }

                    id = id.substring(n + 1);

                    if (!TextUtils.isEmpty(id)) {
                        id = id.trim();
                    }

                    if (TextUtils.isEmpty(id)) {
                        if (diag) {
                            TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no ID found for youtube.com/user/ in URI[" + youTubeUrl + "]");
                        }

                        break;
                    }
                    //endregion

                    result = id;

                    break;
                } else {
                    if (diag) {
                        TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: invalid path[" + forComparing + "] for youtube.com in URI[" + youTubeUrl + "]");
                    }

                    break;
                }
            }

            if ("youtu.be".equals(host)) {
                if (diag) {
                    TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: found youtu.be in URI[" + youTubeUrl + "]");
                }

                result = path.substring(1);

                break;
            }

            if (diag) {
                TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: no suitable host[" + host + "] in URI[" + youTubeUrl + "]");
            }
        } while (false);

        if (diag && result != null) {
            TLALogger.debug("TagChildYouTubeBase::fetchYouTubeVideoId: ID[" + result + "] found in URI[" + youTubeUrl + "]");
        }

        return result;
    }

    public static String getThumbnailUrl(TLSuggestVideo suggestVideo) {
        return suggestVideo != null
            ? suggestVideo.mThumbnail
            : null;
    }

    /**
     * Formats a non-negative count of thousandths of a second as h:mm:ss or m:ss, rounding up to
     * whole seconds; a negative duration returns fallback unchanged. For 3725001 the result is
     * 3726 s, giving "1:" with 126 s left, then minutes 2 padded to 02 after the hours, then 06,
     * so "1:02:06". For 65000 the result is "1:05", or "01:05" with leadZeroMinutes.
     */
    public static String formatDuration(long duration, boolean leadZeroMinutes, String fallback) {
        if (duration >= 0) {
            long seconds = (duration + 999) / 1000;
            StringBuilder sb = new StringBuilder();

            if (seconds >= 3600) {
                sb.append(seconds / 3600);
                sb.append(':');

                seconds %= 3600;
            }

            long minutes = seconds / 60;

            if (minutes < 10 && (sb.length() > 0 || leadZeroMinutes)) {
                sb.append('0');
            }

            sb.append(minutes);

            sb.append(':');

            // The variable now holds the seconds within the minute, which are always written as
            // two digits.
            minutes = seconds % 60;

            if (minutes < 10) {
                sb.append('0');
            }

            sb.append(minutes);

            fallback = sb.toString();
        }

        return fallback;
    }

    /**
     * Starts at most one request, and none without a video id. The response returned with the
     * request is applied at once and the view is refreshed, with repair as its refresh flag. Later
     * results arrive through YouTubeDataCallback.
     */
    protected final void loadVideoData(boolean repair) {
         if (videoRequest != null || videoId == null) {
            return;
         }

        LoadResult loadResult = fetchAlternate(videoId, new YouTubeDataCallback(this));

        videoRequest = loadResult.request;

        setVideoData(loadResult.response);

        updateView(repair);
     }

    /**
     * Stores the response only if it is complete, carries a payload other than the EMPTY marker
     * and differs from the current one. The return value tells callers whether a redraw is needed.
     */
    boolean setVideoData(Response response) {
        Response data = Response.castTo(TLSuggestVideo.class, response);

        boolean changed = false;

        if (Response.isComplete(data)
                && data.payload != TLSuggestVideo.EMPTY
                && !Response.samePayload(videoData, data)) {

            videoData = data;

            TLALogger.debug("TagChildYouTubeBase::[" + getClass() + "]::setVideoData: data:" + videoData.payload + " id[" + videoId + "]");

            changed = true;
        }

        return changed;
    }

    protected boolean handleBitmap(Bitmap bitmap) {
        return false;
    }

    /**
     * The second argument tells the panel whether a data request is still outstanding.
     */
    protected void updateView(boolean refresh) {
        imagePanel.setImageKey(getThumbnailUrl(getVideoData()), videoRequest != null, refresh);
    }

    protected final TLSuggestVideo getVideoData() {
        return Response.isComplete(videoData) ? (TLSuggestVideo) videoData.payload : null;
    }

    /**
     * Stops the pending request and detaches the thumbnail panel before the base handles hiding.
     */
    @Override
    public void onHidden() {
        cancelRequest();

        imagePanel.detach();

        super.onHidden();
    }
}
