package com.raldator.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.FirstTimeUserFragment;
import com.raldator.android.fragments.FragmentDebugMenu;
import com.raldator.android.fragments.FragmentSearchSummary;
import com.raldator.android.fragments.FragmentUserScenes;
import com.raldator.android.fragments.ParamsViewerObjectGeneric;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintManager;
import com.raldator.common.protocol.TLApi;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLApiType;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.root.CommonUtils;

import java.util.ArrayList;

/**
 * Base of the app's screens: one fragment navigator stack behind the login gate, the title bar,
 * the side menus of the drawer layout, and the helpers that show objects, links and shares either
 * in this activity or in another one.
 */
public abstract class TLActivityBase extends ActivityBase implements HintManager.HintManagerListener {

    /**
     * How a show* helper showed its target: as a fragment of the calling activity or by starting
     * an activity. Helpers return null when nothing was shown.
     */
    public enum ShowType {
        FRAGMENT,
        ACTIVITY,
    }

    /**
     * Intent extra holding an activity's Parcelable params.
     */
    public static final String paramsKey = TLActivityBase.class.getName() + "#params";

    // mobile country codes of the EU, the EEA and the UK
    private static final int[] EU_MCCS = {
            202, 204, 206, 208, 214, 216, 219, 222, 226, 230, 231, 232, 234, 235, 238, 240, 242, 244,
            246, 247, 248, 260, 262, 268, 270, 272, 274, 278, 280, 284, 293, 295,
    };

    // the activity's own class, and the activity that hosts login, search and "up"
    private final Class<? extends TLActivityBase> activityClass;
    /**
     * May be null; the activity then counts as the one that hosts login and search.
     */
    private final Class<? extends Activity> upActivityClass;

    /**
     * The identity hash, in hex, tells the log lines of different instances of one activity class
     * apart.
     */
    final String instanceTag;

    TitleBarController hintsController;

    // intents not yet handled: the starting one and those from onNewIntent
    protected ArrayList<Intent> pendingIntents;

    private TLAConnector.AccountListener accountListener;

    private Bitmap imageAvatarDefault;

    /**
     * @param flags ActivityBase flags; the navigator (1) is always added.
     * @param up the activity that hosts login, search and "up".
     */
    protected TLActivityBase(Class<? extends TLActivityBase> self, int flags, Class<? extends Activity> up) {
        super(flags | 1);
        this.activityClass = self;
        this.upActivityClass = up;
        // Example: "MainActivity#1b2c3d".
        this.instanceTag = self.getSimpleName() + "#" + Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onResumeFragments, onHintChanged and onDestroy use hintsController without a null check,
        // so it must exist once onCreate returns.
        hintsController = new TitleBarController(new ActivityDelegate(this));
        getNavigator().setListener(new ActivityNavigatorListener(this));

        accountListener = new AccountChangeListener(this);
        // Removed again in onDestroy. Every add must be matched there, or the connector keeps a
        // reference to this activity.
        getTLAApplication().getConnector().addListener(accountListener);

        // A recreated activity has handled its starting intent already.
        if (savedInstanceState == null && getIntent() != null) {
            // A recreated activity with no new intent keeps pendingIntents null. Readers must
            // allow for that.
            pendingIntents = new ArrayList<Intent>();
            pendingIntents.add(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent then returns the latest intent, as the base Activity does not update it by
        // itself.
        setIntent(intent);
        // Created lazily, because a recreated activity may not have a list yet.
        if (pendingIntents == null) pendingIntents = new ArrayList<Intent>();
        pendingIntents.add(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses have read their params in onCreate by now.
        onNavigatorReady();
        onContentReady();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        hintsController.update();
        onFragmentsResumed();
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before super.onDestroy, so none of them is called on a destroyed
        // activity.
        getTLAApplication().getConnector().removeListener(accountListener);
        getNavigator().setListener(null);
        hintsController.clearListeners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the drawer indicator shows, home opens and closes the left drawer.
        return onDrawerItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Called once the activity is created; the place to navigate to the first fragment.
     */
    protected void onNavigatorReady() {
    }

    /**
     * Called right after onNavigatorReady.
     */
    protected void onContentReady() {
    }

    /**
     * Called on each resume, after the fragments have been resumed.
     */
    protected void onFragmentsResumed() {
    }

    /**
     * A fragment is shown or on its way.
     */
    public boolean determineActionBarContainerView() {
        final FragmentNavigator navigator = getNavigator();
        // A navigation that is queued but not yet shown counts too, so a second first-screen
        // navigation is not started.
        return navigator.getCurrentFragment() != null || navigator.isBusyOrQueued();
    }

    /**
     * Shows the login screen: in the activity that hosts it, or by going there.
     */
    public void findOverflowButtonView() {
        TLALogger.debug("TLActivityBase[" + instanceTag + "]::findOverflowButtonView:");
        if (isUpActivity()) {
            getNavigator().go(FirstTimeUserFragment.class, 4, null, FragmentNavigator.TransitionAnimation.FADE_IN_FADE_OUT);
        } else {
            final Intent intent = new Intent(this, upActivityClass);
            // CLEAR_TOP brings back an existing instance of the up activity and finishes the
            // activities above it. This activity also finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    protected SideMenu uninstallActionBarFixture() {
        return null;
    }

    protected SideNotifications installActionBarFixture() {
        return null;
    }

    @Override
    protected void onLeftDrawerOpened() {
        super.onLeftDrawerOpened();
        // Returns null in this class; subclasses that have a side menu return it.
        final SideMenu menu = uninstallActionBarFixture();
        if (menu != null) menu.onShow();
    }

    @Override
    protected void onRightDrawerOpened() {
        super.onRightDrawerOpened();
        final SideNotifications notifications = installActionBarFixture();
        if (notifications != null) notifications.onShow();
    }

    /**
     * A hint changed (null: all of them): the side menu follows it, and so do the hints shown.
     */
    @Override
    public void onHintChanged(Hint h) {
        final SideMenu menu = uninstallActionBarFixture();
        if (menu != null) menu.updateForCurrentFragment();
        hintsController.update();
    }

    @Override
    protected void onDrawerStateChanged() {
        super.onDrawerStateChanged();
        hintsController.update();
    }

    /**
     * Opens the notifications drawer, or closes it when open.
     */
    public void hideNotifications() {
        final DrawerLayout drawer = getDrawerLayout();
        final View view = getRightDrawerView();
        if (drawer != null && view != null) {
            if (drawer.isDrawerOpen(view)) drawer.closeDrawer(view);
            else drawer.openDrawer(view);
        }
    }

    public boolean hasFlag(int flag) {
        // All bits of flag must be set. A flag of 0 always matches.
        return (flags & flag) == flag;
    }

    /**
     * All of the required flags are set and none of the excluded ones.
     */
    public boolean matchesFlags(int required, int excluded) {
        // Example: flags 0b101 with required 0b001 and excluded 0b010 gives true. With excluded
        // 0b100 it gives false.
        return (flags & required) == required && (flags & excluded) == 0;
    }

    public static TLActivityBase getActivityFromFragment(BaseFragment fragment, String logTag) {
        // A null fragment, one with no activity, or one in another kind of activity gives null.
        final Object activity = fragment != null ? fragment.getActivity() : null;
        if (!(activity instanceof TLActivityBase)) {
            TLALogger.debug(logTag + ": no activity");
            return null;
        }
        return (TLActivityBase) activity;
    }

    /**
     * Reads the object of a scene or video web page URL of either API target. Strict matching
     * takes the page URL as it is; otherwise http and https, and letter case, are not told apart.
     * A null type accepts both kinds.
     */
    public static TLObjectBrief fetchObjectGenericBriefFromUri(String uri, TLObjectType type, boolean strict) {
        if (CommonUtils.isEmpty(uri)) return null;
        final TLApi[] pages = {TLApi.WEBPAGE_SCENE, TLApi.WEBPAGE_VIDEO};
        final TLObjectType[] types = {TLObjectType.SCENE, TLObjectType.VIDEO};
        // The first prefix that matches decides. If its id is empty the result is null, and the
        // remaining targets are not tried.
        for (TLApiTarget target : TLApiTarget.values()) {
            for (int k = 0; k < pages.length; ++k) {
                if (type != null && type != types[k]) continue;
                // The page URL with an empty id is the prefix that every page of that kind starts
                // with.
                final String prefix = pages[k].getUrl(target, "");
                final String rest;
                // Strict matching is case-sensitive and needs the same scheme.
                if (uri.startsWith(prefix)) rest = uri.substring(prefix.length());
                else if (!strict && withoutScheme(uri).toLowerCase().startsWith(withoutScheme(prefix).toLowerCase()))
                    rest = withoutScheme(uri).substring(withoutScheme(prefix).length());
                else continue;

                // The id ends at the first '/', '?' or '#'. Example: the prefix followed by
                // "abc?x=1" gives "abc".
                int end = 0;
                while (end < rest.length() && "/?#".indexOf(rest.charAt(end)) < 0) ++end;
                if (end == 0) return null;
                return new TLObjectBrief(target, types[k], rest.substring(0, end), null, null);
            }
        }
        return null;
    }

    private static String withoutScheme(String uri) {
        // Cuts at the first "://". A string without one is returned unchanged.
        final int k = uri.indexOf("://");
        return k >= 0 ? uri.substring(k + 3) : uri;
    }

    /**
     * Opens the viewer of a scene or a video.
     *
     * @param view the tapped view the viewer grows from, used when scaleUp is set
     */
    public ShowType showObjectGeneric(ParamsViewerObjectGeneric params, FragmentNavigator.TransitionAnimation animation, View view, boolean scaleUp) {
        // Null params, or params without a brief, give no type, and so nothing is shown.
        final TLObjectType type = params != null && params.brief != null ? params.brief.mType : null;
        final View from = scaleUp ? view : null;
        if (type == TLObjectType.SCENE) return ViewerSceneActivity.show(this, params, animation, from);
        if (type == TLObjectType.VIDEO) return ViewerVideoWebActivity.show(this, params, animation, from);
        TLALogger.debug("TLActivityBase::showObjectGeneric: unsupported: " + params);
        return null;
    }

    public boolean isSearchShown() {
        final BaseFragment current = getNavigator().getCurrentFragment();
        return current instanceof FragmentSearchSummary
                || (current instanceof FragmentUserScenes && ((FragmentUserScenes) current).isSearchMode());
    }

    /**
     * Shows the public search results for the query.
     */
    public boolean showUserScenesSearch(String query) {
        final FragmentUserScenes.Params params = FragmentUserScenes.Params.ofSearch(query, TLSearchArea.GLOBAL, 0);
        return getNavigator().go(FragmentUserScenes.class, (isSearchShown() ? 2 : 1) | 0x20, params, null);
    }

    /**
     * Searches in this activity when it hosts search, otherwise in the activity that does.
     */
    public ShowType goSearchFragment(String query) {
        // Returns FRAGMENT only if the navigator accepted the search.
        if (isUpActivity()) return showUserScenesSearch(query) ? ShowType.FRAGMENT : null;
        final Intent intent = new Intent(this, upActivityClass);
        intent.setAction("com.raldator.android.action.search.public");
        intent.putExtra("query", query);
        return startActivitySafely(intent, "goSearchFragment") ? ShowType.ACTIVITY : null;
    }

    public boolean showDebugMenu(FragmentDebugMenu.Mode mode) {
        return getNavigator().go(FragmentDebugMenu.class, 0, mode, null);
    }

    /**
     * Opens the URI in the app that handles it.
     */
    public ShowType showUri(String uri) {
        if (CommonUtils.isEmpty(uri)) return null;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return startActivitySafely(intent, "showUri") ? ShowType.ACTIVITY : null;
    }

    /**
     * Plays the video in a video player app.
     */
    public ShowType playVideoStandalone(String uri, int position, boolean canReplay, long startMs) {
        if (CommonUtils.isEmpty(uri)) return null;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), "video/*");
        return startActivitySafely(intent, "playVideoStandalone") ? ShowType.ACTIVITY : null;
    }

    /**
     * Plays the YouTube video in the YouTube app, or else in the browser.
     */
    public ShowType playYouTubeVideoStandalone(String videoId) {
        if (CommonUtils.isEmpty(videoId)) return null;
        final Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        // Without an app for vnd.youtube, or if starting it fails, the video opens as a web page
        // instead.
        if (app.resolveActivity(getPackageManager()) != null && startActivitySafely(app, "playYouTubeVideoStandalone"))
            return ShowType.ACTIVITY;
        // The id is encoded so it cannot break the query string.
        return showUri("https://www.youtube.com/watch?v=" + Uri.encode(videoId));
    }

    /**
     * Shares the web page of a scene or a video.
     */
    public boolean shareObjectGeneric(TLObjectBrief brief, String source) {
        // The target and uuid are needed to build the URL; the title is optional.
        if (brief == null || brief.mTarget == null || CommonUtils.isEmpty(brief.mUuid)) return false;
        final TLApi page = brief.mType == TLObjectType.VIDEO ? TLApi.WEBPAGE_VIDEO : TLApi.WEBPAGE_SCENE;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!CommonUtils.isEmpty(brief.mTitle)) intent.putExtra(Intent.EXTRA_SUBJECT, brief.mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, page.getUrl(brief.mTarget, brief.mUuid));
        TLALogger.debug("TLActivityBase::shareObjectGeneric: src=" + source + " " + CommonUtils.describe(brief));
        // The chooser is passed a null title.
        return startActivitySafely(Intent.createChooser(intent, null), "shareObjectGeneric");
    }

    /**
     * Shares the invite code of a group.
     */
    public boolean shareGroupInviteCode(TLObjectBrief group, String inviteCode, String source) {
        if (CommonUtils.isEmpty(inviteCode)) return false;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (group != null && !CommonUtils.isEmpty(group.mTitle)) intent.putExtra(Intent.EXTRA_SUBJECT, group.mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.usergroups_share_group_fmt, inviteCode));
        // The analytics event is reported only when the chooser started. It does not mean anything
        // was shared.
        if (!startActivitySafely(Intent.createChooser(intent, getString(R.string.usergroups_share_group_title)), "shareGroupInviteCode"))
            return false;

        // Without analytics nothing is reported, but the share still returns true.
        final EngineReportAnalytics analytics = getTLAApplication().getEngineReportAnalytics();
        if (analytics != null) {
            final EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
            record.event = EngineReportAnalytics.Event.GROUP_SHARED;
            record.params.put("source", source);
            analytics.reportRecord(record);
        }
        return true;
    }

    /**
     * The avatar shown for users without one.
     */
    public Bitmap getImageAvatarDefault() {
        // Decoded on first use and kept for the life of the activity.
        if (imageAvatarDefault == null)
            imageAvatarDefault = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default);
        return imageAvatarDefault;
    }

    /**
     * The SIM or network country is known and lies outside the EU, the EEA and the UK.
     */
    public boolean isOutsideEuByMcc() {
        final int mcc = getResources().getConfiguration().mcc;
        // An mcc of 0 means the country is unknown, and unknown is not counted as outside.
        if (mcc == 0) return false;
        for (int eu : EU_MCCS) {
            if (eu == mcc) return false;
        }
        return true;
    }

    // this activity hosts login and search
    private boolean isUpActivity() {
        return upActivityClass == null || upActivityClass == activityClass;
    }

    private boolean startActivitySafely(Intent intent, String tag) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            TLALogger.warn("TLActivityBase[" + instanceTag + "]::" + tag + ": no activity for " + intent, e);
        } catch (RuntimeException e) {
            TLALogger.error("TLActivityBase[" + instanceTag + "]::" + tag + ": startActivity failed", e);
        }
        return false;
    }
}
