/*
 * Sends the app's analytics events to Mixpanel, using one token and client label for the PRODUCT
 * target and another for every other target. reportRecord and reportEvent drop events while
 * disabled, queue them while paused, and otherwise pass them to doSendEvent; adjustEngine replays
 * or discards that queue whenever target, enabled or paused changes. Each send turns the parameter
 * map into JSON with readable names for the supported enum types, adds a snapshot of counters and
 * preference values, and tracks it through getHandle. getHandle registers super properties lazily,
 * driven by the pendingSuperPropsFlags bits that setAccountType and endSession set again.
 */
package com.raldator.android.app.analytics;

import android.os.Build;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.raldator.android.app.AppCounters;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLABitmapUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.ObjectTypeCounters;
import com.raldator.android.data.StatUploadingTags;
import com.raldator.common.http.TLHttpCallCounter;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.protocol.TLUserRole;
import com.raldator.common.protocol.TLVideoQuality;
import com.raldator.common.root.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineMixpanel implements EngineReportAnalytics {

    /**
     * Source of the counters, preferences, HTTP engine, resources and version values read on every
     * send.
     */
    private final TLAApplication app;

    /**
     * Token and client pairs are chosen in getHandle: the product ones when target is PRODUCT, the
     * plain ones for any other target.
     */
    private final String token;
    private final String productToken;

    private final String client;
    private final String productClient;

    /**
     * Holds EventRecord objects only while enabled and paused. adjustEngine clears it when the
     * target changes or analytics is disabled, and drains it on resume.
     */
    private final ArrayList pendingEvents = new ArrayList<>();

    private boolean enabled;
    private boolean paused;

    /**
     * Last handle returned by getHandle, kept weak so flush() can reach it without creating one.
     * It is set to null on a target change so the old project's handle is flushed but no longer
     * used.
     */
    private WeakReference mixpanelRef;
    /**
     * Built once by getSuperAppProps and reused for both targets.
     */
    private JSONObject superAppProps;

    // Super properties still to be registered, one bit per target (product / other):
    // app and client (1, 2), extra props (4, 8), locale (16, 32).
    private int pendingSuperPropsFlags = 63;

    private TLApiTarget target;

    /**
     * Accumulates the "logged in via" entry. It is registered as a super property whenever bit 4
     * or 8 of pendingSuperPropsFlags is set for the current target.
     */
    private JSONObject extraProps = new JSONObject();

    /**
     * Reused buffer with one slot per TLHttpCallCounter.Table value, refilled by copyCurrentCounts
     * on each send.
     */
    private long[] apiCallCounts = new long[TLHttpCallCounter.Table.values().length];

    /**
     * The flag mask already starts with all six bits set, so the setAccountType call at the end
     * only stores the "logged in via" value for the first registration.
     */
    public EngineMixpanel(TLAApplication app, String productToken, String token, String productClient,
            String client, TLApiTarget target, boolean enabled, TLAAccountType loggedInAccountType) {
        this.app = app;
        this.productToken = productToken;
        this.token = token;
        this.productClient = productClient;
        this.client = client;
        this.target = target;
        this.enabled = enabled;
        TLALogger.info("EngineMixpanel::EngineMixpanel: t=" + this.target + " e=" + this.enabled + " v=[4.9.2]");
        setAccountType(loggedInAccountType);
    }

    @Override
    public void setAnalyticsEnabled(boolean v) {
        DeviceUtils.trace("EngineMixpanel::setEnabled");
        adjustEngine(this.target, v, paused);
    }

    @Override
    public void setDebugMode(boolean v) {
        DeviceUtils.trace("EngineMixpanel::setPaused");
        adjustEngine(this.target, this.enabled, v);
    }

    @Override
    public void flush() {
        DeviceUtils.trace("EngineMixpanel::flush");
        flushReference(mixpanelRef);
    }

    @Override
    public void reportRecord(EventRecord eventRecord) {
        DeviceUtils.trace("EngineMixpanel::sendEvent");
        if (!enabled) {
            return;
        }
        if (eventRecord == null) {
            TLALogger.info("EngineMixpanel::sendEvent: no data");
            return;
        }
        if (eventRecord.event == null) {
            TLALogger.info("EngineMixpanel::sendEvent: no event");
            return;
        }
        if (paused) {
            pendingEvents.add(eventRecord);
            return;
        }
        // eventName returns null for events it has no name for, and doSendEvent then logs and
        // drops the event.
        doSendEvent(eventName(eventRecord.event), eventRecord.params);
    }

    @Override
    public void reportEvent(Event event) {
        DeviceUtils.trace("EngineMixpanel::sendEventEmpty");
        if (!enabled) {
            return;
        }
        if (event == null) {
            TLALogger.info("EngineMixpanel::sendEventEmpty: no event");
            return;
        }
        if (paused) {
            EventRecord record = new EventRecord();
            record.event = event;
            pendingEvents.add(record);
            return;
        }
        doSendEvent(eventName(event), null);
    }

    @Override
    public void setAccountType(TLAAccountType type) {
        try {
            extraProps.put("logged in via", accountTypeName(type));
        } catch (Exception e) {
            TLALogger.error("EngineMixpanel::setLoggedInAccountType: failed", e);
        }
        // Sets bits 4 and 8, so the next getHandle call for each target registers the updated
        // extraProps again.
        pendingSuperPropsFlags |= 12;
    }

    @Override
    public void endSession() {
        // Sets bits 16 and 32, so the UI language is read again and registered for each target on
        // its next send after the session ends.
        pendingSuperPropsFlags |= 48;
    }

    /**
     * Applies a new target, enabled and paused state in a fixed order. It returns early when
     * nothing changes. On a target change it drops the old handle and queue, then stores the new
     * state. A disable clears the queue and flushes. Finally, if the engine is enabled and not
     * paused, it replays whatever is still queued.
     */
    private void adjustEngine(TLApiTarget t, boolean e, boolean p) {
        boolean newTarget = this.target != t;
        if (!newTarget && this.enabled == e && this.paused == p) {
            return;
        }
        TLALogger.info("EngineMixpanel::adjustEngine: t=" + t + " e=" + e + " p=" + p + " (was t=" + this.target
                + ", e=" + this.enabled + " p=" + this.paused + ")");
        // mixpanelRef is nulled before the flush so the next getHandle builds a reference for the
        // new token. Queued events are discarded here so they are not sent to the new target's
        // project.
        if (newTarget) {
            WeakReference oldRef = this.mixpanelRef;
            this.mixpanelRef = null;
            flushReference(oldRef);
            this.pendingEvents.clear();
        }
        this.target = t;
        this.enabled = e;
        this.paused = p;
        if (!this.enabled) {
            this.pendingEvents.clear();
            // After a target change mixpanelRef is already null here, so this flush does nothing;
            // only a disable on an unchanged target flushes the current handle.
            flushReference(this.mixpanelRef);
        }
        // Example: with three records queued, setDebugMode(false) arrives as adjustEngine(target,
        // true, false); no return, no target change, and all three are sent in queue order.
        if (this.enabled && !this.paused && !CommonUtils.isEmpty(this.pendingEvents)) {
            TLALogger.info("EngineMixpanel::adjustEngine: send pending events. cnt=" + this.pendingEvents.size());
            // The queue is copied and emptied before sending, so it is already empty while the
            // replayed events go out.
            ArrayList pending = new ArrayList();
            pending.addAll(this.pendingEvents);
            this.pendingEvents.clear();
            Iterator iterator = pending.iterator();
            while (iterator.hasNext()) {
                EventRecord rec = (EventRecord) iterator.next();
                doSendEvent(eventName(rec.event), rec.params);
            }
            TLALogger.info("EngineMixpanel::adjustEngine: sent pending events. cnt=" + pending.size());
        }
    }

    /**
     * Handles both a null reference and one whose handle has been collected.
     */
    private static void flushReference(WeakReference handleRef) {
        MixpanelAPI handle;
        if (handleRef != null) {
            handle = (MixpanelAPI) handleRef.get();
        } else {
            handle = null;
        }
        if (handle != null) {
            handle.flush();
        }
    }

    /**
     * Asks MixpanelAPI for the instance for the current token on every call, then registers only
     * the super property groups whose bit for this target is still pending. Example: target
     * PRODUCT with flags 63 registers app props plus productClient (clears 1), extraProps (clears
     * 4) and lang (clears 16), leaving 42. A later send on another target clears 2, 8 and 32,
     * leaving 0.
     */
    private MixpanelAPI getHandle() {
        int propsFlag;
        String currentToken = target == TLApiTarget.PRODUCT ? productToken : token;
        MixpanelAPI handle = MixpanelAPI.getInstance(app, currentToken);
        // The weak reference is replaced only when getInstance returns a different object than the
        // one it holds.
        if (mixpanelRef == null || mixpanelRef.get() != handle) {
            mixpanelRef = new WeakReference(handle);
        }
        if (target == TLApiTarget.PRODUCT) {
            propsFlag = 1;
        } else {
            propsFlag = 2;
        }
        // App version, build number and device, plus the target's client label. A failed client
        // put still registers the empty props object and clears the bit.
        if ((pendingSuperPropsFlags & propsFlag) != 0) {
            handle.registerSuperProperties(getSuperAppProps());
            JSONObject props = new JSONObject();
            try {
                String str;
                String str2 = "client";
                if (target == TLApiTarget.PRODUCT) {
                    str = productClient;
                } else {
                    str = this.client;
                }
                props.put(str2, str);
            } catch (JSONException e) {
                TLALogger.warn("EngineMixpanel::getHandle: set client failed", e);
            }
            handle.registerSuperProperties(props);
            pendingSuperPropsFlags &= ~propsFlag;
        }
        if (target == TLApiTarget.PRODUCT) {
            propsFlag = 4;
        } else {
            propsFlag = 8;
        }
        // If extraProps were null, the bit would stay set and be tried again on the next send.
        if (this.extraProps != null && (pendingSuperPropsFlags & propsFlag) != 0) {
            handle.registerSuperProperties(this.extraProps);
            pendingSuperPropsFlags &= ~propsFlag;
        }
        if (target == TLApiTarget.PRODUCT) {
            propsFlag = 16;
        } else {
            propsFlag = 32;
        }
        if ((pendingSuperPropsFlags & propsFlag) != 0) {
            // Builds language and country, for example "en" and "US" give "en_US"; an empty
            // country leaves just "en".
            Locale loc = app.getResources().getConfiguration().locale;
            String lang = loc.getLanguage();
            String country = loc.getCountry();
            if (!CommonUtils.isEmpty(country)) {
                lang = lang + "_" + country;
            }
            JSONObject prop = new JSONObject();
            try {
                prop.put("lang", lang);
            } catch (JSONException e2) {
                TLALogger.warn("EngineMixpanel::getHandle: ui lang failed", e2);
            }
            handle.registerSuperProperties(prop);
            pendingSuperPropsFlags &= ~propsFlag;
        }
        return handle;
    }

    /**
     * Copies entries with a non-empty key and a non-null value. Strings, Integers, Longs and
     * Booleans are stored as they are, and the listed enum types go through their name helpers.
     * Any other type, such as a Double, is logged and left out. A JSONException on one key is
     * logged and the loop continues with the next entry.
     */
    private JSONObject paramsMapToJson(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        if (!CommonUtils.isEmpty((Map) params)) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object val;
                String key = (String) entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    val = entry.getValue();
                    if (val != null) {
                        try {
                            if (val instanceof String) {
                                result.put(key, (String) val);
                            } else if (val instanceof Integer) {
                                result.put(key, ((Integer) val).intValue());
                            } else if (val instanceof Long) {
                                result.put(key, ((Long) val).longValue());
                            } else if (val instanceof Boolean) {
                                result.put(key, ((Boolean) val).booleanValue());
                            } else if (val instanceof TLAAccountType) {
                                // A name helper that returns null for an unmapped constant passes
                                // null to put, which leaves the key out of the result.
                                result.put(key, accountTypeName((TLAAccountType) val));
                            } else if (val instanceof ContentSourceType) {
                                result.put(key, contentSourceName((ContentSourceType) val));
                            } else if (val instanceof RemixSourceType) {
                                result.put(key, remixSourceName((RemixSourceType) val));
                            } else if (val instanceof ObjectGenericSourceType) {
                                result.put(key, genericSourceName((ObjectGenericSourceType) val));
                            } else if (val instanceof TLABitmapUtils.Orientation) {
                                result.put(key, orientationName((TLABitmapUtils.Orientation) val));
                            } else if (val instanceof BooleanYesNo) {
                                result.put(key, yesNoName((BooleanYesNo) val));
                            } else if (val instanceof Special) {
                                result.put(key, specialName((Special) val));
                            } else if (val instanceof Screen) {
                                result.put(key, screenName((Screen) val));
                            } else if (val instanceof TLSearchArea) {
                                result.put(key, searchAreaName((TLSearchArea) val));
                            } else if (val instanceof TLUserRole) {
                                result.put(key, userRoleName((TLUserRole) val));
                            } else {
                                TLALogger.info(
                                        "EngineMixpanel::paramsMapToJson: key[" + key + "] unsupported type val[" + val
                                                + "]");
                            }
                        } catch (JSONException e) {
                            TLALogger.warn("EngineMixpanel::paramsMapToJson: key[" + key + "] val[" + val + "]", e);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts the event before building its properties. Transient properties are added after the
     * caller's params in the same object, so a caller key such as "start num" is overwritten by
     * the counter value.
     */
    private void doSendEvent(String name, Map<String, Object> params) {
        if (TextUtils.isEmpty(name)) {
            TLALogger.info("EngineMixpanel::doSendEvent: no name");
            return;
        }
        this.app.getCounters().onEvent();
        JSONObject jParams = paramsMapToJson(params);
        addPropsSuperTransient(jParams);
        getHandle().track(name, jParams);
    }

    /**
     * Maps each listed Event to its tracked name. Null input and any constant not listed return
     * null, and doSendEvent drops those events.
     */
    private static String eventName(Event e) {
        String name = null;
        if (e == null) {
            TLALogger.info("EngineMixpanel::doSendEvent: no event");
            return null;
        }
        switch (e) {
            case APP_STARTED:
                name = "app: started";
                break;
            case APP_RATE_CLICKED:
                name = "app: started app rating";
                break;
            case LOGGED_IN:
                name = "app: logged in";
                break;
            case LOGGED_OUT:
                name = "app: logged out";
                break;
            case LOGIN_FAILED:
                name = "app: login failed";
                break;
            case SIGNED_UP:
                name = "app: signed up";
                break;
            case SIGNUP_FAILED:
                name = "app: sign up failed";
                break;
            case SIGNUP_CANCELED:
                name = "app: sign up cancelled";
                break;
            case INVITECODE_ACCEPTED:
                name = "app: invite accepted";
                break;
            case INVITECODE_FAILED:
                name = "app: invite failed";
                break;
            case GROUP_JOINED:
                name = "app: joined group";
                break;
            case GROUP_SHARED:
                name = "app: shared group";
                break;
            case GROUP_INVITECODE_SHOWN:
                name = "app: shown group invitecode";
                break;
            case SCENE_CREATE_CHOOSING_IMAGE_CANCELED:
                name = "app: canceled selecting image source";
                break;
            case SCENE_EDIT_NEW_STARTED:
                name = "app: started editing";
                break;
            case SCENE_EDIT_EXISTING_STARTED:
                name = "app: started reediting";
                break;
            case SCENE_EDIT_EXISTING_CANCELED:
                name = "app: canceled reediting";
                break;
            case SCENE_SHARE_STARTED:
                name = "app: started sharing screen";
                break;
            case SCENE_UPLOAD_STARTED:
                name = "app: started posting";
                break;
            case SCENE_UPLOAD_SUCCEEDED:
                name = "app: image uploaded";
                break;
            case SCENE_UPLOAD_EXISTING_SUCCEEDED:
                name = "app: updated image";
                break;
            case SCENE_UPLOAD_FAILED:
                name = "app: image upload failed";
                break;
            case SCENE_UPLOAD_PAUSED:
                name = "app: image upload paused";
                break;
            case SCENE_UPLOAD_RESUMED:
                name = "app: image upload resumed";
                break;
            case SCENE_DELETED:
                name = "app: deleted image";
                break;
            case SCENE_VISITED:
                name = "app: viewed image";
                break;
            case SCENE_TOUCHED:
                name = "app: touched scene";
                break;
            case SCENE_UNTOUCHED:
                name = "app: untouched scene";
                break;
            case SCENE_REMIX_STARTED:
                name = "app: copied to mine";
                break;
            case VIDEO_VISITED:
                name = "app: viewed video";
                break;
            case VIDEO_TOUCHED:
                name = "app: touched video";
                break;
            case VIDEO_UNTOUCHED:
                name = "app: untouched video";
                break;
            case CHANNEL_CREATED:
                name = "app: created channel";
                break;
            case CHANNEL_REMOVED:
                name = "app: deleted channel";
                break;
            case CHANNEL_RENAMED:
                name = "app: renamed channel";
                break;
            case CHANNEL_OBJECT_ADDED:
                name = "app: added to channel";
                break;
            case CHANNEL_ARRANGED:
                name = "app: rearranged channel";
                break;
            case SLIDESHOW_VIDEWED:
                name = "app: viewed slideshow";
                break;
            case SEARCH:
                name = "app: performed search";
                break;
            case NUBBINS_OPENED:
                name = "app: opened nubbin chooser";
                break;
            case NUBBINS_CHOSEN:
                name = "app: chose nubbin";
                break;
            case GOT_CONTENT_EXTERNAL:
                name = "app: extension shared data";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Null maps to "none", the four listed types to short labels, and any other type to null.
     */
    private static final String accountTypeName(TLAAccountType atype) {
        String paramName = "none";
        if (atype == null) {
            return paramName;
        }
        switch (atype) {
            case NATIVE:
                return "email";
            case FB:
                return "fb";
            case TWITTER:
                return "tw";
            case GOOGLE:
                return "gp";
            default:
                return null;
        }
    }

    /**
     * Null maps to "undefined", MANUAL to "manual remix", and any other constant to null.
     */
    private static final String remixSourceName(RemixSourceType source) {
        String paramName = "undefined";
        if (source == null) {
            return paramName;
        }
        switch (source) {
            case MANUAL:
                return "manual remix";
            default:
                return null;
        }
    }

    /**
     * Null maps to "undefined"; constants outside the four listed return null.
     */
    private static final String contentSourceName(ContentSourceType source) {
        String paramName = "undefined";
        if (source == null) {
            return paramName;
        }
        switch (source) {
            case GALLERY:
                return "gallery";
            case CAMERA:
                return "camera";
            case EXTERNAL:
                return "external";
            case FLICKR:
                return "flickr";
            default:
                return null;
        }
    }

    /**
     * Null maps to "undefined". The listed sources map to labels, and any source not listed
     * returns null.
     */
    private static final String genericSourceName(ObjectGenericSourceType source) {
        String paramName = "undefined";
        if (source == null) {
            return paramName;
        }
        switch (source) {
            case OWN:
                return "me";
            case USER:
                return "other";
            case OWN_VIDEOS:
                return "myvideos";
            case USER_VIDEOS:
                return "uservideos";
            case OWN_TOUCHES:
                return "mytouches";
            case USER_TOUCHES:
                return "usertouches";
            case CHANNEL:
                return "channel";
            case DEMO:
                return "demo";
            case FEATURED:
                return "featured";
            case HOT_TODAY:
                return "hot today";
            case HOT_THIS_WEEK:
                return "hot this week";
            case SEARCH:
                return "search";
            case LINK:
                return "link";
            default:
                return null;
        }
    }

    /**
     * TRANSPOSE, TRANSVERSE, ROTATE_90 and ROTATE_270 give "landscape"; null and every other value
     * give "portrait".
     */
    private static final String orientationName(TLABitmapUtils.Orientation o) {
        boolean portrait = true;
        if (o != null) {
            switch (o) {
                case TRANSPOSE:
                case TRANSVERSE:
                case ROTATE_90:
                case ROTATE_270:
                    portrait = false;
                    break;
                default:
                    break;
            }
        }
        return portrait ? "portrait" : "landscape";
    }

    /**
     * Anything other than YES, including null, gives "no".
     */
    private static final String yesNoName(BooleanYesNo yesNo) {
        return yesNo == BooleanYesNo.YES ? "yes" : "no";
    }

    /**
     * Both null and UNDEFINED give "undefined"; any other constant gives null.
     */
    private static final String specialName(Special s) {
        String paramName = "undefined";
        if (s == null) {
            return paramName;
        }
        switch (s) {
            case UNDEFINED:
                return "undefined";
            default:
                return null;
        }
    }

    /**
     * Null gives "undefined", VIEWER and ADD_TITLE give screen labels, and other screens give
     * null.
     */
    private static final String screenName(Screen s) {
        String paramName = "undefined";
        if (s == null) {
            return paramName;
        }
        switch (s) {
            case VIEWER:
                return "singleImageView";
            case ADD_TITLE:
                return "addTitleScreen";
            default:
                return null;
        }
    }

    /**
     * Null gives "undefined", OWN gives "my" and GLOBAL gives "global"; any other area gives null.
     */
    private static final String searchAreaName(TLSearchArea area) {
        String paramName = "undefined";
        if (area == null) {
            return paramName;
        }
        switch (area) {
            case OWN:
                return "my";
            case GLOBAL:
                return "global";
            default:
                return null;
        }
    }

    /**
     * Null gives "undefined" while GENERIC gives "none". The other listed roles give their own
     * labels, and unlisted roles give null.
     */
    private static final String userRoleName(TLUserRole role) {
        String paramName = "undefined";
        if (role == null) {
            return paramName;
        }
        switch (role) {
            case GENERIC:
                return "none";
            case PREMIUM:
                return "premium";
            case CORPORATE:
                return "corporate";
            case STUDENT:
                return "student";
            case TEACHER:
                return "teacher";
            default:
                return null;
        }
    }

    /**
     * Built on the first call and cached even if a put failed. Version name and code share one
     * try, so a failure on the name also skips the build number.
     */
    private JSONObject getSuperAppProps() {
        if (this.superAppProps == null) {
            JSONObject superProps = new JSONObject();
            try {
                superProps.put("app ver", this.app.getVersionName());
                superProps.put("build num", this.app.getVersionCode());
            } catch (Exception e) {
                TLALogger.error("EngineMixpanel::getPropsSuperApp: set version code failed", e);
            }
            try {
                superProps.put("device", Build.DEVICE);
            } catch (Exception e2) {
                TLALogger.error("EngineMixpanel::getPropsSuperApp: set device failed", e2);
            }
            this.superAppProps = superProps;
        }
        return this.superAppProps;
    }

    /**
     * Adds per-event values that are read fresh on each send. Each group has its own try, so a
     * failure keeps the keys already added and moves on to the next group. The ab_ keys are added
     * only when their preference value is non-empty.
     */
    private void addPropsSuperTransient(JSONObject props) {
        try {
            String videoQuality = this.app.getPrefs().getQualitySource();
            if (!CommonUtils.isEmpty(videoQuality)) {
                props.put("ab_defVideoQ", videoQuality);
            }
            TLVideoQuality actualQuality = this.app.getPrefs().getVideoQuality();
            if (actualQuality != null) {
                // a quality without a name keeps the A/B default value
                String qName = videoQuality;
                switch (actualQuality) {
                    case LOW:
                        qName = "low";
                        break;
                    case MEDIUM:
                        qName = "medium";
                        break;
                    case HIGH:
                        qName = "high";
                        break;
                    default:
                        break;
                }
                props.put("appVideoQ", qName);
            }
            String maxVideoTageLength = this.app.getPrefs().getVideoLengthLimitSource();
            if (!CommonUtils.isEmpty(maxVideoTageLength)) {
                props.put("ab_maxVideoTagLength", maxVideoTageLength);
            }
            String autoGenTags = this.app.getPrefs().getTagAutoSource();
            if (!CommonUtils.isEmpty(autoGenTags)) {
                props.put("ab_autoGenTags", autoGenTags);
            }
            String showDebugMenu = this.app.getPrefs().getShowDebugMenuSource();
            if (!CommonUtils.isEmpty(showDebugMenu)) {
                props.put("ab_showDebugMenu", showDebugMenu);
            }
            String videoPromotionChannelId = this.app.getPrefs().getVideoPromo();
            if (!CommonUtils.isEmpty(videoPromotionChannelId)) {
                props.put("ab_videoPromotionChannelId", videoPromotionChannelId);
            }
            String maxDescriptionLength = this.app.getPrefs().getTagTextLengthMaxSource();
            if (!CommonUtils.isEmpty(maxDescriptionLength)) {
                props.put("ab_maxDescriptionLength", maxDescriptionLength);
            }
            String findAnImageButton = this.app.getPrefs().getShowFindImageButtonSource();
            if (!CommonUtils.isEmpty(findAnImageButton)) {
                props.put("ab_findAnImageButton", findAnImageButton);
            }
        } catch (Exception e) {
            TLALogger.error("EngineMixpanel::addPropsSuperTransient: set ab_features failed", e);
        }
        AppCounters counters = this.app.getCounters();
        try {
            // Integer division by 60000 truncates, so 150000 becomes 2.
            props.put("total app use", counters.getForegroundTime() / 60000L);
            props.put("start num", counters.getSessionNum());
        } catch (Exception e) {
            TLALogger.error("EngineMixpanel::addPropsSuperTransient: set session counters failed", e);
        }
        try {
            props.put("upld imgs", counters.getCntUploaded());
            StatUploadingTags tagStats = counters.getUploadingTags();
            // Walks every Item, but only the named ones are stored. Each count is read at the
            // item's ordinal, so the counts array needs a slot for every Item.
            for (StatUploadingTags.Item item : StatUploadingTags.Item.values()) {
                String str = null;
                switch (item) {
                    case CNT_TOTAL:
                        str = "upld tags";
                        break;
                    case CNT_VIDEO:
                        str = "upld videotags";
                        break;
                    case LEN_VIDEO:
                        str = "upld video len";
                        break;
                    case CNT_TWITTER:
                        str = "upld tw tags";
                        break;
                    case CNT_LINK:
                        str = "upld link tags";
                        break;
                    case CNT_VIDEO_YOUTUBE:
                        str = "upld youtube tags";
                        break;
                    default:
                        break;
                }
                if (str != null) {
                    props.put(str, tagStats.counts[item.ordinal()]);
                }
            }
        } catch (Exception e) {
            TLALogger.error("EngineMixpanel::addPropsSuperTransient: set upload stat failed", e);
        }
        try {
            // Only SCENE ("imgs") and VIDEO ("vids") entries present in countersByType produce
            // keys. Each source adds a total from primary and a unique count from secondary, both
            // indexed by the source's ordinal.
            ObjectTypeCounters counters2 = counters.getObjectCounters();
            for (TLObjectType type : TLObjectType.values()) {
                ObjectTypeCounters.Counts cnt = (ObjectTypeCounters.Counts) counters2.countersByType.get(type);
                if (cnt != null) {
                    String str;
                    switch (type) {
                        case SCENE:
                            str = "imgs";
                            break;
                        case VIDEO:
                            str = "vids";
                            break;
                        default:
                            str = null;
                            break;
                    }
                    if (str != null) {
                        for (ObjectGenericSourceType src : ObjectGenericSourceType.values()) {
                            String metric1Name = null;
                            String metric2Name = null;
                            switch (src) {
                                // OWN and USER only name keys for scenes, and OWN_VIDEOS and
                                // USER_VIDEOS only for videos; both map to "viewed own/user ...".
                                // The remaining sources name keys for both types, for example
                                // VIDEO with CHANNEL gives "viewed channel vids" and "viewed uniq
                                // channel vids".
                                case OWN:
                                    if (type == TLObjectType.SCENE) {
                                        metric1Name = "viewed own " + str;
                                        metric2Name = "viewed uniq own " + str;
                                    }
                                    break;
                                case USER:
                                    if (type == TLObjectType.SCENE) {
                                        metric1Name = "viewed user " + str;
                                        metric2Name = "viewed uniq user " + str;
                                    }
                                    break;
                                case OWN_VIDEOS:
                                    if (type == TLObjectType.VIDEO) {
                                        metric1Name = "viewed own " + str;
                                        metric2Name = "viewed uniq own " + str;
                                    }
                                    break;
                                case USER_VIDEOS:
                                    if (type == TLObjectType.VIDEO) {
                                        metric1Name = "viewed user " + str;
                                        metric2Name = "viewed uniq user " + str;
                                    }
                                    break;
                                case OWN_TOUCHES:
                                    metric1Name = "viewed " + str + " touched by me";
                                    metric2Name = "viewed uniq " + str + " touched by me";
                                    break;
                                case USER_TOUCHES:
                                    metric1Name = "viewed " + str + " touched by user";
                                    metric2Name = "viewed uniq " + str + " touched by user";
                                    break;
                                case CHANNEL:
                                    metric1Name = "viewed channel " + str;
                                    metric2Name = "viewed uniq channel " + str;
                                    break;
                                case DEMO:
                                    metric1Name = "viewed demo " + str;
                                    metric2Name = "viewed uniq demo " + str;
                                    break;
                                case FEATURED:
                                    metric1Name = "viewed feat " + str;
                                    metric2Name = "viewed uniq feat " + str;
                                    break;
                                case HOT_TODAY:
                                    metric1Name = "viewed hottod " + str;
                                    metric2Name = "viewed uniq hottod " + str;
                                    break;
                                case HOT_THIS_WEEK:
                                    metric1Name = "viewed hotthweek " + str;
                                    metric2Name = "viewed uniq hotthweek " + str;
                                    break;
                                case SEARCH:
                                    metric1Name = "viewed search " + str;
                                    metric2Name = "viewed uniq search " + str;
                                    break;
                                case LINK:
                                    metric1Name = "viewed link " + str;
                                    metric2Name = "viewed uniq link " + str;
                                    break;
                                default:
                                    break;
                            }
                            if (metric1Name != null) {
                                props.put(metric1Name, cnt.primary[src.ordinal()]);
                            }
                            if (metric2Name != null) {
                                props.put(metric2Name, cnt.secondary[src.ordinal()]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TLALogger.error("EngineMixpanel::addPropsSuperTransient: set scene visits failed", e);
        }
        try {
            // When the HTTP engine has no call counter, the four apiCallCnt keys are left out of
            // this event.
            TLHttpCallCounter apiCallStats = this.app.getEngineHttp().callCounter;
            if (apiCallStats != null) {
                apiCallStats.copyCurrentCounts(this.apiCallCounts);
                props.put("apiCallCntTotal", this.apiCallCounts[TLHttpCallCounter.Table.TOTAL.ordinal()]);
                props.put("apiCallCntMax", this.apiCallCounts[TLHttpCallCounter.Table.MAX.ordinal()]);
                props.put("apiCallCntLast", this.apiCallCounts[TLHttpCallCounter.Table.LAST.ordinal()]);
                props.put("apiCallCntCur", this.apiCallCounts[TLHttpCallCounter.Table.CURRENT.ordinal()]);
            }
        } catch (Exception e) {
            TLALogger.error("EngineMixpanel::addPropsSuperTransient: set api call counters failed", e);
        }
        try {
            // Signup and login totals are added last, in their own try so a failure here does not
            // remove the earlier keys.
            props.put("signed up cnt", counters.getSignupTotal());
            props.put("signed up cnt invite", counters.getSignupInvite());
            props.put("signed up cnt password", counters.getSignupPassword());
            props.put("logged in cnt", counters.getLoginTotal());
        } catch (Exception e) {
            TLALogger.error("EngineMixpanel::addPropsSuperTransient: set signup stats failed", e);
        }
    }
}
