/*
 * Checks the protocol layer from both ends: requests are built against the shared CONTEXT, and
 * Exchange's prepare exposes the URL and headers they produce. Exchange's reply feeds a status
 * code and a JSON body into a request and returns its completion, after which getResponse holds
 * the parsed object. Each test makes its own requests, so only the constant LOG and CONTEXT are
 * shared.
 */
package com.raldator.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static com.raldator.common.http.Exchange.header;
import static com.raldator.common.http.Exchange.prepare;
import static com.raldator.common.http.Exchange.reply;
import static com.raldator.common.http.Exchange.url;

import com.raldator.common.root.Logger;
import com.raldator.common.root.NameValue;
import com.raldator.common.root.TLRequestCompletion;

import org.junit.Test;

/** Requests as the client builds them, and server replies parsed into their objects. */
public class ProtocolTest {

    /**
     * Every method ignores its input, so requests log nothing during the tests.
     */
    static final Logger LOG = new Logger() {
        public void error(String s, Throwable t) { }
        public void debug(String s) { }
        public void info(String s) { }
        public void warn(String s) { }
    };

    /**
     * The version "3" and the sandbox pair's first value turn up in the URL as v=3 and
     * client_id=sandbox-id, as the first test asserts.
     */
    static final ProtocolContext CONTEXT = new ProtocolContext(LOG, "agent", "3",
            new NameValue("prod-id", "prod-secret"), new NameValue("sandbox-id", "sandbox-secret"));

    @Test
    public void sceneRequestUrlCarriesVersionClientAndToken() {
        TLApiRequestGetScene request = new TLApiRequestGetScene(CONTEXT, TLApiTarget.SANDBOX);
        request.setSceneId("s1");
        request.setScopes(TLScope.values());
        request.setAccessToken("tok");
        prepare(request);

        // The three scopes are joined with commas, which are encoded as %2C, and v and client_id
        // follow the scope in that order.
        assertEquals("http://sandbox-api.service.example:8080/app/api/scene/s1"
                + "?scope=tags%2Cpermissions%2Corganization&v=3&client_id=sandbox-id", url(request));
        // The access token travels only in the Authorization header; the asserted query carries no
        // token.
        assertEquals("Bearer tok", header(request, "Authorization"));
    }

    @Test
    public void requestWithoutTokenIsRefused() {
        TLApiRequestGetScene request = new TLApiRequestGetScene(CONTEXT, TLApiTarget.PRODUCT);
        request.setSceneId("s1");
        // With no access token set, prepare must throw IllegalAccessError; fail() runs only if
        // prepare returns, and its AssertionError is not caught by this catch.
        try {
            prepare(request);
            fail();
        } catch (IllegalAccessError expected) {
        }
    }

    @Test
    public void sceneReplyIsParsedWithItsTags() throws Exception {
        TLApiRequestGetScene request = new TLApiRequestGetScene(CONTEXT, TLApiTarget.SANDBOX);
        String scene = "{\"results\":{\"id\":\"s1\",\"title\":\"Lake\",\"url\":\"http:\\/\\/cdn\\/s1.jpg\","
                + "\"visibility\":\"PUBLIC\",\"created\":\"2016-03-01T10:00:00Z\",\"width\":640,\"height\":480,"
                + "\"touches\":3,\"owner\":{\"id\":\"u1\",\"name\":\"Ann\"},"
                + "\"tags\":[{\"id\":\"t1\",\"description\":\"Boat\",\"box\":{\"x1\":0.1,\"y1\":0.2,\"x2\":0.3,\"y2\":0.4}}]}}";

        assertEquals(TLRequestCompletion.SUCCESS, reply(request, 200, scene));
        TLApiObjectGenericResponse response = (TLApiObjectGenericResponse) request.getResponse();
        assertEquals(TLApiCodeGetObject.SUCCEEDED, response.mCode);
        TLScene parsed = (TLScene) response.mObj;
        assertEquals("s1", parsed.mBrief.mUuid);
        assertEquals("Lake", parsed.mBrief.mTitle);
        assertEquals("http://cdn/s1.jpg", parsed.mUrl);
        assertEquals(640, parsed.mWidth);
        assertEquals(1, parsed.mTags.size());
        // Tag elements need a cast to TLTag, and the tag's description lands in mBrief.mTitle.
        assertEquals("Boat", ((TLTag) parsed.mTags.get(0)).mBrief.mTitle);
    }

    @Test
    public void sceneErrorsMapToCodesOrFail() throws Exception {
        TLApiRequestGetScene missing = new TLApiRequestGetScene(CONTEXT, TLApiTarget.SANDBOX);
        // A 404 with code not_found is an expected outcome: the request still completes with
        // SUCCESS and reports NOT_FOUND in its response.
        assertEquals(TLRequestCompletion.SUCCESS, reply(missing, 404, "{\"error\":{\"code\":\"not_found\"}}"));
        assertEquals(TLApiCodeGetObject.NOT_FOUND, ((TLApiObjectGenericResponse) missing.getResponse()).mCode);

        TLApiRequestGetScene failed = new TLApiRequestGetScene(CONTEXT, TLApiTarget.SANDBOX);
        // A 500 instead completes with ERROR_API, and the error's description is kept in
        // getErrorDetails.
        assertEquals(TLRequestCompletion.ERROR_API, reply(failed, 500,
                "{\"error\":{\"code\":\"internal\",\"description\":\"boom\"}}"));
        assertEquals("boom", failed.getErrorDetails().description);
    }

    @Test
    public void channelListKeepsEachChannelById() throws Exception {
        TLApiRequestGetUserChannels request = new TLApiRequestGetUserChannels(CONTEXT, TLApiTarget.SANDBOX);
        assertEquals(TLRequestCompletion.SUCCESS, reply(request, 200,
                "{\"results\":[{\"id\":\"c1\",\"title\":\"Trips\",\"size\":2},{\"id\":\"c2\",\"title\":\"Home\",\"size\":0}]}"));
        TLApiRequestGetUserChannels.Response channels = (TLApiRequestGetUserChannels.Response) request.getResponse();
        assertEquals(2, channels.mList.size());
        // mList is keyed by each channel's id, so entries are looked up by "c1" and "c2" rather
        // than by position.
        assertEquals("Trips", ((TLChannel) channels.mList.get("c1")).mBrief.mTitle);
        assertTrue(channels.mList.containsKey("c2"));
    }
}
