package com.raldator.android.views;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * SearchView that shows a given query again each time it is expanded, where the plain one comes
 * up empty.
 */
public class ViewSearchView extends SearchView {

    private CharSequence queryToRestore;

    public ViewSearchView(Context context) {
        super(context);
    }

    public ViewSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setQueryToRestore(CharSequence query) {
        queryToRestore = query;
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        // Runs after super, which empties the field. false leaves the query unsubmitted.
        setQuery(queryToRestore, false);
    }
}
