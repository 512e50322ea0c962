/*
 * Drives a scene item header from a single object. setObject resets the touch state and the
 * avatar. When a view is attached, updateUi then fills in the title, the owner's name, the touch
 * count, an optional creation time and the avatar. Avatars come from the AvatarProvider: its
 * LoadResult may carry an immediate response plus a cancel action, and later responses arrive
 * through AvatarDataListener. completion records the last outcome and decides whether a reload is
 * allowed, while avatarRequest holds the pending load's cancel action.
 */
package com.raldator.android.views;

import android.graphics.Bitmap;
import android.view.View;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

public class SceneItemHeaderStandalone extends HelperViewSceneItemHeader {

    public interface AvatarProvider {
        public boolean isEnabled();
        public LoadResult requestAvatar(TLObjectGeneric object, Sender listener);
    }

    private final AvatarProvider provider;
    private final int flags;
    private final SchemeTime schemeTime;

    public SceneItemHeaderStandalone(AvatarProvider provider, int flags, SchemeTime schemeTime) {
        this.provider = provider;
        this.flags = flags;
        this.schemeTime = schemeTime;
    }

    TLObjectGeneric object;
    private boolean touchVisible;
    private boolean touchActive;
    private int touchOffset;

    /**
     * Calls with the same instance are ignored. Cancelling the request and clearing completion
     * before updateUi lets loadAvatar start a fresh request for the new object.
     */
    public void setObject(TLObjectGeneric object) {
        if (this.object != object) {
            this.object = object;
            touchVisible = false;
            touchActive = false;
            touchOffset = 0;
            resetAvatar();
            completion = null;
            setAvatar((Bitmap) null);
            updateUi();
        }
    }

    /**
     * Ignored while no object is set. The touch UI is refreshed only when at least one of the
     * three values actually changed.
     */
    public void setTouches(boolean touchVisible, boolean touchActive, int touchOffset) {
        TLALogger.debug("HelperViewSceneItemHeaderStandalone::setTouches: v=" + touchVisible + " t=" + touchActive + " ofs=" + touchOffset);
        if (object == null) {
            TLALogger.debug("HelperViewSceneItemHeaderStandalone::setTouches: no object");
            return;
        }

        boolean ch = false;

        if (this.touchVisible != touchVisible) {
            this.touchVisible = touchVisible;
            ch = true;
        }

        if (this.touchActive != touchActive) {
            this.touchActive = touchActive;
            ch = true;
        }

        if (this.touchOffset != touchOffset) {
            this.touchOffset = touchOffset;
            ch = true;
        }

        TLALogger.debug("HelperViewSceneItemHeaderStandalone::setTouches: ch=" + ch);
        if (ch) {
            updateTouchesUi();
        }
    }

    /**
     * A network error is the only failure forgotten here, so only it gets retried. Other stored
     * failure codes keep blocking loadAvatar.
     */
    public void updateAvatarView() {
        if (completion == TLRequestCompletion.ERROR_NETWORK) {
            completion = null;
        }
        loadAvatar();
    }

    public void clearAvatar() {
        resetAvatar();
    }

    public void resetAvatar() {
        cancelRequest();
    }

    @Override protected void onAttached(View view) {
        super.onAttached(view);
        updateUi();
    }

    @Override protected void onDetached(View view) {
        resetAvatar();
        super.onDetached(view);
    }

    private void updateUi() {
        if (!hasView()) return;

        setTitle(object != null ? object.getBrief().mTitle : null);
        final TLUser user = object != null ? object.getOwner() : null;
        setUser(user != null ? user.mBrief.mTitle : null);
        updateTouchesUi();

        // flag bit 1: show the creation time
        if ((flags & 1) != 0) {
            setTime(object != null ? object.getTimeCreated() : 0, schemeTime);
        }

        loadAvatar();
        // Visibility is switched only when an avatar can be shown. INVISIBLE keeps the avatar's
        // layout space while there is no object.
        if (canShowAvatar()) {
            findAvatarView().setVisibility(object != null ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateTouchesUi() {
        TLALogger.debug("HelperViewSceneItemHeaderStandalone::updateTouchesUi: v=" + touchVisible + " t=" + touchActive);
        if (!hasView()) {
            TLALogger.debug("HelperViewSceneItemHeaderStandalone::updateTouchesUi: not attached");
            return;
        }

        View v = findTouchCountFrame();
        if (v != null) {
            TLALogger.debug("HelperViewSceneItemHeaderStandalone::updateTouchesUi: set frame vis=" + touchVisible);
            v.setVisibility(touchVisible ? View.VISIBLE : View.INVISIBLE);
        }

        // For example, index 3 with offset 2 shows 5. With no object the count is 0.
        int count = object != null ? touchOffset + object.getIndex() : 0;
        setTouchCount(count);
        setTouched(touchActive);
    }



    //
    // Avatar support
    //

    TLRequestCompletion completion;
    private final Sender avatarListener = new AvatarDataListener(this);
    /**
     * Cancel action of the pending avatar load, or null when nothing is pending.
     */
    Action avatarRequest;

    private void cancelRequest() {
        if (avatarRequest != null) {
            // The field is cleared before the action runs, so no pending request stays recorded
            // during or after cancellation.
            Action call = avatarRequest;
            avatarRequest = null;
            call.run();
        }
    }

    private void loadAvatar() {
        if (avatarRequest != null || !canShowAvatar() || !provider.isEnabled()) return;
        // A request is allowed when completion is null, or when it is SUCCESS but no avatar is
        // currently shown. Any stored failure code blocks it.
        if (!(completion == TLRequestCompletion.SUCCESS ? !hasAvatar() : completion == null)) return;

        // A result that is available at once is applied directly. res.request, when non-null, is
        // the cancel action for a load that will answer later through avatarListener.
        LoadResult res = provider.requestAvatar(object, avatarListener);
        final boolean success = applyAvatarResult(res.response);
        avatarRequest = res.request;

        // With no pending request and no usable result, nothing more will arrive. ERROR_INTERNAL
        // then blocks retries until completion is reset.
        if (avatarRequest == null && !success) {
            completion = TLRequestCompletion.ERROR_INTERNAL;
        }
    }

    /**
     * Shared by loadAvatar and AvatarDataListener. A bitmap is set only when a view exists and the
     * response casts to a complete Response<Bitmap>. Otherwise completion is left unchanged.
     */
    boolean applyAvatarResult(Response response) {
        boolean success = false;
        if (view != null) {
            Response<Bitmap> r = Response.castTo(Bitmap.class, response);
            if (Response.isComplete(r)) {
                setAvatar(r.payload);
                completion = TLRequestCompletion.SUCCESS;
                success = true;
            }
        }
        return success;
    }
}
