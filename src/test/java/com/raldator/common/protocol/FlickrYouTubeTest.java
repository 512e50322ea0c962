/*
 * Runs Flickr and YouTube requests through a TLHttpClient against HTTPS servers started once for
 * the whole class, then checks how their responses are parsed. The Flickr test follows one photo
 * through three calls: search, licence lookup by the photo's licence id, and download of its
 * 640-pixel image. The YouTube tests share a helper that sends a video-details request and asserts
 * it succeeded, then check the parsed fields, the duration parser and the empty result for an
 * unknown id.
 */
package com.raldator.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static com.raldator.common.protocol.ProtocolTest.LOG;
import static com.raldator.common.root.TLRequestCompletion.SUCCESS;

import com.raldator.common.http.TLHttpCallCounter;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.http.TLHttpRequestGetImage;
import com.raldator.common.protocol.flickr.FlickrConfig;
import com.raldator.common.protocol.flickr.TLFlickrApiRequestPhotosLicensesGet;
import com.raldator.common.protocol.flickr.TLFlickrApiRequestPhotosSearch;
import com.raldator.common.protocol.flickr.TLFlickrLicense;
import com.raldator.common.protocol.flickr.TLFlickrPhoto;
import com.raldator.common.protocol.youtube.VideoDetailsRequest;
import com.raldator.stubs.StubServers;

import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Flickr and YouTube calls, sent by TLHttpClient over HTTPS to the stand-ins on this machine. */
public class FlickrYouTubeTest {

    /**
     * Static so one set of servers serves every test; started in start and stopped in stop.
     */
    static StubServers servers;
    /**
     * Each test instance gets its own client; all requests in a test go through it.
     */
    final TLHttpClient http = new TLHttpClient(LOG, new TLHttpCallCounter(1));

    @BeforeClass
    public static void start() throws Exception {
        servers = new StubServers(StubServers.loadSeed(null));
        // The keystore path and its password come from system properties, so the build must pass
        // both.
        servers.start(System.getProperty("stubs.keystore"), System.getProperty("stubs.storepass"));
    }

    @AfterClass
    public static void stop() {
        servers.stop();
    }

    @Test
    public void flickrSearchGivesPhotosWithLicencesAndTheirImages() throws Exception {
        FlickrConfig config = new FlickrConfig(LOG, "agent", "flickr-key");
        TLFlickrApiRequestPhotosSearch search = new TLFlickrApiRequestPhotosSearch(config);
        search.setText("lighthouse");
        search.setExtras("license,originalformat");
        // execute returns the completion code; the parsed result is read afterwards with
        // getResponse.
        assertEquals(SUCCESS, http.execute(search));
        TLFlickrApiRequestPhotosSearch.Response found = (TLFlickrApiRequestPhotosSearch.Response) search.getResponse();
        assertEquals(1, found.mTotalCount);
        TLFlickrPhoto photo = found.mList.get(0);
        assertEquals("5100000001", photo.mId);
        assertEquals("11111111@N01", photo.mOwnerId);

        TLFlickrApiRequestPhotosLicensesGet licenses = new TLFlickrApiRequestPhotosLicensesGet(config);
        assertEquals(SUCCESS, http.execute(licenses));
        TLFlickrLicense licence = null;
        // Matches the photo's licence id against the full licence list; if none matches, licence
        // stays null and the next line throws.
        for (TLFlickrLicense l : ((TLFlickrApiRequestPhotosLicensesGet.Response) licenses.getResponse()).mList) {
            if (l.mId == photo.mLicenseId) licence = l;
        }
        assertEquals("Attribution License", licence.mTitle);

        TLHttpRequestGetImage image = new TLHttpRequestGetImage(LOG);
        image.setUrl(photo.getUrl(TLFlickrPhoto.PhotoSize.MEIDUM_640));
        assertEquals(SUCCESS, http.execute(image));
        // The image bytes sit in a buffer that may be larger than the data, so only the first
        // length bytes are decoded; the decoded width must be 640.
        assertEquals(640, ImageIO.read(new ByteArrayInputStream(image.getImage().data.data, 0,
                image.getImage().data.length)).getWidth());
    }

    /**
     * Asserts the call succeeded, so callers only see parsing results; an unknown video still
     * returns SUCCESS here.
     */
    VideoDetailsRequest videoDetails(String id) {
        VideoDetailsRequest request = new VideoDetailsRequest(LOG);
        request.setApiKey("youtube-key");
        request.setVideoId(id);
        assertEquals(SUCCESS, http.execute(request));
        return request;
    }

    @Test
    public void youTubeVideoDetailsAreParsed() {
        TLSuggestVideo video = videoDetails("yt-lighthouse").getDetails();
        assertEquals("https://www.youtube.com/watch?v=yt-lighthouse", video.mUri);
        assertEquals("Lighthouses of the north coast", video.mTitle);
        assertEquals("Coast Explorer", video.mAuthor);
        // 4 minutes 13 seconds is 253 seconds, so 253000 milliseconds.
        assertEquals((4 * 60 + 13) * 1000L, video.mDuration);
        // PT15M has no hours or seconds; 15 minutes gives 900000 milliseconds.
        assertEquals(15 * 60 * 1000L, VideoDetailsRequest.parseDuration("PT15M")); // a part left out counts as 0
        assertEquals(15230L, video.mViewCount);
        assertEquals("https://i.ytimg.com/vi/yt-lighthouse/mqdefault.jpg", video.mThumbnail);
    }

    @Test
    public void unknownYouTubeVideoHasNoDetails() {
        // An unknown id completes successfully but leaves the details null.
        assertNull(videoDetails("yt-none").getDetails());
    }
}
