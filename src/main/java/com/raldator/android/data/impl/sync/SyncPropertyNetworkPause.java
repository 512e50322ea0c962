/*
 * Keeps a network back-off. Results fed to onNetworkUsed start, lengthen or end a pause, and each
 * change is saved to SyncPrefs and passed to dependents. The pause end is stored as wall-clock
 * time and also scheduled as an alarm broadcast to ReceiverNetworkResume. recheck ends the pause
 * once that time has passed, resume ends it at once, and loadSettings restores the saved state.
 */
package com.raldator.android.data.impl.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.raldator.android.ReceiverNetworkResume;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.TLRequestCompletion;

/**
 * Pauses network use after network errors, with a growing back-off.
 */
/* package-visible */ class SyncPropertyNetworkPause extends SyncProperty {
    private final SyncManagerImpl2 owner;
    // pause-related
    private long pauseDuration;
    /**
     * Wall-clock milliseconds; 0 always counts as expired.
     */
    private long pauseUntil;
    private boolean paused;

    public SyncPropertyNetworkPause(SyncManagerImpl2 owner) {
        this.owner = owner;
    }

    @Override
    void recheck() {
        synchronized (owner) {
            if (paused && isExpired()) {
                paused = false;
                applyToPrefs();
                notifyDependents();
            }
        }
    }

    public void onNetworkUsed(TLRequestCompletion cb) {
        boolean ne;
        // IF we succeed - remove pause
        // IF we fail on network - raise pause
        // IF we fail internally - do nothing
        synchronized (owner) {
            // Null and internal-error results change nothing.
            if ((cb != null) && (cb != TLRequestCompletion.ERROR_INTERNAL)) {
                ne = (cb == TLRequestCompletion.ERROR_NETWORK);
                // DO NOT flood the system below
                if (ne || paused) {
                    TLALogger.debug("SyncPropertyNetworkPause::onNetworkUsed: ne=" + ne);
                    if (!ne) {
                        // resume on other results
                        paused = false;
                        applyToPrefs();
                    } else {
                        // pause on error
                        if (!paused) {
                            // The first error pauses for 3000 ms. Each further error while paused
                            // doubles it: 3000, 6000 … 12,288,000, then 24,576,000 is capped at
                            // 14,400,000 (4 h), after which this branch leaves it alone.
                            pauseDuration = 3000L; // 3 sec
                        } else if (pauseDuration < 14400000L) { // less than 4 hours
                            pauseDuration = Math.max(3000L, pauseDuration) * 2L;
                            pauseDuration = Math.min(pauseDuration, 14400000L); // MAX 4 hours
                        }
                        paused = true;
                        // Every error restarts the window from now, even when the duration is at
                        // its cap.
                        pauseUntil = now() + pauseDuration;
                        applyToPrefs();
                        // ALSO SCHEDULE a resume broadcast
                        TLAApplication app = owner.context.getApplication();
                        PendingIntent intent = PendingIntent.getBroadcast(app, 0, ReceiverNetworkResume.createIntent(app), 0);
                        AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                        // The alarm counts elapsed real time while pauseUntil is wall-clock time.
                        // ELAPSED_REALTIME does not wake the device, so delivery can wait until it
                        // is awake.
                        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + pauseDuration, intent);
                        TLALogger.debug("SyncPropertyNetworkPause::onNetworkUsed: paused till " + LogFormat.formatTime(pauseUntil));
                    }
                    notifyDependents();
                }
            }
        }
    }

    public void loadSettings() {
        SyncManagerImpl.SyncPrefs sp = owner.getSyncPrefs();
        // The saved period is clamped into 0..14,400,000; for example, 20,000,000 becomes
        // 14,400,000 and -5 becomes 0. A zero period or a resume time already passed loads as not
        // paused.
        pauseDuration = Math.min(Math.max(0L, sp.getPausePeriod()), 14400000L);
        pauseUntil = sp.getPauseTimeResume();
        paused = (pauseDuration > 0L) && !isExpired();
    }

    public void applyToPrefs() {
        // When not paused both values are saved as 0, which loadSettings reads back as not paused.
        owner.getSyncPrefs().setNetworkPause(
                paused ? pauseDuration : 0L,
                paused ? pauseUntil : 0L);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private boolean isExpired() {
        return pauseUntil <= now();
    }

    public void resume() {
        synchronized (owner) {
            if (paused) {
                TLALogger.debug("SyncPropertyNetworkPause::resume: resume");
                // Zeroing pauseUntil makes isExpired true, so recheck clears the flag, saves and
                // notifies. The next error starts again at 3000 ms because paused is then false.
                pauseUntil = 0L; // expire right away
                recheck();
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
