/*
 * Tracks which scene and which tag bubble are on screen and turns each change into a backend log
 * event, which is queued through the application's settings store. When the host is activated, the
 * public callbacks apply changes at once through setSceneCurrent and setTagCurrent. Otherwise they
 * park the changes in pending fields for flushPending to apply later. A scene change first closes
 * the open tag, then sends a SCENE_HOVER duration for the old scene and a SCENE_VIEW the first
 * time a scene id is seen. Tag changes send TAG_HOVER_END and a throttled TAG_HOVER. The viewed
 * scenes and the current scene and tag survive recreation through saveState and the constructor's
 * Bundle.
 */
package com.raldator.android.fragments;

import static com.raldator.common.root.CommonUtils.equalsNullSafe;
import static com.raldator.common.root.CommonUtils.isEmpty;
import static com.raldator.common.root.CommonUtils.nullIfEmpty;

import android.os.Bundle;
import android.os.SystemClock;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.BackendLogEvent;
import com.raldator.android.data.LocalTag;

import java.util.ArrayList;
import java.util.HashSet;

/**
 *
 * Helper class for content behaviour monitoring and backend logging.
 *
 * The logging client uses {@link #onSceneShown(String)} or {@link #clearScene()} to report
 * the current scene id (or to clear the scene).
 *
 * The logging client uses {@link #onTagBubbleShown(String, com.raldator.android.data.LocalTag)}
 * and {@link #onTagBubbleHidden(String, com.raldator.android.data.LocalTag)} to indicate tag
 * hover events with the specified scene and tag id.
 *
 * The tag is identified by {@link LocalTag#remoteUuid}.
 *
 * While the host is activated the current content is switched immediately. While it is not activated
 * the shown scene and tag are just stored and are applied later by {@link #flushPending()}.
 */
public class HelperBackendLog {
    /**
     * Prefixing the keys with the class name keeps these entries apart from other keys in the
     * host's saved-state Bundle.
     */
    private static final String KEY_PREFIX = HelperBackendLog.class.getName() + "#";

    private static final String KEY_SCENES_VIEWED = KEY_PREFIX + "scenes_viewed";
    private static final String KEY_SCENE_CUR = KEY_PREFIX + "scene_cur";
    private static final String KEY_TAG_CUR = KEY_PREFIX + "tag_cur";

    private final HelperHost mHost;

    /**
     * Copied into the content field of every event by sendEvent; it is null until
     * setUserIdentifier is called.
     */
    private String mUserIdentifier;

    /**
     * Scene and tag reported while the host was not activated. setSceneCurrent overwrites
     * mPendingScene with the scene it applies, and setTagCurrent clears mPendingTag.
     */
    private String mPendingScene;
    private String mPendingTag;

    private String mCurrentScene;
    /**
     * Elapsed-realtime start of the current scene, or 0 when there is no scene. A scene restored
     * from a Bundle keeps 0, so its first change sends no SCENE_HOVER.
     */
    private long mSceneStartMs;

    private String mCurrentTag;
    /**
     * mTagStartMs marks when the open tag started and is used for the TAG_HOVER_END duration.
     * mTagHoverStartMs marks the last TAG_HOVER sent and is used to space those events at least 5
     * seconds apart.
     */
    private long mTagStartMs;
    private long mTagHoverStartMs;

    /**
     * Set by a scene click, an accepted tag link click or any tag change, and reset on every scene
     * change. It is sent as dwelled on the scene's SCENE_HOVER.
     */
    private boolean mClicked;

    /**
     * Ids already reported with SCENE_VIEW, so each id is reported at most once, including ids
     * restored from saved state. The set is created on first use.
     */
    private HashSet mScenesViewed;
    /**
     * Elapsed time of the last accepted TAG_CLICK, or 0 before any; used for the 5-second click
     * throttle.
     */
    private long mLastTagClickMs;

    /**
     * Defines an interface for caller object that need to support backend logging.
     */
    public interface HelperHost {
        /**
         * Indicates that on-screen content is currently active.
         * When caller object is not active logging content is stored, but no events are initiated.
         */
        public boolean isActivated();

        /**
         * Provides access to application for backend events communication.
         */
        public TLAApplication getApplication();

    }

    /**
     * With a null Bundle everything starts empty. Otherwise the viewed set and the current scene
     * and tag are restored, while the start times stay 0.
     */
    public HelperBackendLog(HelperHost mHost, Bundle reqSavedState) {
        this.mHost = mHost;

        if (reqSavedState != null) {
            ArrayList list = reqSavedState.getStringArrayList(KEY_SCENES_VIEWED);
            // An absent or empty list leaves mScenesViewed null; setSceneCurrent creates the set
            // when it needs it.
            if (!isEmpty(list)) {
                mScenesViewed = new HashSet<String>(list);
            }

            mCurrentScene = reqSavedState.getString(KEY_SCENE_CUR);
            mCurrentTag = reqSavedState.getString(KEY_TAG_CUR);
        }
    }

    public void setUserIdentifier(String value) {
        mUserIdentifier = value;
    }

    /**
     * Both steps pass time 0, so each one stamps the current clock. mPendingScene stays set
     * afterwards because setSceneCurrent stores the applied scene in it.
     */
    public void flushPending() {
        if (mPendingScene != null) {
            setSceneCurrent(mPendingScene, 0L);
        }

        if (mPendingTag != null) {
            setTagCurrent(mPendingTag, 0L);
        }
    }

    public void clearScene() {
        setSceneCurrent(null, 0L);
    }

    /**
     * Only the viewed set and the current scene and tag are written. An empty viewed set writes no
     * list, and the constructor treats that the same as a missing list.
     */
    public void saveState(Bundle outState) {
        if (!isEmpty(mScenesViewed)) {
            ArrayList list = new ArrayList();
            list.addAll(mScenesViewed);
            outState.putStringArrayList(KEY_SCENES_VIEWED, list);
        }

        outState.putString(KEY_SCENE_CUR, mCurrentScene);
        outState.putString(KEY_TAG_CUR, mCurrentTag);
    }

    public void onSceneShown(String sceneId) {
        // An empty id becomes null, so showing an empty scene acts like clearScene.
        sceneId = nullIfEmpty(sceneId);

        TLALogger.debug("HelperBackendLog::onSceneShown: scene[" + sceneId + "]");

        if (!mHost.isActivated()) {

            // While inactive, switching to a different pending scene drops the pending tag, since
            // tags are only kept for the pending scene.
            if (!equalsNullSafe(sceneId, mPendingScene)) {
                mPendingTag = null;
            }

            mPendingScene = sceneId;

        } else {
            setSceneCurrent(sceneId, 0L);
        }
    }

    /**
     * Only marks the current scene as clicked; the flag becomes dwelled on that scene's next
     * SCENE_HOVER. Clicks while inactive, with no id, or for a scene other than the current one
     * are logged and dropped.
     */
    public void onSceneClicked(String sceneId) {

        if (!mHost.isActivated()) {
            TLALogger.debug("HelperBackendLog::onSceneClicked: not activated");

        } else {
            sceneId = nullIfEmpty(sceneId);

            TLALogger.debug("HelperBackendLog::onSceneClicked: scene[" + sceneId + "]");

            if (sceneId == null) {
                TLALogger.debug("HelperBackendLog::onSceneClicked: no scene");

            } else if (!equalsNullSafe(mCurrentScene, sceneId)) {

                TLALogger.debug("HelperBackendLog::onSceneClicked: scene[" + sceneId + "] is not shown[" + mCurrentScene + "]");

            } else {
                mClicked = true;
            }
        }
    }

    /**
     * A callback for a shown tag bubble.
     *
     * @param sceneId
     * @param tag
     */
    public void onTagBubbleShown(String sceneId, LocalTag tag) {
        String tagId = tagId(tag);

        TLALogger.debug("HelperBackendLog::onTagBubbleShown: tag[" + tagId + "] scene[" + sceneId + "]");

        // The checks run in order: no scene, then inactive, then wrong scene. While inactive, a
        // tag is kept only if its scene matches the pending scene; for example, with pending scene
        // "s1", a tag for "s2" is dropped.
        if (isEmpty(sceneId)) {
            TLALogger.debug("HelperBackendLog::onTagBubbleShown: no scene - tag[" + tagId + "] scene[" + sceneId + "]");

        } else if (!mHost.isActivated()) {

            if (!equalsNullSafe(mPendingScene, sceneId)) {
                TLALogger.debug("HelperBackendLog::onTagBubbleShown: delay - not current scene[" + mPendingScene + "] - tag[" + tagId + "] scene[" + sceneId + "]");

            } else {
                mPendingTag = tagId;
            }

        } else if (!equalsNullSafe(mCurrentScene, sceneId)) {
            TLALogger.debug("HelperBackendLog::onTagBubbleShown: not current scene[" + mCurrentScene + "] - tag[" + tagId + "] scene[" + sceneId + "]");

        } else {
            // A null tag id, from a missing tag or an empty remoteUuid, closes the open tag here
            // just as a hide would.
            setTagCurrent(tagId, 0L);
        }
    }

    /**
     * A callback for a hidden tag bubble.
     *
     * @param sceneId
     * @param tag
     */
    public void onTagBubbleHidden(String sceneId, LocalTag tag) {
        String tagId = tagId(tag);

        TLALogger.debug("HelperBackendLog::onTagBubbleHided: tag[" + tagId + "] scene[" + sceneId + "]");

        if (!mHost.isActivated()) {
            // hiding is ignored while not activated
        } else if (isEmpty(sceneId)) {
            TLALogger.debug("HelperBackendLog::onTagBubbleHided: no scene - tag[" + tagId + "] scene[" + sceneId + "]");

        } else if (!equalsNullSafe(mCurrentScene, sceneId)) {
            TLALogger.debug("HelperBackendLog::onTagBubbleHided: not current scene[" + mCurrentScene + "] - tag[" + tagId + "] scene[" + sceneId + "]");

        } else {

            if (mCurrentTag != null) {
                // A null id closes whatever tag is open. A specific id closes the tag only when it
                // is the open one, so a late hide of an older bubble leaves a newer bubble open.
                if (tagId == null || equalsNullSafe(mCurrentTag, tagId)) {
                    setTagCurrent(null, 0L);

                } else {
                    TLALogger.debug("HelperBackendLog::onTagBubbleHided: tag[" + tagId + "] is not current[" + mCurrentTag + "]");
                }
            }
        }
    }

    public void onTagLinkClicked(String sceneId, LocalTag tag) {
        if (!mHost.isActivated()) {
            TLALogger.debug("HelperBackendLog::onTagLinkClicked: not activated");

        } else {
            String tagId = tagId(tag);

            TLALogger.debug("HelperBackendLog::onTagLinkClicked: tag[" + tagId + "] scene[" + sceneId + "]");

            if (isEmpty(sceneId)) {
                TLALogger.debug("HelperBackendLog::onTagLinkClicked: no scene - tag[" + tagId + "] scene[" + sceneId + "]");

            } else if (!equalsNullSafe(mCurrentScene, sceneId)) {
                TLALogger.debug("HelperBackendLog::onTagLinkClicked: not current scene[" + mCurrentScene + "] - tag[" + tagId + "] scene[" + sceneId + "]");

            } else if (tagId == null) {
                TLALogger.debug("HelperBackendLog::onTagLinkClicked: no tag");

            } else if (!equalsNullSafe(mCurrentTag, tagId)) {
                TLALogger.debug("HelperBackendLog::onTagLinkClicked: tag[" + tagId + "] is not opened[" + mCurrentTag + "]");

            } else {
                // A click within 5000 ms of the last accepted one is dropped. For example, after a
                // click accepted at 10000, a click at 13000 gives sincePrev 3000 and is ignored,
                // while one at 15000 is sent. The mLastTagClickMs > 0 test lets the very first
                // click through.
                long now = nowMs();
                long sincePrev = now - mLastTagClickMs;

                if (mLastTagClickMs > 0 && sincePrev < 5000L) {
                    TLALogger.debug("HelperBackendLog::onTagLinkClicked: too fast[" + sincePrev + "] min=5000");
                } else {
                    BackendLogEvent evt = new BackendLogEvent();
                    evt.type = BackendLogEvent.Type.TAG_CLICK;
                    evt.sceneId = mCurrentScene;
                    evt.targetId = mCurrentTag;

                    sendEvent(evt);

                    // Only accepted clicks restart the window, so rapid taps do not push it
                    // further out.
                    mLastTagClickMs = now;
                    mClicked = true;
                }
            }
        }
    }

    private static long nowMs() {
        // elapsedRealtime counts from boot, including deep sleep, and does not jump when the wall
        // clock changes, so the durations measured here are not thrown off by clock adjustments.
        return SystemClock.elapsedRealtime();
    }

    private static String tagId(LocalTag tag) {
        // Maps a null tag or an empty remoteUuid to null, which the callers treat as "no tag".
        return tag != null ? nullIfEmpty(tag.remoteUuid) : null;
    }

    private void sendEvent(BackendLogEvent evt) {
        // Every event gets the current user identifier just before it is queued. Events are queued
        // in the order the state changes produce them.
        evt.content = mUserIdentifier;

        TLALogger.debug("HelperBackendLog::sendEvent: evt: " + evt);

        mHost.getApplication().getDataProvider().getSettingsStore().addEvent(evt);
    }

    private void setTagCurrent(String tagId, long time) {
        TLALogger.debug("HelperBackendLog::setTagCurrent: new[" + tagId + "] was[" + mCurrentTag + "]");

        // Cleared first, even when nothing changes, so flushPending cannot reapply a tag once any
        // tag has been applied.
        mPendingTag = null;

        tagId = nullIfEmpty(tagId);

        if (equalsNullSafe(mCurrentTag, tagId)) {
            TLALogger.debug("HelperBackendLog::setTagCurrent: no change - new[" + tagId + "] was[" + mCurrentTag + "]");
        } else {

            // A time of 0 or less means now. setSceneCurrent passes its own time so that closing
            // the tag and ending the scene share one timestamp.
            if (time <= 0L) {
                time = nowMs();
            }

            if (mCurrentTag != null) {
                BackendLogEvent evt = new BackendLogEvent();
                evt.type = BackendLogEvent.Type.TAG_HOVER_END;

                // Intervals under 250 ms are sent as 0 rather than dropped, so every open tag
                // still gets an end event. For example, a tag opened at 1000 and closed at 1200
                // sends durationMs 0, and one closed at 1300 sends 300.
                evt.durationMs = Math.max(0L, time - mTagStartMs);

                // ignore too small intervals  < 0.25 sec
                if (evt.durationMs < 250L) {
                    evt.durationMs = 0L;
                }

                evt.sceneId = mCurrentScene;
                evt.targetId = mCurrentTag;

                sendEvent(evt);
            }

            mCurrentTag = tagId;
            mTagStartMs = mCurrentTag != null ? time : 0L;

            // TAG_HOVER is sent for the first tag ever, or when more than 5000 ms have passed
            // since the last one. For example, with the last one at 2000, a new tag at 6000 sends
            // nothing and one at 7100 sends an event. Closing a tag does not reset
            // mTagHoverStartMs.
            if (mCurrentTag != null && (mTagHoverStartMs <= 0L || time - mTagHoverStartMs > 5000L)) {
                BackendLogEvent evt = new BackendLogEvent();
                evt.type = BackendLogEvent.Type.TAG_HOVER;
                evt.dwelled = true;
                evt.sceneId = mCurrentScene;
                evt.targetId = mCurrentTag;
                sendEvent(evt);

                mTagHoverStartMs = time;
            }

            // Any tag change, including a close, marks the current scene as clicked.
            mClicked = true;
        }
    }

    private void setSceneCurrent(String sceneId, long time) {
        TLALogger.debug("HelperBackendLog::setSceneCurrent: new[" + sceneId + "] was[" + mCurrentScene + "]");

        sceneId = nullIfEmpty(sceneId);

        // Storing the applied scene here means later inactive onTagBubbleShown calls are matched
        // against the scene that is actually shown.
        mPendingScene = sceneId;

        if (equalsNullSafe(mCurrentScene, sceneId)) {
            TLALogger.debug("HelperBackendLog::setSceneCurrent: no change - new[" + sceneId + "] was[" + mCurrentScene + "]");
        } else {
            if (time <= 0L) {
                time = nowMs();
            }

            if (mCurrentScene != null) {
                // The open tag is closed with the same time before the scene fields change, so its
                // TAG_HOVER_END still carries the old scene id.
                setTagCurrent(null, time);

                // SCENE_HOVER is sent only when the old scene has a start time and lasted at least
                // 250 ms. For example, a scene started at 1000 and ended at 1200 sends nothing,
                // while one ended at 1400 sends durationMs 400 with dwelled taken from mClicked.
                if (mSceneStartMs > 0L && time - mSceneStartMs >= 250L) {

                    BackendLogEvent evt = new BackendLogEvent();
                    evt.type = BackendLogEvent.Type.SCENE_HOVER;
                    evt.durationMs = Math.max(0L, time - mSceneStartMs);
                    evt.dwelled = mClicked;
                    evt.sceneId = mCurrentScene;

                    sendEvent(evt);
                }
            }

            mCurrentScene = sceneId;
            // A null scene gets start time 0, so the next scene change skips SCENE_HOVER.
            mSceneStartMs = mCurrentScene == null ? 0L : time;
            mClicked = false;

            if (mCurrentScene != null) {

                if (mScenesViewed == null) {
                    mScenesViewed = new HashSet();
                }

                // add returns false for an id already seen, so returning to a scene sends no
                // second SCENE_VIEW.
                if (mScenesViewed.add(mCurrentScene)) {
                    BackendLogEvent evt = new BackendLogEvent();
                    evt.type = BackendLogEvent.Type.SCENE_VIEW;
                    evt.sceneId = mCurrentScene;

                    sendEvent(evt);
                }
            }
        }
    }

}
