package com.raldator.android;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

/**
 * Recent scene search queries, offered as suggestions by the search view (xml/searchable).
 */
public class SceneSearchRecentSuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Must match the provider authority declared for the search view. Queries saved under another
     * authority are not offered.
     */
    public static final String AUTHORITY = "com.raldator.android.SceneSearchRecentSuggestionProvider";
    /**
     * Saves the query text only, with no second line.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SceneSearchRecentSuggestionProvider() {
        // The provider is configured in its constructor, before any query reaches it.
        setupSuggestions(AUTHORITY, MODE);
    }

    /** The store of recent queries: saveRecentQuery, clearHistory. */
    public static SearchRecentSuggestions getSuggestions(Context context) {
        return new SearchRecentSuggestions(context, AUTHORITY, MODE);
    }
}
