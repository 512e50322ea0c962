/*
 * Stores persistent app settings in the profile's shared preferences and exposes getters and
 * setters for them. Feature flags are read once by loadAppFeatures into a cached AppFeatures.
 * Values outside their allowed range are clamped, and any corrected value is written back.
 * setAppFeatures replaces that cache, saves it and passes a diff mask to the registered
 * AppFeaturesListeners. Changes to the upload network policy go to UploadOnWifiListeners. Most
 * other settings, debug switches and seen-scene sets are direct key reads and writes, while the
 * pending key lives only in memory.
 */
package com.raldator.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.PreferenceStorageBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.protocol.AppFeatures;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLVideoQuality;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Permanent Application parameters storage
 * interface to them
 *
 *
 */
public class AppPreferences extends PreferenceStorageBase {

        /**
         * Kept only in memory; clearPending empties both.
         */
        private String   pendingKey, pendingValue;

        /**
         * Created on the first addFeatureListener call; null until then.
         */
        private ArrayList<AppFeaturesListener>  featureListeners;

        public AppPreferences(final Context context, final String profile) {

                super(context, profile, 1);
        }

        /**
         * Created on first call and reused, so every caller in the package shares one store backed
         * by these preferences.
         */
        TLAConnector.SequenceStore getSequenceStore() {

                if (sequenceStore == null) {

                        sequenceStore = new ConnectorAccGenStore(this);
                }

                return sequenceStore;
        }
        private TLAConnector.SequenceStore    sequenceStore;

    public String    getLastAppVersionName() {

            // Null until a version name has been stored.
            return getPreferences().getString("last_app_version_name", null);
    }

    public void     setLastAppVersionName(final String v) {

            final Editor  E = getPreferences().edit();
            E.putString("last_app_version_name", v);
            E.apply();
    }

    // @user_scenes

    public HashSet<String>    getRemoteSeenScenes(final HashSet<String> v) {

        // Each scene set lives under a single key; clearAccountData removes all three sets.
        return  loadStringSet("user_scenes.remote.seen", v);
    }

    public void                  setRemoteSeenScenes(final Set<String> v) {

        saveStringSet("user_scenes.remote.seen", v);
    }

    public HashSet<String>    getLocalSeenScenes(final HashSet<String> v) {

        return  loadStringSet("user_scenes.local.seen", v);
    }

    public void                  setLocalSeenScenes(final Set<String> v) {

        saveStringSet("user_scenes.local.seen", v);
    }

    /**
     * local scenes whose progress has been seen as succeeded
     */
    public HashSet<String>   getLocalSeenProgressSucceeded(final HashSet<String> v) {

            return loadStringSet("user_scenes.local.seen.progress.succeeded", v);
    }

    public void                 setLocalSeenProgressSucceeded(final Set<String> v) {

            saveStringSet("user_scenes.local.seen.progress.succeeded", v);
    }


    // @feature flags

    private AppFeatures       appFeatures;

    /**
     * Builds the cache once; each setting is read with the default of a fresh AppFeatures. The
     * source strings are read alongside their values with a null default.
     */
    private AppFeatures       loadAppFeatures() {

            if (appFeatures == null) {

                    final SharedPreferences S = getPreferences();
                    // Raised by any correction below so the fixed values are persisted once the
                    // cache is set.
                    boolean save = false;

                    final AppFeatures   af = new AppFeatures();

                    // The "use_mixpanel" key holds use_mp; the key name must stay as it
                    // is to keep reading existing data.
                    af.use_mp = S.getBoolean("appfeatures.use_mixpanel", af.use_mp);


                    af.qualities = S.getString("appfeatures.video_quality_source", null);

                    // The default code is that of a new AppFeatures; when fromCode yields null the
                    // shared DEFAULT_VIDEO_QUALITY is used and written back.
                    af.video_quality = TLVideoQuality.fromCode(S.getString("appfeatures.video_quality", af.video_quality.mCode));
                    if (af.video_quality == null) {

                            af.video_quality = AppFeatures.DEFAULT_VIDEO_QUALITY;
                            save = true;
                    }

                    af.videoLengthLimitS = S.getString("appfeatures.video_length_limit_source", null);

                    af.video_length_limit = S.getInt("appfeatures.video_length_limit", af.video_length_limit);
                    // Minimum of 30: a stored 10 is raised to 30 and written back.
                    if (af.video_length_limit < 30) {

                            af.video_length_limit = 30;
                            save = true;
                    }

                    af.tagAutoS = S.getString("appfeatures.tag_autogen_cnt_source", null);

                    af.tag_auto = S.getInt("appfeatures.tag_autogen_cnt", af.tag_auto);
                    // Kept within 0 to 4: a stored 7 becomes 4 and a stored -1 becomes 0.
                    if (af.tag_auto < 0) {

                            af.tag_auto = 0;
                            save = true;
                    }
                    else if (af.tag_auto > 4) {

                            af.tag_auto = 4;
                            save = true;
                    }

                    af.showDbmS = S.getString("appfeatures.show_debug_menu_source", null);

                    af.show_dbm = S.getBoolean("appfeatures.show_debug_menu", af.show_dbm);


                    af.videoPromo = S.getString("appfeatures.video_prom_uuid", null);

                    af.tagTextLengthMaxS = S.getString("appfeatures.tag_text_len_max_source", null);

                    af.tag_text_length_max = S.getInt("appfeatures.tag_text_len_max", af.tag_text_length_max);
                    // Minimum of 16: a stored 8 becomes 16.
                    if (af.tag_text_length_max < 16) {

                            af.tag_text_length_max = 16;
                            save = true;
                    }

                    af.showFindimbS = S.getString("appfeatures.show_find_image_button_source", null);
                    af.show_findimb = S.getBoolean("appfeatures.show_find_image_button", af.show_findimb);

                    // The cache is set before saving because saveAppFeatures writes nothing while
                    // appFeatures is null.
                    appFeatures = af;

                    TLALogger.debug("AppPreferences::getAppFeatures: " + appFeatures);

                    if (save) {

                            saveAppFeatures();
                    }
            }

            return appFeatures;
    }

    private void saveAppFeatures() {

            if (appFeatures != null) {

                    final Editor  E = getPreferences().edit();

                    // Keys mirror those read in loadAppFeatures, and all fields are written in one
                    // apply.
                    E.putBoolean("appfeatures.use_mixpanel", appFeatures.use_mp);


                    E.putString("appfeatures.video_quality_source", appFeatures.qualities);
                    // video_quality must be non-null here; loadAppFeatures ensures that for the
                    // value it loads.
                    E.putString("appfeatures.video_quality", appFeatures.video_quality.mCode);

                    E.putString("appfeatures.video_length_limit_source", appFeatures.videoLengthLimitS);
                    E.putInt("appfeatures.video_length_limit", appFeatures.video_length_limit);


                    E.putString("appfeatures.tag_autogen_cnt_source", appFeatures.tagAutoS);
                    E.putInt("appfeatures.tag_autogen_cnt", appFeatures.tag_auto);


                    E.putString("appfeatures.show_debug_menu_source", appFeatures.showDbmS);
                    E.putBoolean("appfeatures.show_debug_menu", appFeatures.show_dbm);


                    E.putString("appfeatures.video_prom_uuid", appFeatures.videoPromo);

                    E.putString("appfeatures.tag_text_len_max_source", appFeatures.tagTextLengthMaxS);
                    E.putInt("appfeatures.tag_text_len_max", appFeatures.tag_text_length_max);

                    E.putString("appfeatures.show_find_image_button_source", appFeatures.showFindimbS);
                    E.putBoolean("appfeatures.show_find_image_button", appFeatures.show_findimb);

                    E.apply();
            }
    }

    public boolean   setAppFeatures(final AppFeatures valsIn) {

            // Loads first so appFeatures is non-null when diffMask is called on it.
            loadAppFeatures();

            TLALogger.debug("AppPreferences::setAppFeatures: " + valsIn);

            final long  diffMask = appFeatures.diffMask(valsIn);
            {
                    // A zero mask means no difference, so there is no write and no notification;
                    // otherwise the cache takes the new values, is saved, and listeners receive
                    // the same mask.
                    if (diffMask != 0) {

                            appFeatures.copyFrom(valsIn);
                            saveAppFeatures();

                            notifyFeaturesChanged(diffMask);
                    }
            }

            return false;
    }


    public boolean                         isUseMediaPipeline() { return loadAppFeatures().use_mp; }

    public String                          getQualitySource() { return loadAppFeatures().qualities; }

    public TLVideoQuality                  getVideoQuality() { return loadAppFeatures().video_quality; }

    public String                          getVideoLengthLimitSource() { return loadAppFeatures().videoLengthLimitS; }

    public int                             getVideoLengthLimit() { return loadAppFeatures().video_length_limit; }

    /** Video length limit, at least 30 */
    public int                             getVideoLengthLimitClamped() { return Math.max(30, getVideoLengthLimit()); }

    /**
     * Writes its own debug key; the cached AppFeatures and getVideoLengthLimit are left unchanged.
     */
    public void                            setVideoLengthLimitDebug(final int v) {

        TLALogger.debug("AppPreferences::setAppFeatureVideoLengthLimitDebug: v=" + v);

        final Editor  E = getPreferences().edit();
        E.putInt("appfeatures.video_length_limit_debug", v);
        E.apply();
    }


    public String                          getTagAutoSource() { return loadAppFeatures().tagAutoS; }

    public String                          getShowDebugMenuSource() { return loadAppFeatures().showDbmS; }

    public boolean                         isShowDebugMenu() { return loadAppFeatures().show_dbm; }

    public void                            setShowDebugMenuDebug(final boolean v) {

        TLALogger.debug("AppPreferences::setAppFeatureShowDebugMenuDebug: v=" + v);

        final Editor  E = getPreferences().edit();
        E.putBoolean("appfeatures.show_debug_menu_debug", v);
        E.apply();
    }


    public String                          getVideoPromo() { return loadAppFeatures().videoPromo; }

    /**
     * Returns the same value as getVideoPromo.
     */
    public String                          getTopVideosChannelUuid() { return getVideoPromo(); }

    public String                          getTagTextLengthMaxSource() { return loadAppFeatures().tagTextLengthMaxS; }

    public int                             getTagTextLengthMax() { return loadAppFeatures().tag_text_length_max; }

    /** Tag text length max, at least 16 */
    public int                             getTagTextLengthMaxClamped() { return Math.max(16, getTagTextLengthMax()); }

    public void                            setTagTextLengthMaxDebug(final int v) {

        TLALogger.debug("AppPreferences::setAppFeatureTagTextLengthMaxDebug: v=" + v);

        final Editor  E = getPreferences().edit();
        E.putInt("appfeatures.tag_text_len_max_debug", v);
        E.apply();
    }


    public String                          getShowFindImageButtonSource() { return loadAppFeatures().showFindimbS; }

    public boolean                         isShowFindImageButton() { return loadAppFeatures().show_findimb; }
    public boolean                         isFindImageButtonShown() { return loadAppFeatures().show_findimb; }

    /**
     * Tri-state override: a stored 0 or a missing key gives null, a positive value TRUE and a
     * negative value FALSE.
     */
    public Boolean                         getShowFindImageButtonDebug() {

        final int   v = getPreferences().getInt("appfeatures.show_find_image_button_debug", 0);
        return v != 0 ? Boolean. valueOf(v > 0) : null;
    }

    public void                            setShowFindImageButtonDebug(final Boolean v) {

        TLALogger.debug("AppPreferences::setAppFeatureShowFindImageButtonDebug: v=" + v);

        final Editor  E = getPreferences().edit();
        // Encodes the tri-state as null to 0, true to 1 and false to -1, matching the getter
        // above.
        E.putInt("appfeatures.show_find_image_button_debug", v != null ? (v ? 1 : -1) : 0);
        E.apply();
    }

    /**
     * Receives the nonzero mask from AppFeatures.diffMask after the new features are saved.
     */
    public interface AppFeaturesListener {

        void onFeaturesChanged(long diffMask);
    }

    /**
     * Null is ignored and a listener already in the list, by equals, is not added twice; the list
     * is created on the first add.
     */
    public void    addFeatureListener(final AppFeaturesListener v) {

            if (v != null) {

                    if (featureListeners == null) {

                            featureListeners = new ArrayList<>();
                    }
                    else if (featureListeners.contains(v)) {

                            return;
                    }

                    featureListeners.add(v);
            }
    }

    /**
     * Listeners are called in the order they were added, on the calling thread. They must not add
     * listeners from onFeaturesChanged, since changing an ArrayList during for-each iteration
     * throws ConcurrentModificationException.
     */
    private void notifyFeaturesChanged(long diffMask) {

            TLALogger.debug("AppPreferences::notifyListenerChangeAppFeatures: diff=" + Long.toHexString(diffMask));

            if (featureListeners != null) {

                    for (AppFeaturesListener L : featureListeners) {

                            L.onFeaturesChanged(diffMask);
                    }
            }
    }

    // @Sharable

    public boolean  isSharePublic() { return getPreferences().getBoolean("share_public", true); }

    public void     setSharePublic(final boolean v) {

            final Editor  E = getPreferences().edit();
            E.putBoolean("share_public", v);
            E.apply();
    }


    // @api_variant

    public void  setApiTarget(final TLApiTarget v) {

            final SharedPreferences prefs = getPreferences();

            final Editor  e = prefs.edit();
            // Null removes the key, so readers fall back to their own default target.
            if (v != null) {

                    e.putString("api_target", v.mCode);
            }
            else {

                    e.remove("api_target");
            }

            e.apply();
    }

    // @signup_password

    public void   setSandboxSignupPassword(final String v) {

        final Editor  e = getPreferences().edit();
        e.putString("sandbox_signup_password", v);
        e.apply();
    }

    // @account: what the preferences keep for the signed-in user

    public void   clearAccountData() {

        // Removes only the three seen-scene sets; sign-up state, last email and the other settings
        // stay.
        final Editor  e = getPreferences().edit();
        e.remove("user_scenes.remote.seen");
        e.remove("user_scenes.local.seen");
        e.remove("user_scenes.local.seen.progress.succeeded");
        e.apply();
    }

    public void   setSignedUp(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("signed_up", v);
        e.apply();
    }

    // @last_email: the email typed last in the log-in and sign-up screens

    public String getLastEmail() { return getPreferences().getString("last_email", null); }

    public void   setLastEmail(final String v) {

        // putString with null removes the key, so getLastEmail returns null again.
        final Editor  e = getPreferences().edit();
        e.putString("last_email", v);
        e.apply();
    }

    // @upload_net_policy

    public boolean  isUploadOnWifi() { return getPreferences().getBoolean("upload_on_wifi", false); }

    public void     setUploadOnWifi(final boolean v) {

        // Writes and notifies only when the value actually changes; the stored default is false.
        if (isUploadOnWifi() != v) {

            TLALogger.debug("AppPreferences::setUploadOnWiFi: v=" + v);

            final Editor  e = getPreferences().edit();
            e.putBoolean("upload_on_wifi", v);
            e.apply();

            notifyUploadOnWifiChanged();
        }
    }

    public interface UploadOnWifiListener {

        void onUploadOnWifiChanged();
    }

    private ArrayList<UploadOnWifiListener>   uploadListeners;

    /**
     * Same rules as addFeatureListener: null and duplicates are ignored.
     */
    public void    addUploadOnWifiListener(final UploadOnWifiListener v) {

        if (v != null) {

            if (uploadListeners == null) {

                uploadListeners = new ArrayList<>();
            }
            else if (uploadListeners.contains(v)) {

                return;
            }

            uploadListeners.add(v);
        }
    }


    public void    removeUploadOnWifiListener(final UploadOnWifiListener v) {

        // A no-op for null or before any listener was added.
        if (v != null && uploadListeners != null) {

            uploadListeners.remove(v);
        }
    }

        private void notifyUploadOnWifiChanged() {

            TLALogger.debug("AppPreferences::notifyListenerChangeUploadOnWiFi: ");

            if (uploadListeners != null) {

                    for (UploadOnWifiListener L : uploadListeners) {

                            L.onUploadOnWifiChanged();
                    }
            }
        }

    // @videoquality

    public TLVideoQuality   getStoredVideoQuality() {

            // Null means the user has no stored quality override.
            return TLVideoQuality.fromCode(getPreferences().getString("video_quality", null));
    }

    public TLVideoQuality   getVideoQualityOrDefault() {

            final TLVideoQuality ret = getStoredVideoQuality();

            // A stored user choice wins; otherwise the feature default from loadAppFeatures is
            // used.
            return ret != null ? ret : getVideoQuality();
    }

    /** 'qualtiy' is to be set specific, or reset "do not override"(null) */
    public void             setVideoQuality(final TLVideoQuality qualtiy) {

            // Enum constants compare by identity, so setting the current value writes nothing;
            // null removes the key and clears the override.
            if (getStoredVideoQuality() != qualtiy) {

                    TLALogger.debug("AppPreferences::setVideoQuality: v=" + qualtiy);

                    final Editor  e = getPreferences().edit();
                    if (qualtiy != null) {

                            e.putString("video_quality", qualtiy.mCode);
                    }
                    else {

                            e.remove("video_quality");
                    }

                    e.apply();

                    notifyUploadOnWifiChanged();
            }
    }

    // @debug

    public boolean  isTreatAllNetworksAsMobile() { return getPreferences().getBoolean("debug.treat_all_networks_as_mobile", false); }

    public void setTreatAllNetworksAsMobile(final boolean v) {

        TLALogger.debug("AppPreferences::setTreatAllNetworskAsMobile: v=" + v);

        final Editor  E = getPreferences().edit();
        E.putBoolean("debug.treat_all_networks_as_mobile", v);
        E.apply();
    }

    public boolean  isVideoTagsAllowed() { return true; }

    public void setVideoTagsAllowed(final boolean v) {

        final Editor  E = getPreferences().edit();
        E.putBoolean("debug.video_tags_allowed", v);
        E.apply();
    }

    public boolean  isSlideshowAllowed() { return true; }

    public void setSlideshowAllowed(final boolean v) {

        final Editor  E = getPreferences().edit();
        E.putBoolean("debug.slideshow_allowed", v);
        E.apply();
    }

    public boolean  isTileInLandscapeAllowed() { return true; }

    public void setTileInLandscape(final boolean v) {

        final Editor  E = getPreferences().edit();
        E.putBoolean("debug.tile_in_landscape", v);
        E.apply();
    }

    public int  getSearchSummaryLayoutMode() { return 1; }

    public void setSearchSummaryLayoutMode(final int v) {

        final Editor  e = getPreferences().edit();
        e.putInt("debug.searchsummary_layoutmode", v);
        e.apply();
    }

    public boolean  isDumpSignupReqs() { return getPreferences().getBoolean("debug.dump_signup_reqs", false); }

    public void     setDumpSignupReqs(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.dump_signup_reqs", v);
        e.apply();
    }

    public boolean  isSignupValidateInviteCode() { return true; }

    public void     setSignupValidateInviteCode(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.signup_validate_invite_code", v);
        e.apply();
    }

    public boolean  isSignupValidateInviteCodeDeep() { return true; }

    public void     setSignupValidateInviteCodeDeep(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.signup_validate_invite_code_deep", v);
        e.apply();
    }

    public HelperLogin.Code   getSimLoginCode() { return null; }

    public void              setSimLoginCode(final HelperLogin.Code v) {

        final Editor  e = getPreferences().edit();
        e.putInt("debug.signup_sim_login_code", v != null ? v.ordinal() : 0);
        e.apply();
    }

    public boolean    isSignupSimAnyway() { return false; }

    public void       setSignupSimAnyway(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.signup_sim_anyway", v);
        e.apply();
    }

    public boolean    isSettingsShowAvatar() { return false; }

    public void       setSettingsShowAvatar(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.settings_show_avatar", v);
        e.apply();
    }

    public boolean  isUseNativeSceneViewer() { return getPreferences().getBoolean("debug.use_native_scene_viewer", false); }

    public void     setUseNativeSceneViewer(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.use_native_scene_viewer", v);
        e.apply();
    }

    public boolean  isUseNativeSceneViewerBubbleFullscreen() { return false; }

    public void     setUseNativeSceneViewerBubbleFullscreen(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.use_native_scene_viewer_bubble_fullscreen", v);
        e.apply();
    }

    public boolean  isUseNativeSceneViewerBubbleFullscreenNav() { return false; }

    public void     setUseNativeSceneViewerBubbleFullscreenNav(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.use_native_scene_viewer_bubble_fullscreen_nav", v);
        e.apply();
    }

    /**
     * The string is stored as given; null removes the key.
     */
    public void setSceneViewerFooterLayout(final String how) {

        final Editor  e = getPreferences().edit();
        e.putString("debug.use_scene_viewer_footer_layout", how);
        e.apply();
    }

    public boolean  isAllowThumbnailWithNubbins() { return false; }

    public void     setAllowThumbnailWithNubbins(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("debug.allow_thumbnail_with_nubbins", v);
        e.apply();
    }

    // @integrations


    public String   getFlickrLicenses() { return getPreferences().getString("flickr_licenses", null); }

    public void     setFlickrLicenses(final String v) {

        final Editor  e = getPreferences().edit();
        e.putString("flickr_licenses", v);
        e.apply();
    }

    // @integrations @flickr

    public boolean  isSampleImages() {

        return getPreferences().getBoolean("sample_images", false);
    }

    public void     setSampleImages(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("sample_images", v);
        e.apply();
    }

    // @flags

   public boolean      isShowMyVideos() {

         return getPreferences().getBoolean("show_my_videos", false);
    }

    public void     setShowMyVideos(final boolean v) {

        final Editor  e = getPreferences().edit();
        e.putBoolean("show_my_videos", v);
        e.apply();
    }

    // @pend

    public String    getPendingKey() { return pendingKey; }

    /**
     * Held only in memory, so it is not restored when a new AppPreferences is created.
     */
    public void      setPendingKey(final String v) { pendingKey = v; }

    public void     clearPending() {

        // Clears both pending fields at once.
        pendingKey = pendingValue = null;
    }

}
