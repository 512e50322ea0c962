package com.raldator.android.common.root;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * A named store of settings in the app's private preferences.
 */
public abstract class PreferenceStorageBase {

    private final SharedPreferences preferences;
    protected final int version;

    public PreferenceStorageBase(Context context, String name, int version) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.version = version;
    }

    public final SharedPreferences getPreferences() {
        return preferences;
    }

    /** A copy of the stored set, or the given one when none is stored. */
    protected final HashSet<String> loadStringSet(String key, HashSet<String> defaultValue) {
        Set<String> stored = preferences.getStringSet(key, null);
        // The copy keeps callers' changes out of the set held by the preferences. The default is
        // returned as is, not copied.
        return stored != null ? new HashSet<>(stored) : defaultValue;
    }

    /** Stores a copy of the set; null removes it. */
    protected final void saveStringSet(String key, Set<String> value) {
        // The copy keeps later changes to the caller's set out of what is stored.
        preferences.edit().putStringSet(key, value != null ? new HashSet<>(value) : null).apply();
    }
}
