/*
 * Sets out the contract for an analytics backend. Callers configure debug mode, enabling and
 * account type, then report either a bare Event or an EventRecord that carries parameters. flush
 * and endSession close out the reporting. The nested enums give the value sets used with it:
 * screens, yes/no, remix source, a special marker and the event names.
 */
package com.raldator.android.app;

import com.raldator.android.common.protocol.TLAAccountType;

import java.util.HashMap;

public interface EngineReportAnalytics {
    public static enum Screen { VIEWER, ADD_TITLE }

    public static enum BooleanYesNo {
        NO,
        YES;

        /**
         * Maps true to YES and false to NO.
         */
        public static BooleanYesNo fromBoolean(boolean value) { return value ? YES : NO; }
    }

    public static enum RemixSourceType { MANUAL }

    public static enum Special { UNDEFINED }

    public static enum Event {
        APP_STARTED,
        APP_RATE_CLICKED,

        LOGGED_IN,
        LOGGED_OUT,
        LOGIN_FAILED,

        SIGNED_UP,
        SIGNUP_FAILED,
        SIGNUP_CANCELED,

        INVITECODE_ACCEPTED,
        INVITECODE_FAILED,
        GROUP_JOINED,
        GROUP_SHARED,
        GROUP_INVITECODE_SHOWN,

        SCENE_CREATE_CHOOSING_IMAGE_CANCELED,
        SCENE_EDIT_NEW_STARTED,
        SCENE_EDIT_EXISTING_STARTED,
        SCENE_EDIT_EXISTING_CANCELED,
        SCENE_SHARE_STARTED,
        SCENE_UPLOAD_STARTED,
        SCENE_UPLOAD_SUCCEEDED,
        SCENE_UPLOAD_EXISTING_SUCCEEDED,
        SCENE_UPLOAD_FAILED,
        SCENE_UPLOAD_PAUSED,
        SCENE_UPLOAD_RESUMED,
        SCENE_DELETED,
        SCENE_VISITED,
        SCENE_TOUCHED,
        SCENE_UNTOUCHED,
        SCENE_REMIX_STARTED,

        VIDEO_VISITED,
        VIDEO_TOUCHED,
        VIDEO_UNTOUCHED,

        CHANNEL_CREATED,
        CHANNEL_REMOVED,
        CHANNEL_RENAMED,

        CHANNEL_OBJECT_ADDED,
        CHANNEL_ARRANGED,
        SLIDESHOW_VIDEWED,

        SEARCH,
        NUBBINS_OPENED,
        NUBBINS_CHOSEN,
        GOT_CONTENT_EXTERNAL,
    }

    /**
     * The event field can be reassigned, and params is a final but mutable raw HashMap, so its
     * keys and values are untyped.
     */
    public static class EventRecord {
        public Event event;
        public final HashMap params = new HashMap();

        /**
         * Sets the event and puts the account type under the key "via". A null accountType is
         * stored as a null value, which HashMap allows.
         */
        public static EventRecord create(Event event, TLAAccountType accountType) {
            final EventRecord record = new EventRecord();
            record.event = event;
            record.params.put("via", accountType);
            return record;
        }
    }

    public void setDebugMode(boolean debugMode);

    public void setAnalyticsEnabled(final boolean enabled);

    public void setAccountType(final TLAAccountType loginType);

    /**
     * Reports an event without parameters; use reportRecord when parameters such as "via" are
     * needed.
     */
    public void reportEvent(EngineReportAnalytics.Event event);

    public void reportRecord(EventRecord record);

    public void flush();

    public void endSession();
}
