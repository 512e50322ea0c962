/*
 * Signs a user in through the app against a stub backend and follows requests to their answers.
 * These cover stored accounts, refresh and refusal of an expired access token, drafts saved and
 * read back, sync uploads, including one held for Wi-Fi, and access-log events sent to the
 * backend. Requests report through a Result, which the tests wait on until an answer has arrived.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.PrefsAccountStorage;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.DraftManager;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.data.ObjectRepository;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.android.data.impl.DraftManagerImpl;
import com.raldator.android.fragments.HelperBackendLog;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLTag;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The core as TLAApplication joins it, against the stub backend: sign-in, drafts, sync, access log. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest extends AppTestBase {

    /**
     * The same account for every test; only the password changes, so a wrong one can be tried.
     */
    MainActivity signIn(String password) {
        return signIn("alice@example.com", password);
    }

    void signedIn() throws InterruptedException {
        signedIn("alice@example.com", "alice-pass1");
    }

    /** Answers of a Sender: the last completion and response. */
    static class Result implements Sender {
        TLRequestCompletion code;
        Response response;

        @Override
        public void send(TLRequestCompletion code, Response response) {
            this.code = code;
            this.response = response;
        }

        Result await(String what) throws InterruptedException {
            // Waits until an answer has arrived, then returns itself so that calls can be chained.
            AppTestBase.await(what, () -> code != null);
            return this;
        }
    }

    /** Asks the data provider for a user's profile and waits for the answer. */
    Result profile(TLObjectBrief user) throws InterruptedException {
        Result result = new Result();
        app.getDataProvider().getUserProfile(user, true, result);
        return result.await("profile");
    }

    @Test
    public void signInStoresTheAccountAndAnExpiredTokenIsRefreshed() throws Exception {
        signedIn();
        TLAConnector connector = app.getConnector();

        // A second connector over the same "account" storage shows what sign-in wrote to storage,
        // not what the running connector holds in memory.
        TLAAccount stored = new TLAConnector(null, connector.api, new PrefsAccountStorage(app, "account")).getAccountCopy();
        assertEquals("u-alice", stored.brief.mUuid);
        assertEquals(TLApiTarget.SANDBOX, stored.brief.mTarget);
        String token = connector.getAccountCopy().accessToken;
        assertEquals(token, stored.accessToken);

        // The call that meets the expired token fails and marks it invalid; the next one refreshes it.
        servers.backend.expireAccessTokens();
        TLObjectBrief me = connector.getBriefIfActive(false);
        assertEquals(TLRequestCompletion.ERROR_API, profile(me).code);
        Result result = profile(me);
        // Compared with the token taken before expiry: after the second call the connector holds a
        // new one.
        assertNotEquals(token, connector.getAccountCopy().accessToken);
        assertEquals(TLRequestCompletion.SUCCESS, result.code);
        assertEquals("Alice Example", ((TLUser) result.response.payload).mBrief.mTitle);
    }

    /** A picture picked from the gallery made into a draft scene with one tag, as the editor does. */
    LocalScene newDraft(int width, int height) throws Exception {
        // The picture's size becomes the draft's content size, as the width check in the database
        // test shows.
        File file = picture(width, height);

        LocalScene scene = new LocalScene();
        scene.title = "Harbour wall";
        scene.visibility = TLObjectVisibility.PUBLIC;
        LocalTag tag = new LocalTag();
        tag.title = "Crane";
        // The last of the four values is the one read back as bounds.bottom after the database
        // round trip.
        tag.bounds.set(0.1f, 0.2f, 0.3f, 0.4f);
        scene.tags.add(tag);
        Result created = new Result();
        // The call returns non-null when it takes the request; the result arrives later through
        // created.
        assertNotNull(app.getDataProvider().getDrafts().createContentFromSource(scene, Uri.fromFile(file).toString(), ContentSourceType.GALLERY, created));
        assertEquals(TLRequestCompletion.SUCCESS, created.await("draft created").code);
        return ((DraftManager.DataCreateScene) created.response.payload).scene;
    }

    @Test
    public void draftIsSavedAndReadBackFromTheDatabase() throws Exception {
        signedIn();
        LocalScene draft = newDraft(40, 30);
        // The content width is taken from the 40 by 30 picture.
        assertEquals(40, draft.mainContent.width);

        draft.title = "Harbour wall at noon";
        Result saved = new Result();
        assertNotNull(app.getDataProvider().getDrafts().saveScene(draft, saved));
        assertEquals(TLRequestCompletion.SUCCESS, saved.await("draft saved").code);
        // An upload step records its content's remote address with the scene's changing info.
        draft.mainContent.remoteUri = "http://sandbox-cdn.service.example/app/api/content/c-1";
        new DbLocalDataImpl(app).saveSceneChangingInfo(draft);

        Result read = new Result();
        // A new DraftManagerImpl over the same data provider reads the draft, so the answer does
        // not come from the manager that saved it.
        new DraftManagerImpl(app.getDataProvider()).loadScene(draft.uuid, read);
        assertEquals(TLRequestCompletion.SUCCESS, read.await("draft read").code);
        LocalScene back = (LocalScene) read.response.payload;
        assertEquals(draft.uuid, back.uuid);
        assertEquals(LocalObject.State.LOCAL, back.state);
        assertEquals("Harbour wall at noon", back.title);
        assertEquals("Crane", back.tags.get(0).title);
        // Compared within a small tolerance because the bound is a float.
        assertEquals(0.4f, back.tags.get(0).bounds.bottom, 1e-6);
        assertEquals(30, back.mainContent.height);
        assertEquals("http://sandbox-cdn.service.example/app/api/content/c-1", back.mainContent.remoteUri);
    }

    @Test
    public void syncManagerUploadsAQueuedSceneThatTheBackendThenHolds() throws Exception {
        signedIn();
        LocalScene draft = newDraft(600, 400); // about 700 KB: too big to send at once, so sent in chunks

        Result published = new Result();
        assertNotNull(app.getDataProvider().getDrafts().publishScene(draft, published));
        LocalScene queued = (LocalScene) published.await("draft published").response.payload;
        // Publishing only marks the scene UPLOADING; nothing is sent until the sync side is told.
        assertEquals(LocalObject.State.UPLOADING, queued.state);
        ObjectRepository sync = app.getDataProvider().getSettingsStore();
        sync.notifySceneScheduledToUpload(queued);
        String[] remote = new String[1];
        // A one-element array lets the lambda hand the remote id out of the wait.
        await("scene uploaded", () -> (remote[0] = sync.getRemoteSceneUuid(draft.uuid, TLApiTarget.SANDBOX)) != null);

        // The remote scene is compared on title, size and tag, all of which were set by newDraft.
        TLScene scene = remoteScene(remote[0]);
        assertEquals("Harbour wall", scene.mBrief.mTitle);
        assertEquals(600, scene.mWidth);
        assertEquals(400, scene.mHeight);
        assertEquals("Crane", ((TLTag) scene.mTags.get(0)).mBrief.mTitle);
    }

    @Test
    public void aWifiOnlyUploadWaitsOnMobileAndGoesWhenWifiComes() throws Exception {
        signedIn();
        // Set before publishing, so the queued upload waits for Wi-Fi.
        app.getPrefs().setUploadOnWifi(true);
        LocalScene draft = newDraft(40, 30);
        Result published = new Result();
        assertNotNull(app.getDataProvider().getDrafts().publishScene(draft, published));
        ObjectRepository sync = app.getDataProvider().getSettingsStore();
        sync.notifySceneScheduledToUpload((LocalScene) published.await("draft published").response.payload);
        // Fifty steps of 20 ms, in real time and in main-looper time, give the upload about a
        // second in which it must not happen.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // on mobile: an upload would be done by now
        assertNull(sync.getRemoteSceneUuid(draft.uuid, TLApiTarget.SANDBOX));

        // The shadow network now reports a connected Wi-Fi link. The broadcast after it tells the
        // app about the change, as the system would.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("scene uploaded", () -> sync.getRemoteSceneUuid(draft.uuid, TLApiTarget.SANDBOX) != null);
    }

    @Test
    public void queuedAccessLogEventsAreSent() throws Exception {
        signedIn();
        // A host that is always activated and returns this app, so the helper sends its events.
        HelperBackendLog log = new HelperBackendLog(new HelperBackendLog.HelperHost() {
            @Override
            public boolean isActivated() {
                return true;
            }

            @Override
            public TLAApplication getApplication() {
                return app;
            }
        }, null);
        log.onSceneShown("s-harbour");
        log.onSceneShown("s-volcano");

        // Both events reach the backend, in the order in which the scenes were shown.
        await("events sent", () -> servers.backend.accessLog().size() == 2);
        List<Map<String, Object>> sent = servers.backend.accessLog();
        assertEquals("s-harbour", sent.get(0).get("sceneId"));
        assertEquals("scene.view", sent.get(0).get("event"));
        assertEquals("s-volcano", sent.get(1).get("sceneId"));
    }

    @Test
    public void wrongPasswordLeavesNoAccountStored() throws Exception {
        // The error view filling in shows that sign-in has finished and failed.
        MainActivity main = signIn("not-her-password");
        TextView error = (TextView) main.findViewById(R.id.error);
        await("error shown", () -> error.getText().length() > 0);
        assertFalse(app.getConnector().isLoggedIn(false));
        // Nothing is written to the "account" storage, so the next start finds no account either.
        assertNull(new PrefsAccountStorage(app, "account").load());
    }

    @Test
    public void refusedTokenRefreshSignsTheUserOut() throws Exception {
        // Set before sign-in, so the token refresh that follows the expiry is refused.
        servers.backend.refreshTokenSeconds = 0;
        signedIn();
        TLObjectBrief me = app.getConnector().getBriefIfActive(false);
        servers.backend.expireAccessTokens();
        assertEquals(TLRequestCompletion.ERROR_API, profile(me).code);
        // The second call, which would refresh the token, fails too, and the connector signs the
        // user out.
        assertEquals(TLRequestCompletion.ERROR_API, profile(me).code);
        assertEquals(TLAAccountState.LOGGED_OUT, app.getConnector().getState());
    }
}
