/*
 * Keeps a per-account show count for each hint in shared preferences, keyed by the hint's code.
 * canShow compares that count with the hint's limit. Every change made through this class notifies
 * the listener; a null argument to onHintChanged means every hint was reset. The listener must be
 * non-null because restoreAll notifies it unconditionally.
 */
package com.raldator.android.hints;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldator.android.common.root.PreferenceStorageBase;
import com.raldator.android.common.root.TLALogger;

public class HintManager {
    public static interface HintManagerListener {
        public void onHintChanged(Hint h);
    }

    private final HintStorage mStorage;
    private final HintManagerListener mListener;

    public HintManager(Context context, String account, HintManagerListener listener) {
        mStorage = new HintStorage(context, account);
        mListener = listener;
    }

    /**
     * Clears every key in this account's hint storage, so all hints become showable again.
     */
    public void restoreAll() {
        TLALogger.debug("HintManager::restoreAllHints: ");
        mStorage.clearAll();
        mListener.onHintChanged(null);
    }

    /**
     * Notifies only when the stored count was non-zero, so restoring a fresh hint fires no
     * callback.
     */
    public void restoreHint(Hint hint) {
        TLALogger.debug("HintManager::restoreHint: h=" + hint);
        if (hint != null) {
            final int currcount = mStorage.getShowCount(hint);
            if (currcount != 0) {
                mStorage.setShowCount(hint, 0);
                mListener.onHintChanged(hint);
            }
        }
    }

    /**
     * False for null. For GROUPS_JOIN, a stored count of 2 gives true and a count of 3 gives
     * false.
     */
    public boolean canShow(Hint hint) {
        boolean canShow = hint != null;
        if (canShow) {
            canShow = mStorage.getShowCount(hint) < hint.mCountShowMax;
        }
        return canShow;
    }

    public void markShown(Hint hint) {
        TLALogger.debug("HintManager::hintShown: h=" + hint);
        if (hint != null) {
            mStorage.incrementShowCount(hint);
            mListener.onHintChanged(hint);
        }
    }

    /**
     * Marks the hint as exhausted by setting its count to the limit, without it having been shown.
     */
    public void ignoreHint(Hint hint) {
        TLALogger.debug("HintManager::ignoreHint: h=" + hint);
        if (hint != null) {
            mStorage.setShowCount(hint, hint.mCountShowMax);
            mListener.onHintChanged(hint);
        }
    }

    private static class HintStorage extends PreferenceStorageBase {
        public HintStorage(Context context, String account) {
            super(context, account, 1);
        }

        public int getShowCount(Hint hint) {
            return getPreferences().getInt(hint.mCode, 0);
        }

        public void setShowCount(Hint hint, int count) {
            getPreferences().edit().putInt(hint.mCode, count).apply();
        }

        /**
         * Reads the current count and writes it back plus one; apply() writes to disk
         * asynchronously, but later reads see the new value.
         */
        public void incrementShowCount(Hint hint) {
            final SharedPreferences sp = getPreferences();
            int count = sp.getInt(hint.mCode, 0);
            sp.edit().putInt(hint.mCode, ++count).apply();
        }

        public void clearAll() {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.clear().apply();
        }
    }
}
