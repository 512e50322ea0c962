/*
 * Main screen activity: on creation it records version changes, clears cached data on a fresh
 * start and trims one-time hints after an upgrade. Each time its fragments resume, it drains the
 * intents queued in pendingIntents, picks one action by a fixed priority and navigates to it.
 * Object links and shared content that arrive while no account is logged in are parked in
 * pendingLogin, and tryLogin replays that parked action once a login or signup succeeds. tryLogin
 * also turns token and profile request results into an account or a HelperLogin.LoginError with a
 * message, and reports analytics for both outcomes. showMyUploads lets any fragment reach the
 * uploads list, either directly or through an intent that onFragmentsResumed later handles, and
 * handleContentExternal routes shared content into a new scene or the current draft.
 */
package com.raldator.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.raldator.android.app.AppCounters;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.EngineReportDebug;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.ThingApi;
import com.raldator.android.data.UniqueStringTracker;
import com.raldator.android.fragments.FragmentEditScene;
import com.raldator.android.fragments.FragmentSearchSummary;
import com.raldator.android.fragments.FragmentSettings;
import com.raldator.android.fragments.FragmentUserScenes;
import com.raldator.android.fragments.ParamsAfterLogin;
import com.raldator.android.fragments.ParamsContentExternal;
import com.raldator.android.fragments.ParamsViewerObjectGeneric;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintManager;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.protocol.TLApiRequestInviteCodeGetInfo;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLStreamCommon;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.protocol.TokenRequest;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;

public class MainActivity extends TLActivityBase {
    /**
     * Intent extra key for the object sent with the my-uploads action. It is the class name plus
     * "#obj", e.g. "com.raldator.android.MainActivity#obj". showMyUploads writes it and
     * onFragmentsResumed reads it back.
     */
    private static final String extraObjectKey =
            MainActivity.class.getName() + "#" + "obj";
    /**
     * Built in every onCreate and returned by uninstallActionBarFixture. tryLogin refreshes it
     * after a signup.
     */
    private SideMenu sideMenu;
    /**
     * Built in every onCreate and returned by installActionBarFixture.
     */
    private SideNotifications sideNotifications;
    /**
     * Holds an object link or shared content that arrived while no account was logged in.
     * onFragmentsResumed sets it and clears it when new intents arrive; tryLogin takes it and
     * clears it after a successful login, so it is replayed at most once.
     */
    private ParamsAfterLogin pendingLogin;

    public MainActivity() {
        super(MainActivity.class, 2, MainActivity.class);
    }

    /**
     * Runs the base setup first. It then compares the stored version name with the running one and
     * rebuilds both side panels. On a fresh launch only, it releases cached lists and reports an
     * app start. When the version changed, it prunes hints.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TLAApplication tlaApplication = getTLAApplication();
        final ThingApi thingApi = tlaApplication.getDataProvider();

        final String currentVersion = tlaApplication.getVersionName();
        final String lastVersion = tlaApplication.getPrefs().getLastAppVersionName();
        // Also true on first install, where the stored name is missing and the current one is not,
        // e.g. null against "1.2". Equal names, including both null, give false.
        final boolean itsAnUpgrade = (!CommonUtils.equalsNullSafe(currentVersion, lastVersion));
        // The stored name is overwritten only after it has been read into lastVersion. Writing it
        // first would make the two names always equal, so no upgrade would ever be detected.
        tlaApplication.getPrefs().setLastAppVersionName(currentVersion);
        if (itsAnUpgrade) {
            TLALogger.debug("MainActivity::onCreate: upgrade since[" + lastVersion + "] to [" + currentVersion + "]");
        }

        // Both panels are created on every onCreate, including a recreation from saved state,
        // unlike the cache and analytics steps below.
        this.sideMenu = new SideMenu(this);
        this.sideNotifications = new SideNotifications(this);
        // A null bundle means a fresh launch, not a recreation. Only then are the cached scene,
        // video, touch, stream, channel, group, search, profile and Flickr lists released, so a
        // recreated activity keeps the data it had.
        if (savedInstanceState == null) {
            TLALogger.debug("MainActivity::onCreate: no saved state - will invalidate cache");
            thingApi.releaseUserScenes();
            thingApi.releaseUserVideos();
            thingApi.releaseUserTouches();
            thingApi.releaseStreamCommonScenes();
            thingApi.releaseUserChannels();
            thingApi.releaseUserGroups();
            thingApi.releaseGroupMembers();
            thingApi.releaseChannelObjs();
            thingApi.releaseSearchScenes();
            thingApi.releaseUserNubbins();
            thingApi.releaseUserProfiles();
            thingApi.releaseFlickrSearch();
        }
        if (savedInstanceState == null) {
            thingApi.ignoreUpdateTimeNextGetSceneExists();
        }
        if (savedInstanceState == null) {
            // The analytics engine may be null, so every analytics report in this class is
            // guarded. APP_STARTED is sent only for a fresh launch, never when the activity is
            // recreated from saved state.
            final EngineReportAnalytics engineReportAnalytics = tlaApplication.getEngineReportAnalytics();
            if (engineReportAnalytics != null) {
                engineReportAnalytics.reportEvent(
                        EngineReportAnalytics.Event.APP_STARTED);
            }
        }

        if (itsAnUpgrade) {
            final HintManager hintManager = tlaApplication.getHintsManager();
            // Skipped on first install, where lastVersion is empty. On a real upgrade, hints whose
            // mVersionSince equals the new version are ignored, e.g. going from "1.1" to "1.2"
            // ignores every hint with mVersionSince "1.2".
            if (! CommonUtils.isEmpty(lastVersion)) {
                for (final Hint hint : Hint.values()) {
                    if ((hint.mVersionSince != null) && (hint.mVersionSince.equals(currentVersion))) {
                        hintManager.ignoreHint(hint);
                    }
                }
            }

            // we hide "service" hints if other important hints are enabled
            final boolean someIntroEnabled = hintManager.canShow(Hint.SCENE_SAMPLE)
                    || hintManager.canShow(Hint.GO_CREATE)
                    || hintManager.canShow(Hint.SCENE_FIRST_UPLOAD)
                    || hintManager.canShow(Hint.WEB_SCENE_SHARE)
                    || hintManager.canShow(Hint.CHOOSE_IMAGE);
            // If any of the five intro hints can still show, every hint with an mVersionOnly is
            // ignored. Otherwise only hints tied to another version are ignored: a hint with
            // mVersionOnly "1.2" stays after an upgrade to "1.2" and is dropped after one to
            // "1.3".
            if (someIntroEnabled) {
                for (final Hint hint : Hint.values()) {
                    if (hint.mVersionOnly != null) {
                        hintManager.ignoreHint(hint);
                    }
                }
            } else {
                for (final Hint hint : Hint.values()) {
                    if (hint.mVersionOnly != null) {
                        if (! hint.mVersionOnly.equals(currentVersion)) {
                            hintManager.ignoreHint(hint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the fragments resume. It flushes slideshow statistics, reduces the queued intents
     * to at most one chosen action, then either navigates, parks the action in pendingLogin or
     * does nothing. The locals below stay null or false for every action not chosen, so the
     * execution block near the end acts on a single one.
     */
    @Override
    protected void onFragmentsResumed() {
        super.onFragmentsResumed();

        TLObjectBrief objectBrief = null;
        TLObjectGeneric objectGeneric = null;
        boolean showMyUploads = false;
        String searchQuery = null;
        String publicQuery = null;
        ParamsContentExternal externalContent = null;

        final AppCounters appCounters = getTLAApplication().getCounters();

        final UniqueStringTracker slideshowTracker = appCounters.getSlideshowStats();
        // A non-empty lastValue triggers one SLIDESHOW_VIDEWED report. The tracker is reset even
        // when analytics is null, so those numbers are dropped rather than kept for a later
        // report.
        if (! CommonUtils.isEmpty(slideshowTracker.lastValue)) {
            final EngineReportAnalytics analytics = getTLAApplication().getEngineReportAnalytics();
            if (analytics != null) {
                final EngineReportAnalytics.EventRecord eventRecord = new EngineReportAnalytics.EventRecord();

                eventRecord.event = EngineReportAnalytics.Event.SLIDESHOW_VIDEWED;
                eventRecord.params.put("channelId", slideshowTracker.lastValue);
                eventRecord.params.put("groupChannel", slideshowTracker.flag);
                // Ceiling division by 1000: a timestamp of 1500 gives 2, 1000 gives 1 and 0 gives
                // 0.
                eventRecord.params.put("duration", ((slideshowTracker.timestamp + 999L) / 1000L));
                eventRecord.params.put("slides", slideshowTracker.count);
                // The count of distinct entries in the seen set, or 0 when the tracker holds no
                // set.
                eventRecord.params.put("unique slides",
                        ((slideshowTracker.seen != null) ? slideshowTracker.seen.size() : 0));

                analytics.reportRecord(eventRecord);
            }
            appCounters.resetSlideshowStats();
        }

        // The queue is taken and the field nulled in one step, so each queued intent is processed
        // by only one resume.
        final ArrayList<Intent> allIntents = this.pendingIntents;
        this.pendingIntents = null;
        if (! CommonUtils.isEmpty(allIntents)) {
            // Walks backwards so that removing an entry never shifts the indexes still to be
            // visited.
            for (int pos = allIntents.size() - 1; pos >= 0; --pos) {
                final Intent intent = allIntents.get(pos);
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                    // intents relaunched from history are ignored
                    allIntents.remove(pos);
                }
            }
        }
        // Checked again because dropping the history-launched intents may have emptied the list;
        // an empty list leaves every action unset.
        if (! CommonUtils.isEmpty(allIntents)) {
            // a new intent drops any action waiting for login
            this.pendingLogin = null;

            final int intentCount = allIntents.size();
            TLALogger.debug("MainActivity::onResumeFragments: non-history intent.cnt=" + intentCount);
            //
            // we are interested in exactly one intent type
            // priority: my uploads; view uri; search; public search; external content
            //

            int pos;
            // Shared by the category scans below. matchCount is reset before each scan, and
            // handled records that a higher-priority action already claimed the intents, which
            // skips the later scans.
            Intent intent;
            int matchCount;
            boolean handled = false;

            {
                // Each scan walks from the last index to the first and keeps overwriting its
                // match, so it ends with the earliest matching intent in the list. For example,
                // my-uploads intents at positions 0 and 2 leave the one at 0.
                Intent myUploadsIntent = null;
                matchCount = 0;
                for (pos = intentCount - 1; pos >= 0; --pos) {
                    intent = allIntents.get(pos);
                    // This is the action string that showMyUploads puts on the intent it starts.
                    if (! "com.raldator.android.action.show.my_uploads".equals(intent.getAction())) {
                        continue;
                    }
                    ++matchCount;
                    myUploadsIntent = intent;
                }
                if (matchCount != 0) {
                    // My uploads outranks every other action; its object extra, when present,
                    // becomes the top object of the list.
                    handled = true;
                    showMyUploads = true;
                    do { // just for convenience
                        TLObjectGeneric ofInterest = null;
                        try {
                            // this is safe even if myUploadsIntent does not contain obj
                            ofInterest = (TLObjectGeneric) myUploadsIntent.getSerializableExtra(extraObjectKey);
                        } catch (final Throwable e) {
                            // A bad or mismatched extra is only logged; the list then opens with
                            // no top object instead of the resume failing.
                            TLALogger.error("MainActivity::onResumeFragments: [myuploads] getSerializableExtra(obj) failed", e);
                        }
                        TLALogger.debug("MainActivity::onResumeFragments: [myuploads]" +
                                " obj: " + CommonUtils.describe((ofInterest != null) ? ofInterest.getBrief() : null));
                        objectGeneric = ofInterest;
                    } while (false);
                }
            }
            if (! handled) {
                Intent viewIntent = null;
                matchCount = 0;
                for (pos = intentCount - 1; pos >= 0; --pos) {
                    intent = allIntents.get(pos);
                    if (! Intent.ACTION_VIEW.equals(intent.getAction())) {
                        continue;
                    }
                    ++matchCount;
                    viewIntent = intent;
                }
                if (matchCount != 0) {
                    // handled is set before the URI is examined. An empty URI, or one that
                    // fetchObjectGenericBriefFromUri cannot resolve, leaves objectBrief null and
                    // still stops the lower-priority scans, so nothing runs for these intents.
                    handled = true;
                    do { // just for convenience
                        final TLObjectBrief ofInterest;
                        final String brokenSpec = viewIntent.getDataString();
                        if (CommonUtils.isEmpty(brokenSpec)) {
                            ofInterest = null;
                            TLALogger.debug("MainActivity::onResumeFragments: [view.uri] no uri");
                            break;
                        }
                        do { // just for convenience
                            final TLObjectBrief inner = fetchObjectGenericBriefFromUri(brokenSpec, null, false);
                            if (inner != null) {
                                TLALogger.debug("MainActivity::onResumeFragments: [view.uri] obj: " +
                                        CommonUtils.describe(inner));
                            }
                            if ((inner == null)) {
                                ofInterest = null;
                                break;
                            }
                            ofInterest = inner;
                        } while (false);
                        objectBrief = ofInterest;
                    } while (false);
                }
            }
            if (! handled) {
                Intent searchIntent = null;
                matchCount = 0;
                for (pos = intentCount - 1; pos >= 0; --pos) {
                    intent = allIntents.get(pos);
                    if (! Intent.ACTION_SEARCH.equals(intent.getAction())) {
                        continue;
                    }
                    ++matchCount;
                    searchIntent = intent;
                }
                // Unlike the other branches, handled is set only once a non-empty query is found.
                // A search intent without extras or query therefore lets the public-search and
                // shared-content scans still run.
                if (matchCount != 0) {
                    do { // just for convenience
                        final String ofInterest;
                        final Bundle extras = searchIntent.getExtras();
                        if (extras == null) {
                            ofInterest = null;
                            TLALogger.debug("MainActivity::onResumeFragments: [search] no extras");
                            break;
                        }
                        DeviceUtils.prepareBundle(extras);
                        final String query = extras.getString("query");
                        if (CommonUtils.isEmpty(query)) {
                            ofInterest = null;
                            TLALogger.debug("MainActivity::onResumeFragments: [search] no query");
                            break;
                        }
                        // Only a non-empty query reaches the recent-suggestions store.
                        SceneSearchRecentSuggestionProvider.getSuggestions(getApplicationContext()).
                                saveRecentQuery(query, null);
                        ofInterest = query;
                        TLALogger.debug("MainActivity::onResumeFragments: [search] q[" + ofInterest + "]");
                        searchQuery = ofInterest;
                        handled = true;
                    } while (false);
                }
            }
            if (! handled) {
                Intent publicSearchIntent = null;
                matchCount = 0;
                for (pos = intentCount - 1; pos >= 0; --pos) {
                    intent = allIntents.get(pos);
                    if (! "com.raldator.android.action.search.public".equals(intent.getAction())) {
                        continue;
                    }
                    ++matchCount;
                    publicSearchIntent = intent;
                }
                if (matchCount != 0) {
                    do { // just for convenience
                        final String ofInterest;
                        final Bundle extras = publicSearchIntent.getExtras();
                        if (extras == null) {
                            ofInterest = null;
                            TLALogger.debug("MainActivity::onResumeFragments: [search.public] no extras");
                            break;
                        }
                        DeviceUtils.prepareBundle(extras);
                        String query;
                        query = extras.getString("query");
                        if (CommonUtils.isEmpty(query)) {
                            TLALogger.debug("MainActivity::onResumeFragments: [search.public] no query");
                        }
                        // A missing or empty public query is accepted as "". It is still saved to
                        // recent suggestions, and the user-scenes search then runs with an empty
                        // string.
                        query = CommonUtils.emptyIfNull(query);
                        SceneSearchRecentSuggestionProvider.getSuggestions(getApplicationContext()).
                                saveRecentQuery(query, null);
                        ofInterest = query;
                        TLALogger.debug("MainActivity::onResumeFragments: [search.public] q[" + ofInterest + "]");
                        publicQuery = ofInterest;
                        handled = true;
                    } while (false);
                }
            }
            if (! handled) {
                Intent extContentIntent = null;
                matchCount = 0;
                for (pos = intentCount - 1; pos >= 0; --pos) {
                    intent = allIntents.get(pos);
                    if (! Intent.ACTION_SEND.equals(intent.getAction())) {
                        continue;
                    }
                    ++matchCount;
                    extContentIntent = intent;
                }
                if (matchCount != 0) {
                    // Shared content claims the intents even when it fails validation.
                    // externalContent then stays null and nothing is executed for it.
                    handled = true;
                    do { // just for convenience
                        ParamsContentExternal ofInterest;
                        ofInterest = ParamsContentExternal.forIntent(extContentIntent);
                        if (! CommonUtils.acceptsAtLevel(ofInterest, TLALogger.getLogger(), 0)) {
                            ofInterest = null;
                            TLALogger.debug("MainActivity::onResumeFragments: [ext.cont] invalid content: " + extContentIntent);
                            break;
                        }
                        TLALogger.debug("MainActivity::onResumeFragments: [ext.cont] content: " + ofInterest);
                        externalContent = ofInterest;
                    } while (false);
                }
            }
        }
        // Order of execution: an object link wins, then shared content, and only with a logged-in
        // account the uploads list or a search. Without an account, links and content are parked
        // for tryLogin, while uploads and search requests are not acted on.
        final boolean accountDone = getTLAApplication().getConnector().isLoggedIn(false);
        if (objectBrief != null) {
            TLALogger.debug("MainActivity::onResumeFragments: [execute] will show object: " +
                    CommonUtils.describe(objectBrief));
            if (! accountDone) {
                TLALogger.debug("MainActivity::onResumeFragments: [execute] obj - not logged in - will delay");
                // Parked so that tryLogin opens the object right after the next successful login.
                this.pendingLogin = ParamsAfterLogin.forBrief(objectBrief);
                findOverflowButtonView();
            } else {
                // Opened with source type LINK, the same way tryLogin replays a parked brief.
                final ParamsViewerObjectGeneric params = ParamsViewerObjectGeneric.forBrief(objectBrief, ObjectGenericSourceType.LINK);
                showObjectGeneric(params, null, null, false);
            }
        } else if (externalContent != null) {
            TLALogger.debug("MainActivity::onResumeFragments: [execute] will use content: " +
                    externalContent);
            do {
                if (! accountDone) {
                    TLALogger.debug("MainActivity::onResumeFragments: [execute] content - not logged in - will delay");
                    // Parked so that tryLogin hands the content to handleContentExternal after the
                    // next successful login.
                    this.pendingLogin = ParamsAfterLogin.forContent(externalContent);
                    findOverflowButtonView();
                    break;
                }
                handleContentExternal(externalContent);
            } while (false);
        } else if (accountDone) {
            if (showMyUploads) {
                goMyUploadsFragment(objectGeneric, null);
            } else if (searchQuery != null) {
                final FragmentSearchSummary.Params params =
                        FragmentSearchSummary.Params.fromQuery(searchQuery);
                final FragmentNavigator navigator = getNavigator();
                // Uses flag value 2 when isSearchShown() is true and 1 otherwise, always ORed with
                // 0x20, e.g. 2 | 0x20 = 0x22.
                final int flags = isSearchShown() ? 2 : 1;
                navigator.go(FragmentSearchSummary.class, flags | 0x20, params, null);
            } else if (publicQuery != null) {
                this.showUserScenesSearch(publicQuery);
            }
        }

        // Runs after any navigation above. When determineActionBarContainerView returns false, the
        // uploads list opens with no top object and TransitionAnimation.NONE.
        if (! determineActionBarContainerView()) {
            goMyUploadsFragment((TLObjectGeneric) null, FragmentNavigator.TransitionAnimation.NONE);
        }
    }

    /**
     * Opens the uploads list with no top object and a null transition. tryLogin calls it on every
     * successful login.
     */
    private void goLoggedInUserFragment() {
        TLALogger.debug("MainActivity::goLoggedInUserFragment:");

        goMyUploadsFragment((TLObjectGeneric) null, null);
    }

    /**
     * Returns FRAGMENT when the host is a MainActivity and the navigation succeeded. Returns
     * ACTIVITY when an intent to this class was started instead, carrying the my-uploads action
     * and ofInterest under extraObjectKey for onFragmentsResumed to read. Returns null when the
     * fragment has no host activity, the navigation failed or startActivity threw.
     */
    public static ShowType showMyUploads(final BaseFragment sender, final TLObjectGeneric ofInterest,
                                         final FragmentNavigator.TransitionAnimation ta) {
        final String tag = "MainActivity::showMyUploads";
        final TLActivityBase hostActivity = getActivityFromFragment(sender, tag);
        final ShowType retVal;
        do {
            if (hostActivity == null) {
                retVal = null;
                break;
            }
            if (hostActivity instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) hostActivity;
                if (! mainActivity.goMyUploadsFragment(ofInterest, ta)) {
                    TLALogger.debug(tag + ": goMyUploadsFragment failed");
                    retVal = null;
                    break;
                }
                retVal = ShowType.FRAGMENT;
                break;
            }

            try {
                final Intent intent = new Intent(hostActivity, MainActivity.class);
                intent.setAction("com.raldator.android.action.show.my_uploads");
                intent.putExtra(extraObjectKey, ofInterest);
                hostActivity.startActivity(intent);
            } catch (final Throwable e) {
                TLALogger.error(tag + ": startActivity failed", e);
                retVal = null;
                break;
            }
            retVal = ShowType.ACTIVITY;
        } while (false);
        return (retVal);
    }

    /**
     * Opens FragmentUserScenes for the brief that getBriefIfActive(false) returns, with ofInterest
     * as the top object, and returns the navigator's result. All the FragmentUserScenes helpers
     * here pass flag value 20 and differ only in how their params are built.
     */
    boolean goMyUploadsFragment(final TLObjectGeneric ofInterest, final FragmentNavigator.TransitionAnimation ta) {
        TLALogger.debug("MainActivity::goMyUploadsFragment: a=" + ta);
        final FragmentUserScenes.Params params =
                FragmentUserScenes.Params.ofUser(getTLAApplication().getConnector().getBriefIfActive(false));
        params.topObject = ofInterest;
        return (getNavigator().go(FragmentUserScenes.class, 20, params, ta));
    }

    /**
     * Same as goMyUploadsFragment, but the params come from ofUserVideos.
     */
    boolean goMyVideosFragment(final TLObjectGeneric ofInterest, final FragmentNavigator.TransitionAnimation ta) {
        TLALogger.debug("MainActivity::goMyVideosFragment: a=" + ta);
        final FragmentUserScenes.Params params =
                FragmentUserScenes.Params.ofUserVideos(getTLAApplication().getConnector().getBriefIfActive(false));
        params.topObject = ofInterest;
        return (getNavigator().go(FragmentUserScenes.class, 20, params, ta));
    }

    /**
     * Same as goMyUploadsFragment, but the params come from ofUserTouches.
     */
    boolean goMyTouchesFragment(final TLObjectGeneric ofInterest, final FragmentNavigator.TransitionAnimation ta) {
        TLALogger.debug("MainActivity::goMyTouchesFragment: a=" + ta);
        final FragmentUserScenes.Params params =
                FragmentUserScenes.Params.ofUserTouches(getTLAApplication().getConnector().getBriefIfActive(false));
        params.topObject = ofInterest;
        return (getNavigator().go(FragmentUserScenes.class, 20, params, ta));
    }

    /**
     * Lists a common stream. No top object is set, unlike the per-user variants above.
     */
    boolean goObjectListStreamCommonFragment(final TLStreamCommon streamCommon, final FragmentNavigator.TransitionAnimation ta) {
        TLALogger.debug("MainActivity::goObjectListStreamCommonFragment: stream=" + streamCommon + " a=" + ta);

        final FragmentUserScenes.Params params = FragmentUserScenes.Params.ofStream(streamCommon);
        return (getNavigator().go(FragmentUserScenes.class, 20, params, ta));
    }

    /**
     * Lists a channel's objects with no top object; public so that callers outside this package
     * can reach it.
     */
    public boolean goObjectListChannelFragment(final TLChannel channel, final FragmentNavigator.TransitionAnimation ta) {
        TLALogger.debug("MainActivity::goObjectListChannelFragment: channel: " + channel + " a=" + ta);

        final FragmentUserScenes.Params params = FragmentUserScenes.Params.ofChannel(channel);
        return (getNavigator().go(FragmentUserScenes.class, 20, params, ta));
    }

    /**
     * Turns a finished login or signup attempt into a HelperLogin.LoginError. Its code is set to
     * SUCCEEDED only when the token and profile responses are present and valid and the connector
     * accepts the new account. Every other path breaks out of the outer do-while with at most a
     * message resource and an analytics detail chosen. The block at the end then fills in the
     * message and reports the failure.
     */
    public HelperLogin.LoginError tryLogin(final TLAAccountType accountType, final HelperLogin.LoginResult loginResult) {
        TLALogger.debug("MainActivity::tryLogin: acc:" + accountType + " res:" + loginResult);
        final HelperLogin.LoginError loginError =
                new HelperLogin.LoginError();
        // 0 means no specific message was chosen; the fallback at the end then turns it into
        // R.string.error_internal.
        int messageResId = 0;
        String errorDetail = null;

        final TLAApplication application = getTLAApplication();
        do {
            // check source
            if (loginResult.target == null) {
                TLALogger.debug("MainActivity::tryLogin: no api target");
                break;
            }
            if (accountType == null) {
                TLALogger.debug("MainActivity::tryLogin: no account type");
                break;
            }
            // check presence
            if (loginResult.completion == TLRequestCompletion.SUCCESS) {
                // On SUCCESS, both requests must have non-null responses that pass accepts. Any
                // gap breaks out with no message resource, so the user sees the internal-error
                // text.
                if (loginResult.tokenRequest == null) {
                    TLALogger.debug("MainActivity::tryLogin: no token request");
                    break;
                }
                final TokenRequest.TokenResponse response = (TokenRequest.TokenResponse) loginResult.tokenRequest.getResponse();
                if (response == null) {
                    TLALogger.debug("MainActivity::tryLogin: no token response");
                    break;
                }
                if (! response.accepts(TLALogger.getLogger())) {
                    TLALogger.debug("MainActivity::tryLogin: invalid token response");
                    break;
                }
                if (loginResult.profileRequest == null) {
                    TLALogger.debug("MainActivity::tryLogin: no profile request");
                    break;
                }
                final TLUser response2 = (TLUser) loginResult.profileRequest.getResponse();
                if (response2 == null) {
                    TLALogger.debug("MainActivity::tryLogin: no profile response");
                    break;
                }
                if (! response2.accepts(TLALogger.getLogger())) {
                    TLALogger.debug("MainActivity::tryLogin: invalid profile response");
                    break;
                }
                // fill account
                final TLAAccount account = new TLAAccount();
                // The account takes its target from the login result, its tokens and expiry from
                // the token response, and its uuid and title from the profile brief. It is marked
                // LOGGED_IN before the connector receives it.
                account.brief.mTarget = loginResult.target;
                account.type = accountType;
                account.state = TLAAccountState.LOGGED_IN;
                account.accessToken = response.accessToken;
                account.expireTime = response.expiresAt;
                account.refreshToken = response.refreshToken;
                account.brief.mUuid = response2.mBrief.mUuid;
                account.brief.mTitle = response2.mBrief.mTitle;

                // add account
                if (! application.getConnector().login(account)) {
                    TLALogger.debug("MainActivity::tryLogin: login failed");
                    break;
                }
                // report success
                {
                    // These steps run only after the connector accepted the account. Stored
                    // account data is cleared, the profile's feature set is saved, and the signup
                    // counters are recorded.
                    application.getPrefs().clearAccountData();
                    application.getPrefs().setAppFeatures(loginResult.profile);
                    application.getCounters().recordSignup(loginResult.signup, loginResult.inviteSet, loginResult.pwdSet);
                    if (loginResult.signup) {
                        application.getPrefs().setSignedUp(true);
                        // A fresh signup marks the prefs as signed up and refreshes the side menu
                        // returned by uninstallActionBarFixture.
                        final SideMenu sideMenu = uninstallActionBarFixture();
                        sideMenu.refreshMenu();
                    }
                    // Navigation comes before the reports and before any parked action is
                    // replayed, so a replayed object or content opens after the uploads list.
                    goLoggedInUserFragment();

                    final EngineReportDebug.Event engineEvent;
                    do {
                        EngineReportDebug.Event inner = null;
                        // Picks the signup or login variant for each account type. A type outside
                        // these four leaves the event null.
                        switch (accountType) {
                            case NATIVE: {
                                inner = (loginResult.signup) ?
                                        EngineReportDebug.Event.SIGNUP_VIA_EMAIL :
                                        EngineReportDebug.Event.LOGGED_VIA_EMAIL;
                                break;
                            }
                            case GOOGLE: {
                                inner = (loginResult.signup) ?
                                        EngineReportDebug.Event.SIGNUP_VIA_GOOGLE :
                                        EngineReportDebug.Event.LOGGED_VIA_GOOGLE;
                                break;
                            }
                            case FB: {
                                inner = (loginResult.signup) ?
                                        EngineReportDebug.Event.SIGNUP_VIA_FACEBOOK :
                                        EngineReportDebug.Event.LOGGED_VIA_FACEBOOK;
                                break;
                            }
                            case TWITTER: {
                                inner = (loginResult.signup) ?
                                        EngineReportDebug.Event.SIGNUP_VIA_TWITTER :
                                        EngineReportDebug.Event.LOGGED_VIA_TWITTER;
                                break;
                            }
                        }
                        engineEvent = inner;
                    } while (false);
                    application.getEngineReportDebug().reportEvent(
                            engineEvent);
                    final EngineReportAnalytics reportAnalytics = application.getEngineReportAnalytics();
                    if (reportAnalytics != null) {
                        final Object roleSet;
                        do {
                            // roleSet joins the non-empty permission strings with ", ", e.g.
                            // ["admin", "", "editor"] gives "admin, editor". An empty list, or one
                            // with only empty strings, leaves Special.UNDEFINED.
                            Object inner = EngineReportAnalytics.Special.UNDEFINED;
                            if (! CommonUtils.isEmpty(response2.mPermissionsRaw)) {
                                final StringBuilder temp = new StringBuilder();
                                for (final String role : response2.mPermissionsRaw) {
                                    if (! CommonUtils.isEmpty(role)) {
                                        if (temp.length() > 0) {
                                            temp.append(", ");
                                        }
                                        temp.append(role);
                                    }
                                }
                                if (temp.length() > 0) {
                                    inner = temp.toString();
                                }
                            }
                            roleSet = inner;
                        } while (false);
                        // A signup sends SIGNED_UP first. Every success then sends LOGGED_IN, and
                        // both records carry the same roleSet.
                        if (loginResult.signup) {
                            final EngineReportAnalytics.EventRecord signedUpRecord =
                                    EngineReportAnalytics.EventRecord.create(EngineReportAnalytics.Event.SIGNED_UP,
                                            accountType);
                            signedUpRecord.params.put("agreedToWeekly",
                                    EngineReportAnalytics.BooleanYesNo.fromBoolean(loginResult.sendStats));
                            signedUpRecord.params.put("has invite code", loginResult.inviteSet);
                            // Has three possible values: true when a password was set, false when
                            // one was allowed but not set, and UNDEFINED when setting one was not
                            // allowed.
                            signedUpRecord.params.put("set password",
                                    (loginResult.pwdSet) ? true :
                                            ((loginResult.pwdAllowed) ? false : EngineReportAnalytics.Special.UNDEFINED));
                            signedUpRecord.params.put("role wish", (loginResult.roleRequest != null) ?
                                    loginResult.roleRequest : EngineReportAnalytics.Special.UNDEFINED);
                            signedUpRecord.params.put("role set", roleSet);
                            reportAnalytics.reportRecord(signedUpRecord);
                        }

                        final EngineReportAnalytics.EventRecord loggedInRecord =
                                EngineReportAnalytics.EventRecord.create(EngineReportAnalytics.Event.LOGGED_IN,
                                        accountType);
                        loggedInRecord.params.put("role set", roleSet);
                        reportAnalytics.reportRecord(loggedInRecord);
                    }

                    // The parked action is cleared before it runs, so it is replayed at most once.
                    // It is dropped without running if it fails acceptsAtLevel.
                    if (this.pendingLogin != null) {
                        final ParamsAfterLogin stored = this.pendingLogin;
                        this.pendingLogin = null;
                        do {
                            if (! CommonUtils.acceptsAtLevel(stored, TLALogger.getLogger(), 0)) {
                                break;
                            }
                            switch (stored.action) {
                                case SHOW_OBJECT_GENERIC : {
                                    final ParamsViewerObjectGeneric params =
                                            ParamsViewerObjectGeneric.forBrief(stored.brief, ObjectGenericSourceType.LINK);
                                    showObjectGeneric(params, null, null, false);
                                    break;
                                }
                                case USE_CONTENT_EXTERNAL : {
                                    handleContentExternal(stored.content);
                                    break;
                                }
                            }
                        } while (false);
                    }
                }
                // Set only here; every other path leaves the failure handling at the end to run.
                loginError.code = HelperLogin.Code.SUCCEEDED;
                break;
            }
            // check error
            if (loginResult.completion == null) {
                TLALogger.debug("MainActivity::tryLogin: no completion code");
                break;
            }
            // A null completion and ERROR_INTERNAL choose no message, so they end with
            // R.string.error_internal and the detail "internal error". Parse and network errors
            // get their own message and detail.
            if (loginResult.completion == TLRequestCompletion.ERROR_INTERNAL) {
                TLALogger.debug("MainActivity::tryLogin: was internal error");
                break;
            }
            if (loginResult.completion == TLRequestCompletion.ERROR_PARSE) {
                TLALogger.debug("MainActivity::tryLogin: parsing failed");
                messageResId = R.string.error_parse;
                errorDetail = "parse failed";
                break;
            }
            if (loginResult.completion == TLRequestCompletion.ERROR_NETWORK) {
                TLALogger.debug("MainActivity::tryLogin: network failed");
                messageResId = R.string.error_network;
                errorDetail = "network error";
                break;
            }
            // The remaining completions are API failures, checked in order: invite code, then
            // token request, then profile request. The first failing stage decides the message.
            // Every inner break leads to the outer break below, so later stages are not examined.
            do {
                // check invite code
                if (loginResult.inviteRequest != null) {
                    // A failed invite lookup, or a response other than VALID, points the user at
                    // the invite code field. The detail is the server's description, or "HTTP "
                    // plus the status code, e.g. "HTTP 503", when no error details came back.
                    if (loginResult.inviteRequest.getCompletion() != TLRequestCompletion.SUCCESS) {
                        final ErrorDetails inner = loginResult.inviteRequest.getErrorDetails();
                        TLALogger.debug("MainActivity::tryLogin: [API] get invite code info request failed: " + inner);
                        messageResId = R.string.error_signup_invitecode_unsupported_backend;
                        loginError.info = HelperLogin.InfoType.INVITE_CODE;
                        if (inner == null) {
                            errorDetail = "HTTP " + loginResult.inviteRequest.getStatusCode();
                        } else {
                            errorDetail = inner.description;
                        }
                        break;
                    }
                    if (loginResult.inviteRequest.getResponse() != TLApiRequestInviteCodeGetInfo.Response.VALID) {
                        TLALogger.debug("MainActivity::tryLogin: [API] invite code seems to be invalid");
                        messageResId = R.string.error_signup_invitecode_invalid_backend;
                        loginError.info = HelperLogin.InfoType.INVITE_CODE;
                        errorDetail = "Invite code is invalid";
                        break;
                    }
                }

                // check token
                if (loginResult.tokenRequest == null) {
                    TLALogger.debug("MainActivity::tryLogin: [API] no token request");
                    break;
                }
                if (loginResult.tokenRequest.getCompletion() != TLRequestCompletion.SUCCESS) {
                    final ErrorDetails errorDetails = loginResult.tokenRequest.getErrorDetails();
                    TLALogger.debug("MainActivity::tryLogin: [API] token request failed: " + errorDetails);
                    // Default message for a failed token request. It is replaced below for known
                    // error codes, and the detail is the server's description when one exists.
                    messageResId = R.string.error_service_unavailable;
                    if (errorDetails == null) {
                        errorDetail = "HTTP " + loginResult.tokenRequest.getStatusCode();
                        break;
                    }
                    errorDetail = errorDetails.description;
                    // Codes are checked in this order: expired and invalid_email apply to both
                    // flows, user_exists and the two password codes only to signup, unknown_user
                    // and account_locked only to login, and validation_error or access_denied to
                    // both.
                    if ("expired".equals(errorDetails.code)) {
                        messageResId = R.string.error_timestamp;
                        break;
                    }
                    if ("invalid_email".equals(errorDetails.code)) {
                        TLALogger.debug("MainActivity::tryLogin: [API] invalid email");
                        messageResId = R.string.error_signup_email_invalid_backend;
                        loginError.info = HelperLogin.InfoType.EMAIL;
                        break;
                    }
                    if (loginResult.signup) {
                        // signup cases
                        if ("user_exists".equals(errorDetails.code)) {
                            TLALogger.debug("MainActivity::tryLogin: [API] user exists");
                            messageResId = R.string.error_signup_user_exists;
                            loginError.info = HelperLogin.InfoType.EMAIL;
                            break;
                        }
                        if ("password_too_short".equals(errorDetails.code)) {
                            TLALogger.debug("MainActivity::tryLogin: [API] password is too short");
                            messageResId = R.string.error_signup_password_too_short;
                            loginError.info = HelperLogin.InfoType.PASSWORD;
                            break;
                        }
                        if ("password_invalid".equals(errorDetails.code)) {
                            TLALogger.debug("MainActivity::tryLogin: [API] password is invalid");
                            messageResId = R.string.error_signup_password_invalid;
                            loginError.info = HelperLogin.InfoType.PASSWORD;
                            break;
                        }
                    } else {
                        // login cases
                        if ("unknown_user".equals(errorDetails.code)) {
                            // The two login-only outcomes also set loginError.code. For example,
                            // "unknown_user" yields UNKNOWN_USER with the PASSWORD field and the
                            // invalid-credentials message.
                            TLALogger.debug("MainActivity::tryLogin: [API] unknown user");
                            loginError.info = HelperLogin.InfoType.PASSWORD;
                            loginError.code = HelperLogin.Code.UNKNOWN_USER;
                            messageResId = R.string.error_login_credentials_invalid;
                            break;
                        }
                        if ("account_locked".equals(errorDetails.code)) {
                            TLALogger.debug("MainActivity::tryLogin: [API] account locked");
                            messageResId = R.string.error_signup_account_locked;
                            loginError.info = HelperLogin.InfoType.EMAIL;
                            loginError.code = HelperLogin.Code.ACCOUNT_LOCKED;
                            break;
                        }
                    }
                    if (("validation_error".equals(errorDetails.code)) ||
                            ("access_denied".equals(errorDetails.code))) {
                        TLALogger.debug("MainActivity::tryLogin: [API] invalid credentials");
                        do {
                            // Only NATIVE accounts switch to the invalid-credentials message and
                            // flag the password field. Other types keep the service-unavailable
                            // message with no field flagged.
                            if (accountType != TLAAccountType.NATIVE) {
                                break;
                            }
                            loginError.info = HelperLogin.InfoType.PASSWORD;
                            messageResId = R.string.error_login_credentials_invalid;
                        } while (false);
                        break;
                    }
                    // Any other token error code keeps the service-unavailable message and the
                    // server's description.
                    break;
                }

                // check profile
                if (loginResult.profileRequest == null) {
                    TLALogger.debug("MainActivity::tryLogin: [API] no profile request");
                    break;
                }
                {
                    // Reaching this block means the token request succeeded, so the profile
                    // request is taken as the failed one. The message is service-unavailable, and
                    // errorDetail stays null, which the analytics below report as "internal
                    // error".
                    final ErrorDetails errorDetails = loginResult.profileRequest.getErrorDetails();
                    TLALogger.debug("MainActivity::tryLogin: [API] profile request failed: " + errorDetails);
                    messageResId = R.string.error_service_unavailable;
                    break;
                }
            } while (false);
            // Ends the outer loop after the API checks, so control always reaches the failure
            // handling below.
            break;
        } while (false);
        if (loginError.code != HelperLogin.Code.SUCCEEDED) {
            // A message already on loginError is kept. Otherwise messageResId is resolved to text,
            // or error_internal when it is 0.
            if (TextUtils.isEmpty(loginError.message)) {
                final int finalMessage = (messageResId <= 0) ? R.string.error_internal : messageResId;
                loginError.message = getString(finalMessage);
            }
            final EngineReportAnalytics reportAnalytics = getTLAApplication().getEngineReportAnalytics();
            if (reportAnalytics != null) {
                // Failed signups are reported as SIGNUP_FAILED under the key "error", failed
                // logins as LOGIN_FAILED under "loginError".
                if (TextUtils.isEmpty(errorDetail)) {
                    errorDetail = "internal error";
                }
                final EngineReportAnalytics.EventRecord failedRecord =
                        EngineReportAnalytics.EventRecord.create(((loginResult.signup) ? EngineReportAnalytics.Event.SIGNUP_FAILED :
                                        EngineReportAnalytics.Event.LOGIN_FAILED),
                                accountType);
                failedRecord.params.put(
                        ((loginResult.signup) ? "error" : "loginError"), errorDetail);
                reportAnalytics.reportRecord(failedRecord);
            }
        }
        return (loginError);
    }

    /**
     * Opens FragmentSettings with flag value 16 and no params.
     */
    boolean goSettingsFragment(final FragmentNavigator.TransitionAnimation ta) {
        TLALogger.debug("MainActivity::goSettingsFragment: a=" + ta);
        return (getNavigator().go(FragmentSettings.class, 16, null, ta));
    }

    /**
     * Returns the SideMenu built in onCreate. tryLogin also calls it to reach the menu after a
     * signup.
     */
    @Override
    protected SideMenu uninstallActionBarFixture() {
        return (this.sideMenu);
    }

    /**
     * Returns the SideNotifications built in onCreate.
     */
    @Override
    protected SideNotifications installActionBarFixture() {
        return (this.sideNotifications);
    }

    /**
     * Sends validated shared content into scene editing and reports GOT_CONTENT_EXTERNAL with
     * yes/no flags for the branch taken. It returns true only when the edit or create screen was
     * shown. With no draft uuid, an image opens a new scene built from its uri and anything else
     * goes to showCreateScene. With a draft, that draft opens for editing with the content
     * attached.
     */
    private boolean handleContentExternal(final ParamsContentExternal params) {
        final String tag = "MainActivity::handleContentExternal";
        TLALogger.debug(tag + ": content: " + params);

        boolean retVal;
        do {
            if (params == null) {
                TLALogger.debug(tag + ": no content");
                retVal = false;
                break;
            }
            if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0)) {
                TLALogger.debug(tag + ": invalid content");
                retVal = false;
                break;
            }

            // The draft uuid decides the branch: an empty value means there is no draft in
            // progress.
            final String crudeDraft = getTLAApplication().getDataProvider().getDrafts().getDraftUuid();
            if (CommonUtils.isEmpty(crudeDraft)) {
                if (params.type == ParamsContentExternal.Type.IMAGE) {
                    final EngineReportAnalytics reportAnalytics = getTLAApplication().getEngineReportAnalytics();
                    if (reportAnalytics != null) {
                        final EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
                        record.event = EngineReportAnalytics.Event.GOT_CONTENT_EXTERNAL;
                        // A new image is reported with mainImage YES and every other flag NO.
                        record.params.put("mainImage", EngineReportAnalytics.BooleanYesNo.YES);
                        record.params.put("imageTag", EngineReportAnalytics.BooleanYesNo.NO);
                        record.params.put("link", EngineReportAnalytics.BooleanYesNo.NO);
                        record.params.put("text", EngineReportAnalytics.BooleanYesNo.NO);
                        reportAnalytics.reportRecord(record);
                    }
                    do {
                        final FragmentEditScene.Params temp =
                                FragmentEditScene.Params.ofImage(params.uri, ContentSourceType.EXTERNAL);
                        // showEditScene returning null is the failure case and maps to false.
                        if (EditSceneActivity.showEditScene(this, temp, null) == null) {
                            TLALogger.debug(tag + ": new.image - showEditScene failed");
                            retVal = false;
                            break;
                        }
                        retVal = true;
                    } while (false);
                } else {
                    final EngineReportAnalytics reportAnalytics = getTLAApplication().getEngineReportAnalytics();
                    if (reportAnalytics != null) {
                        final EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
                        record.event = EngineReportAnalytics.Event.GOT_CONTENT_EXTERNAL;
                        // Non-image content without a draft is reported as text only.
                        record.params.put("mainImage", EngineReportAnalytics.BooleanYesNo.NO);
                        record.params.put("imageTag", EngineReportAnalytics.BooleanYesNo.NO);
                        record.params.put("link", EngineReportAnalytics.BooleanYesNo.NO);
                        record.params.put("text", EngineReportAnalytics.BooleanYesNo.YES);
                        reportAnalytics.reportRecord(record);
                    }
                    if (EditSceneActivity.showCreateScene(this, params, null) == null) {
                        TLALogger.debug(tag + ": new - showCreateScene failed");
                        retVal = false;
                        break;
                    }
                    retVal = true;
                }
            } else {
                final EngineReportAnalytics reportAnalytics = getTLAApplication().getEngineReportAnalytics();
                if (reportAnalytics != null) {
                    final EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
                    record.event = EngineReportAnalytics.Event.GOT_CONTENT_EXTERNAL;
                    record.params.put("mainImage", EngineReportAnalytics.BooleanYesNo.NO);
                    // Content added to an existing draft reports an image as an image tag rather
                    // than the main image. text is YES only when the content carries non-empty
                    // text.
                    record.params.put("imageTag",
                            ((params.type == ParamsContentExternal.Type.IMAGE) ?
                                    EngineReportAnalytics.BooleanYesNo.YES : EngineReportAnalytics.BooleanYesNo.NO));
                    record.params.put("link", EngineReportAnalytics.BooleanYesNo.NO);
                    record.params.put("text", ((! CommonUtils.isEmpty(params.text)) ?
                            EngineReportAnalytics.BooleanYesNo.YES : EngineReportAnalytics.BooleanYesNo.NO));
                    reportAnalytics.reportRecord(record);
                }

                do {
                    final FragmentEditScene.Params editParams = FragmentEditScene.Params.ofEdit(crudeDraft);
                    // The external content travels on the edit params, so the editor that opens
                    // the existing draft receives it.
                    editParams.externalContent = params;
                    if (EditSceneActivity.showEditScene(this, editParams, null) == null) {
                        TLALogger.debug(tag + ": existing - showEditScene failed");
                        retVal = false;
                        break;
                    }
                    retVal = true;
                } while (false);
            }
        } while (false);
        return (retVal);
    }
}
