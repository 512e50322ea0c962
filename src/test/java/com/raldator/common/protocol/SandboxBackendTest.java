package com.raldator.common.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.raldator.common.protocol.ProtocolTest.CONTEXT;
import static com.raldator.common.protocol.ProtocolTest.LOG;
import static com.raldator.common.root.TLRequestCompletion.ERROR_API;
import static com.raldator.common.root.TLRequestCompletion.SUCCESS;

import com.raldator.common.http.TLHttpCallCounter;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.http.TLHttpRequestGetImage;
import com.raldator.common.protocol.TLApiRequestUploadContentTransferStatus.Result;
import com.raldator.common.protocol.TLApiRequestUploadContentTransferStatus.Status;
import com.raldator.stubs.StubServers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The app's backend calls, sent by TLHttpClient to the SANDBOX target served by the stand-in. */
public class SandboxBackendTest {

    static final TLApiTarget SANDBOX = TLApiTarget.SANDBOX;
    static StubServers servers;
    final TLHttpClient http = new TLHttpClient(LOG, new TLHttpCallCounter(1));

    @BeforeClass
    public static void start() throws Exception {
        servers = new StubServers(StubServers.loadSeed(null));
        servers.start(System.getProperty("stubs.keystore"), System.getProperty("stubs.storepass"));
    }

    @AfterClass
    public static void stop() {
        servers.stop();
    }

    TokenRequest.TokenResponse signIn(String password) {
        PasswordTokenRequest request = new PasswordTokenRequest(CONTEXT, SANDBOX);
        request.setCredentials("alice@example.com", password);
        assertEquals(SUCCESS, http.execute(request));
        return (TokenRequest.TokenResponse) request.getResponse();
    }

    UserProfileRequest profile(String accessToken) {
        UserProfileRequest request = new UserProfileRequest(CONTEXT, SANDBOX);
        request.setUserId("me");
        request.setScopes(UserProfileRequest.defaultScopes);
        request.setAccessToken(accessToken);
        http.execute(request);
        return request;
    }

    @Test
    public void signInWithPasswordThenFetchProfile() {
        TokenRequest.TokenResponse token = signIn("alice-pass1");
        assertTrue(token.expiresAt > System.currentTimeMillis());

        UserProfileRequest request = profile(token.accessToken);
        assertEquals(SUCCESS, request.getCompletion());
        TLUser user = (TLUser) request.getResponse();
        assertEquals("u-alice", user.mBrief.mUuid);
        assertEquals("Alice Example", user.mBrief.mTitle);
        assertTrue(user.mRoles.contains(TLUserRole.PREMIUM));
    }

    @Test
    public void wrongPasswordGivesAccessDenied() {
        PasswordTokenRequest request = new PasswordTokenRequest(CONTEXT, SANDBOX);
        request.setCredentials("alice@example.com", "not-her-password");
        assertEquals(ERROR_API, http.execute(request));
        assertEquals(400, request.getStatusCode());
        assertEquals("access_denied", request.getErrorDetails().code);
    }

    @Test
    public void expiredAccessTokenIsRefreshed() {
        TokenRequest.TokenResponse token = signIn("alice-pass1");
        servers.backend.expireAccessTokens();

        UserProfileRequest failed = profile(token.accessToken);
        assertEquals(ERROR_API, failed.getCompletion());
        assertTrue(failed.getErrorDetails().isValidationError());

        RefreshTokenRequest refresh = new RefreshTokenRequest(CONTEXT, SANDBOX);
        refresh.setRefreshToken(token.refreshToken);
        assertEquals(SUCCESS, http.execute(refresh));
        TokenRequest.TokenResponse renewed = (TokenRequest.TokenResponse) refresh.getResponse();
        assertFalse(token.accessToken.equals(renewed.accessToken));
        assertEquals(token.refreshToken, renewed.refreshToken);
        assertEquals(SUCCESS, profile(renewed.accessToken).getCompletion());
    }

    ApiRequestUploadChunk.UploadChunkResponse putChunk(String token, String uploadId, byte[] data, int from, int to) {
        ApiRequestUploadChunk chunk = new ApiRequestUploadChunk(CONTEXT, SANDBOX);
        chunk.setAccessToken(token);
        chunk.setContentId(uploadId);
        chunk.setChunk(Arrays.copyOfRange(data, from, to), to - from, from, data.length);
        assertEquals(SUCCESS, http.execute(chunk));
        return (ApiRequestUploadChunk.UploadChunkResponse) chunk.getResponse();
    }

    Result uploadStatus(String token, String uploadId) {
        TLApiRequestUploadContentTransferStatus status = new TLApiRequestUploadContentTransferStatus(CONTEXT, SANDBOX);
        status.setAccessToken(token);
        status.setContentId(uploadId);
        assertEquals(SUCCESS, http.execute(status));
        return (Result) status.getResponse();
    }

    @Test
    public void contentUploadedInChunksBecomesAScene() throws Exception {
        String token = signIn("alice-pass1").accessToken;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] data = png.toByteArray();

        UploadContentStartRequest start = new UploadContentStartRequest(CONTEXT, SANDBOX);
        start.setAccessToken(token);
        start.setContentType("image/png");
        assertEquals(SUCCESS, http.execute(start));
        String uploadId = ((UploadContentStartRequest.UploadContentStartResponse) start.getResponse()).id;

        assertTrue(putChunk(token, uploadId, data, 0, data.length / 2).accepted);
        Result status = uploadStatus(token, uploadId);
        assertEquals(Status.UPLOADING, status.status);
        int resume = (int) status.totalBytes + 1;
        assertEquals(data.length / 2, resume);
        String contentUrl = putChunk(token, uploadId, data, resume, data.length).uri;
        assertEquals(contentUrl, uploadStatus(token, uploadId).uri);

        TLScene scene = new TLScene();
        scene.mUrl = contentUrl;
        scene.mBrief.mTitle = "Uploaded";
        scene.mVisibility = TLObjectVisibility.PUBLIC;
        TLTag tag = new TLTag();
        tag.mBrief.mTitle = "Corner";
        tag.mRight = 0.25f;
        tag.mBottom = 0.5f;
        scene.mTags = new ArrayList<>(Arrays.asList(tag));
        CreateSceneRequest create = new CreateSceneRequest(CONTEXT, SANDBOX);
        create.setAccessToken(token);
        create.setScene(scene);
        assertEquals(SUCCESS, http.execute(create));
        String sceneId = ((TLScene) create.getResponse()).mBrief.mUuid;

        TLApiRequestGetScene get = new TLApiRequestGetScene(CONTEXT, SANDBOX);
        get.setAccessToken(token);
        get.setSceneId(sceneId);
        get.setScopes(TLScope.TAGS);
        assertEquals(SUCCESS, http.execute(get));
        TLScene read = (TLScene) ((TLApiObjectGenericResponse) get.getResponse()).mObj;
        assertEquals(sceneId, read.mBrief.mUuid);
        assertEquals("Uploaded", read.mBrief.mTitle);
        assertEquals(contentUrl, read.mUrl);
        assertEquals(40, read.mWidth);
        assertEquals(30, read.mHeight);
        TLTag readTag = (TLTag) read.mTags.get(0);
        assertEquals("Corner", readTag.mBrief.mTitle);
        assertEquals(0.5f, readTag.mBottom, 1e-6);

        TLHttpRequestGetImage image = new TLHttpRequestGetImage(LOG);
        image.setUrl(read.mUrl);
        assertEquals(SUCCESS, http.execute(image));
        assertArrayEquals(data, Arrays.copyOf(image.getImage().data.data, image.getImage().data.length));
    }

    @Test
    public void statusOfAnUnknownUploadReadsAsFailed() {
        assertEquals(Status.FAILED, uploadStatus(signIn("alice-pass1").accessToken, "up-none").status);
    }
}
