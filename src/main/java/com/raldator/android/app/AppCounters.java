/*
 * Keeps app usage counters in the profile's shared preferences. These cover foreground time and
 * session count, upload counts, per-tag upload totals, per-type object visit counts, slideshow
 * statistics, chosen-nubbin counts and signup/login counts. Uploading tags, object counters and
 * slideshow stats are loaded lazily into in-memory caches on first access; each change updates the
 * cache and then writes the keys it touched, and the two reset methods clear both the cache and
 * the keys. The plain counters are read-modify-write on preferences with no cache. onResume and
 * onPause must be called in pairs, and only the outermost pair opens and closes a foreground
 * interval.
 */
package com.raldator.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.SystemClock;

import com.raldator.android.common.root.PreferenceStorageBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.ObjectTypeCounters;
import com.raldator.android.data.StatUploadingTags;
import com.raldator.android.data.UniqueStringTracker;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.root.CommonUtils;

import java.util.HashSet;

/**
 *
 * Application counters storage
 *
 *
 */
public class AppCounters extends PreferenceStorageBase {

    // general

    private long  startTime;
    /**
     * Number of onResume calls not yet matched by onPause; startTime holds the elapsedRealtime of
     * the outermost onResume and is meaningful only while this is above 0.
     */
    private int   depth;

    /**
     * Lazily loaded cache of visit counts, filled by getObjectCounters and updated in place by
     * addObjectGenericVisit.
     */
    private ObjectTypeCounters objectCounters;

    public AppCounters(final Context context, final String profile) {

        super(context, profile, 1);
    }

    /**
     * Get total foreground time
     *
     * @return  total foreground time
     */
    public long    getForegroundTime() {

        // Starts from the persisted total of closed intervals and, while resumed, adds the open
        // one; e.g. stored 5000 with startTime 100000 and now 103000 returns 8000. The now >
        // startTime check keeps a negative interval from being added.
        long  ret = getPreferences().getLong("time_resume", 0);
        if (depth > 0) {

            final long  now = now();
            if (now > startTime)
            {
                ret += now - startTime;
            }
        }

        return ret;
    }

    public int     getSessionNum() {

        return getPreferences().getInt("session_num", 0);
    }

    public void onResume() {

        // Only the outermost resume starts an interval and may start a session; nested resumes
        // just raise depth.
        if (depth <= 0) {

            startTime = now();

            // a new session starts unless there was a recent pause
            // that lies before the current start

            final SharedPreferences S = getPreferences();
            final long            pause = S.getLong("time_pause", 0);

            // Same session only when a pause is stored, is not after this start and is at most 10
            // minutes (600000 ms) earlier: a pause at 1000000 with a start at 1300000 stays in one
            // session, a start at 1700000 counts a new one. With no stored pause (0) a new session
            // is always counted, and because elapsedRealtime restarts at boot a pause stored
            // before a reboot can lie after the new start and also gives a new session.
            if (!(      pause > 0
                        && pause <= startTime
                        && (pause + 10 * 60 * 1000) >= startTime))
            {
                final int     session_num = S.getInt("session_num", 0);
                final Editor  E = S.edit();

                E.putInt("session_num", session_num + 1);
                E.apply();

                TLALogger.debug("AppCounters::onEntityPaused: guess new session");
            }
        }

        // Raised after the check, so depth <= 0 above picks out the outermost call.
        ++depth;
    }

    public void onPause() {

        // An onPause with no open onResume is logged and ignored, so depth stays at 0 instead of
        // going negative.
        if (depth <= 0) {

            TLALogger.debug("AppCounters::onEntityPaused: invalid call(cnt=" + depth + ")");
        }

        else if (--depth <= 0) {

            // Reached only when the last open resume closes.
            final long  now = now();
            final SharedPreferences S = getPreferences();

            {
                // The pause time is stored even for an invalid sequence, so the next onResume
                // measures its session gap from this moment.
                final Editor  E = S.edit();
                E.putLong("time_pause", now);
                E.apply();
            }

            if (now < startTime)
            {
                TLALogger.debug("AppCounters::onEntityPaused: invalid sequence(start=" + startTime + ", now=" + now + ")");
            }
            else if (now != startTime)
            {
                // Adds the closed interval to the stored total; e.g. stored 5000, start 100000,
                // now 103000 stores 8000. When now equals startTime there is nothing to add and
                // the write is skipped.
                final long accumResume      = S.getLong("time_resume", 0);
                final long total_interval   = now - startTime + accumResume;
                final Editor  E = S.edit();

                E.putLong("time_resume", total_interval);
                E.apply();
            }
        }
    }

    /**
     * elapsedRealtime counts milliseconds since boot, including deep sleep, and is not moved by
     * wall-clock changes; every stored time and interval here uses that base.
     */
    private long now() {

        return SystemClock.elapsedRealtime();
    }

    // upload stats

    public int     getCntUploaded() {

        return getPreferences().getInt("cnt_uploaded", 0);
    }

    public int     incrementCntUploaded() {

        final SharedPreferences S = getPreferences();
        // Read-modify-write applied asynchronously; returns the new count, 1 on the first call.
        final int     cnt_uploaded = S.getInt("cnt_uploaded", 0) + 1;
        final Editor  E = S.edit();

        E.putInt("cnt_uploaded", cnt_uploaded);

        E.apply();
        return cnt_uploaded;
    }

    // no reset till it is reset explicitly
    public int     getNumUpload() {

        return getPreferences().getInt("num_upload", 0);
    }

    public int     incrementNumUpload() {

        final SharedPreferences S = getPreferences();
        // Same pattern as incrementCntUploaded, on its own key.
        final int     num_upload = S.getInt("num_upload", 0) + 1;
        final Editor  E = S.edit();

        E.putInt("num_upload", num_upload);

        E.apply();
        return num_upload;
    }

    /**
     * Resets both {@link #getCntUploaded} and {@link #getNumUpload}
     */
        public void    resetUploadCounts() {

        // Both counters go to 0 in one edit, so they are always reset together.
        final Editor  E = getPreferences().edit();

        E.putInt("cnt_uploaded", 0);
        E.putInt("num_upload", 0);

        E.apply();
    }

    // @uploading_tags

    // uploading tag counts are cumulative and persisted per item


    private StatUploadingTags uploadingTags;

        public StatUploadingTags    getUploadingTags() {

                // Loads once; later calls return the same object, which addUploadingTags and
                // resetUploadingTags change in place.
                if (uploadingTags == null) {

                        final SharedPreferences S = getPreferences();
                        final StatUploadingTags ret = new StatUploadingTags();

                        for (StatUploadingTags.Item I : StatUploadingTags.Item.values()) {

                                // Each item reads a key built from its code, and the value lands
                                // at the item's ordinal; a negative stored value becomes 0.
                                ret.counts[I.ordinal()] = Math.max(0, S.getLong("stat.uploading_tags." + I.mCode, 0));
                        }

                        uploadingTags = ret;
                }


                return uploadingTags;
        }

    public void addUploadingTags(final StatUploadingTags v) {

            if (v != null) {

                        // Called for its side effect: uploadingTags is loaded before the sums
                        // below use it.
                        getUploadingTags();

                        Editor  E = null;

                        for (StatUploadingTags.Item I : StatUploadingTags.Item.values()) {

                                final long  cnt = v.counts[I.ordinal()];
                                // Only positive counts are added, so zero or negative entries in v
                                // change nothing; e.g. a cached 3 plus an incoming 2 caches and
                                // stores 5.
                                if (cnt > 0) {

                                        uploadingTags.counts[I.ordinal()] += cnt;
                                        // The editor is opened on the first change only, so a v
                                        // with no positive counts writes nothing.
                                        if (E == null) {

                                                E = getPreferences().edit();
                                        }

                                        E.putLong("stat.uploading_tags." + I.mCode, uploadingTags.counts[I.ordinal()]);
                                }
                        }

                        if (E != null) {

                                E.apply();
                        }
                }
            }

        public void    resetUploadingTags() {

                // Resets the cached object in place when it exists, otherwise starts an empty one
                // without reading preferences; the item keys are then removed so a later load
                // finds none.
                if (uploadingTags != null) {

                        uploadingTags.reset();
                }
                else {

                        uploadingTags = new StatUploadingTags();
                }

                final Editor  E = getPreferences().edit();
                for (StatUploadingTags.Item I : StatUploadingTags.Item.values()) {

                        E.remove("stat.uploading_tags." + I.mCode);
                }

                E.apply();
        }

        // @objects

        private int     events;

    /**
     * Counts one user event.
     */
    public void    onEvent() { events++; }

    public ObjectTypeCounters       getObjectCounters() {

        // Loads once from preferences; types for which ObjectTypeCounters holds no Counts are
        // skipped and get no stored keys.
        if (objectCounters == null) {

            final SharedPreferences S = getPreferences();

            final ObjectTypeCounters    co = new ObjectTypeCounters();
            for (TLObjectType T : TLObjectType.values()) {

                final ObjectTypeCounters.Counts   cs = (ObjectTypeCounters.Counts) co.countersByType.get(T);
                if (cs == null) {

                    continue;
                }

                for (ObjectGenericSourceType S2 : ObjectGenericSourceType.values()) {

                    // Arrays are indexed by source ordinal; keys join the type code,
                    // "_visits.total." or "_visits.unique." and the source code, so each type and
                    // source pair has one total and one unique key.
                    cs.primary[S2.ordinal()] = S.getInt(T.mCode + "_visits.total." + S2.mCode, 0);
                    cs.secondary[S2.ordinal()] = S.getInt(T.mCode + "_visits.unique." + S2.mCode, 0);
                }
            }

            objectCounters = co;
        }

        return objectCounters;
    }

    public void    addObjectGenericVisit( ObjectGenericSourceType sourceType
            , TLObjectType     objectType
            , boolean isUnique
    )
    {
        // A missing source or object type is logged and nothing is counted.
        if (sourceType == null) {

            TLALogger.debug("AppCounters::addStatObjectGenericVisit: no source type");
        }
        else if (objectType == null) {

            TLALogger.debug("AppCounters::addStatObjectGenericVisit: no object type");
        }
        else {

            // Makes sure objectCounters is loaded before it is read below.
            getObjectCounters();

            final ObjectTypeCounters.Counts   cs = (ObjectTypeCounters.Counts) objectCounters.countersByType.get(objectType);
            if (cs == null) {

                return;
            }

            // Every visit raises the total; unique visits also raise the unique count, and only
            // the keys that changed are written.
            cs.primary[sourceType.ordinal()]++;
            if (isUnique) {

                cs.secondary[sourceType.ordinal()]++;
            }

            final Editor  E = getPreferences().edit();

            E.putInt(objectType.mCode + "_visits.total." + sourceType.mCode, cs.primary[sourceType.ordinal()]);
            if (isUnique) {

                E.putInt(objectType.mCode + "_visits.unique." + sourceType.mCode, cs.secondary[sourceType.ordinal()]);
            }

            E.apply();
        }
    }

    // @slideshow

    private UniqueStringTracker slideshowStats;

    public UniqueStringTracker getSlideshowStats() {

        // Loads once; the tracker keeps the channel uuid in lastValue, the group flag in flag, the
        // summed duration in timestamp, the slide count in count and the seen slide ids in seen.
        if (slideshowStats == null) {

            final SharedPreferences S = getPreferences();

            final UniqueStringTracker t = new UniqueStringTracker();

            t.lastValue = CommonUtils.nullIfEmpty( S.getString("slideshow.channel_uuid", null) );
            t.flag = S.getBoolean("slideshow.channel_group", false);
            t.timestamp = S.getLong("slideshow.duration", 0);
            t.count = S.getInt("slideshow.slides", 0);

            t.seen = loadStringSet("slideshow.unique_slides", new HashSet<String>());


            slideshowStats = t;
        }

        return slideshowStats;
    }

    public void    resetSlideshowStats() {

        // Clears the cache in place or creates an empty one, then removes all five slideshow keys
        // so a later load starts from defaults.
        if (slideshowStats != null) {

            slideshowStats.reset();
        }
        else {

            slideshowStats = new UniqueStringTracker();
        }

        final Editor  E = getPreferences().edit();

        E.remove("slideshow.channel_uuid");
        E.remove("slideshow.channel_group");
        E.remove("slideshow.duration");
        E.remove("slideshow.slides");
        E.remove("slideshow.unique_slides");

        E.apply();
    }

    public void    setSlideshowChannel(final String uuid, final boolean group) {

        // Selecting a channel resets the tracker without loading it: the new uuid and group are
        // stored while duration, slide count and seen slides are removed, so counts from the
        // previous channel are dropped.
        if (slideshowStats != null) {

            slideshowStats.reset();
        }
        else {

            slideshowStats = new UniqueStringTracker();
        }

        slideshowStats.lastValue = uuid;
        slideshowStats.flag = group;

        final Editor  E = getPreferences().edit();

        E.putString("slideshow.channel_uuid", slideshowStats.lastValue);
        E.putBoolean("slideshow.channel_group", slideshowStats.flag);


        E.remove("slideshow.duration");
        E.remove("slideshow.slides");
        E.remove("slideshow.unique_slides");


        E.apply();
    }

    public void    addSlideshowDuration(final long v) {

        // Loads the cache first so the sum starts from the stored duration; v is added as given,
        // negative values included.
        getSlideshowStats();

        slideshowStats.timestamp += v;

        final Editor  E = getPreferences().edit();
        E.putLong("slideshow.duration", slideshowStats.timestamp);
        E.apply();
    }

    public void    addSlideshowSlide(final String sceneUuid) {

        if (!CommonUtils.isEmpty(sceneUuid)) {

            getSlideshowStats();

            // The seen set is saved only when addUnique returns true, but the count key is written
            // on every call, so whatever addUnique did to count is persisted.
            if (     slideshowStats.addUnique(sceneUuid)) {

                saveStringSet( "slideshow.unique_slides", slideshowStats.seen);
            }

            final Editor  E = getPreferences().edit();
            E.putInt("slideshow.slides", slideshowStats.count);
            E.apply();
        }
    }

    // @nubbins

    public int     getChosenNubbinCount() {

        return getPreferences().getInt("cnt_chosen_nubbin", 0);
    }

    public int     incrementChosenNubbin() {

        final SharedPreferences S = getPreferences();
        // Read-modify-write that returns the new count.
        final int     cnt = S.getInt("cnt_chosen_nubbin", 0) + 1;
        final Editor  E = S.edit();

        E.putInt("cnt_chosen_nubbin", cnt);

        E.apply();
        return cnt;
    }

    // @signups

    public void    recordSignup(boolean isSignup, boolean hasInviteCode, boolean isQuickSignup) {

        final SharedPreferences S = getPreferences();
        final Editor  E = S.edit();

        // A login raises only the login total; a signup raises the signup total and,
        // independently, the invite and quick-signup counters, all in one edit. For example, a
        // signup with an invite code that is also quick raises three counters by 1 each;
        // isQuickSignup feeds the key that getSignupPassword reads.
        if (!isSignup) {

            E.putInt("signup.cnt_login_total", S.getInt("signup.cnt_login_total", 0) + 1);
        }
        else {

            E.putInt("signup.cnt_signup_total", S.getInt("signup.cnt_signup_total", 0) + 1);

            if (hasInviteCode) {

                E.putInt("signup.cnt_signup_invite", S.getInt("signup.cnt_signup_invite", 0) + 1);
            }

            if (isQuickSignup) {

                E.putInt("signup.cnt_signup_password", S.getInt("signup.cnt_signup_password", 0) + 1);
            }
        }

        E.apply();
    }

    public int      getSignupTotal() { return getPreferences().getInt("signup.cnt_signup_total", 0); }
    public int      getSignupInvite() { return getPreferences().getInt("signup.cnt_signup_invite", 0); }
    public int      getSignupPassword() { return getPreferences().getInt("signup.cnt_signup_password", 0); }

    public int      getLoginTotal() { return getPreferences().getInt("signup.cnt_login_total", 0); }
}
