/*
 * Fragment that fetches video suggestions for the text in its query field, shows them in a list or
 * grid, and returns the tapped video to the previous screen through the navigator.
 * scheduleGettingItems sends the trimmed query to the data provider and passes any immediate
 * response to setData, which fills SearchResultAdapter. The request and completion fields drive
 * updatePaneLoading and updatePaneError. Each row loads its own thumbnail and keeps the pending
 * request as a view tag, so recycling, stopAllTasks and rebinding can cancel it. The adapter's
 * response and the completion code survive state saves.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.support.res.text.Plurals;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment2;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.tagchild.YouTubeBase;
import com.raldator.common.protocol.TLApiRequestGetSuggestions;
import com.raldator.common.protocol.TLSuggestVideo;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class YouTubeSearchFragment extends BaseFragment2 {

    /**
     * The class-name prefix keeps these keys apart from other keys in the same Bundle.
     */
    private static final String KEY_PREFIX = YouTubeSearchFragment.class.getName()+'#';
    private static final String KEY_ITEMS = KEY_PREFIX + "items";
    /**
     * The completion is stored as ordinal + 1, so 0 means there was no completion.
     */
    private static final String KEY_TASK_CODE = KEY_PREFIX + "task_code";

    private final YouTubeSearchFragment.SearchResultAdapter adapter = new YouTubeSearchFragment.SearchResultAdapter();
    private final ErrorPaneView paneError = new ErrorPaneView();
    private final TextWatcher textWatcher = new SearchTextWatcher(this);
    /**
     * stopAllTasks drops all pending messages on this handler, and scheduleGettingItems removes
     * messages with what == 1 before it searches.
     */
    private final Handler handler = new FragmentYouTubeSearchDelayHandler(this);

    /**
     * Action of the running suggestion request. It is non-null only while a search is pending, and
     * stopAllTasks runs it and then clears it.
     */
    Action request;
    /**
     * Outcome of the last search. It is null when no search has finished or the query was cleared.
     */
    TLRequestCompletion completion;
    /**
     * Last complete response applied to the adapter, kept so that repeated identical payloads are
     * skipped.
     */
    private Response lastData;

    public YouTubeSearchFragment() {
        super(false);
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        actionBar.setTitleRes(R.string.youtube_search_title);
        if(state != null) {
            // The last list is restored without a new request. A missing key gives null, which
            // leaves the list empty.
            adapter.response = (TLApiRequestGetSuggestions.Response) state.getSerializable(KEY_ITEMS);
            final int codeIndex = state.getInt(KEY_TASK_CODE);
            // For example, a saved 3 restores values()[2], and a saved 0 restores nothing. This
            // depends on the enum order being unchanged between save and restore.
            if(codeIndex > 0) {
                completion = TLRequestCompletion.values()[codeIndex - 1];
            }
        }
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state) {
        return registerView(
                inflater.inflate(R.layout.fragment_youtube_search, container, false));
    }

    @Override
    public void onViewCreated(final View view, final Bundle state) {
        super.onViewCreated(view, state);
        paneError.attach(view.findViewById(R.id.pane_error));
        // The error pane here only shows messages and offers no retry button.
        paneError.getRetryButton().setVisibility(View.GONE);
        getEditText().addTextChangedListener(textWatcher);
        getEditText().setOnEditorActionListener(new YouTubeSearchEditorActionListener(this));

        // The adapter is also the recycler listener, so a row moved to the scrap heap has its
        // thumbnail request cancelled.
        getListView().setRecyclerListener(adapter);
        updateColumns();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumns();
    }

    @Override
    public void onActivate(final Class previously, final Object data) {
        super.onActivate(previously, data);
        loadVisibleItemImages();
        updatePaneLoading();
        updatePaneError();
        // The keyboard appears only on a fresh screen: no request, no completion code, no items
        // and an empty field.
        if(request == null && completion == null && adapter.isEmpty() && getEditText().length() <= 0) {
            ViewUtils.showKeyboard(getEditText());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable(KEY_ITEMS, adapter.response);
        // For example, SUCCESS is saved as its ordinal plus 1, while a null completion is saved as
        // 0.
        state.putInt(KEY_TASK_CODE, completion != null ? completion.ordinal() + 1 : 0);
    }

    @Override
    public void onDestroyView() {
        // These listeners were attached in onViewCreated and must be removed while the view still
        // exists.
        getEditText().removeTextChangedListener(textWatcher);
        getEditText().setOnEditorActionListener(null);

        getListView().setRecyclerListener(null);
        paneError.detach();
        super.onDestroyView();
    }

    @Override
    protected void stopAllTasks() {
        // Delayed messages are dropped first, so none can start a new search after the running one
        // is stopped.
        handler.removeCallbacksAndMessages(null);
        if(request != null) {
            // The request's action runs, and the field is cleared so that isRequesting reports
            // false.
            request.run();
            request = null;
        }
        // Thumbnail requests of the visible rows are cancelled too.
        cancelItemImages();
        super.stopAllTasks();
    }

    @Override
    public void onListItemClick(final AbsListView l, final View v, final int position, final long id) {
        final TLSuggestVideo video = (TLSuggestVideo)adapter.getItem(position);
        TLALogger.debug("FragmentYouTubeSearch::onListItemClick: item: " + video);
        if(video != null) {
            // The chosen video goes back as goBack's second argument. A position outside the list
            // gives null and is ignored.
            getAppActivity().getNavigator().goBack(null, video, null);
        }
    }

    private static EditText findEditText(final View p) {
        return (EditText)p.findViewById(R.id.fragment_youtube_search_controls_field);
    }
    /**
     * This is only valid while the fragment's view exists, because it looks the field up in
     * getView().
     */
    private EditText getEditText() {
        return findEditText(getView());
    }

    private static View findHintView(final View p) {
        return p.findViewById(R.id.fragment_youtube_search_controls_hint);
    }
    /*package*/ final View getHintView() {
        return findHintView(getView());
    }

    final class SearchResultAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

        /**
         * Null until the first complete search result, and null again after the query is cleared.
         * getCount then returns 0.
         */
        public TLApiRequestGetSuggestions.Response response;

        @Override
        public int getCount() {
            return response != null ? response.mList.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            // Out-of-range positions return null instead of throwing.
            return response != null && position >= 0 && position < response.mList.size() ? response.mList.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final TLSuggestVideo item = (TLSuggestVideo)getItem(position);

            if(convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.youtube_search_item, parent, false);
                // A newly inflated row is registered with the fragment in the same way as the root
                // view.
                registerView(convertView);
            }
            final TextView title = (TextView)convertView.findViewById(R.id.youtube_search_item_content_title);
            title.setText(item.mTitle);
            final TextView author = (TextView)convertView.findViewById(R.id.youtube_search_item_content_author);
            author.setText(item.mAuthor);
            final TextView viewCount = (TextView)convertView.findViewById(R.id.youtube_search_item_content_viewcount);
            // A count of zero or less clears the text. The count is narrowed to int only to choose
            // the plural form, and the full long value is formatted. For example, 1500 selects the
            // plural form for 1500.
            viewCount.setText(item.mViewCount > 0 ? Plurals.getQuantityString(getResources(), R.plurals.youtube_search_item_content_viewcount_fmt_n, (int) item.mViewCount, item.mViewCount) : null);
            final TextView duration  = (TextView)convertView.findViewById(R.id.youtube_search_item_content_duration);
            duration.setText(YouTubeBase.formatDuration(item.mDuration, true, getString(R.string.youtube_search_item_content_duration_default)));
            // INVISIBLE keeps the duration slot's space, so rows line up whether or not a duration
            // is known.
            duration.setVisibility(item.mDuration > 0 ? View.VISIBLE : View.INVISIBLE);

            // The old bitmap is cleared before rebinding, so a recycled row never shows another
            // video's thumbnail.
            findItemImage(convertView).setImage(null);
            bindItem(convertView, item);

            return convertView;
        }

        @Override
        public void onMovedToScrapHeap(final View view) {
            releaseItemImage(view);
        }

        private void bindItem(final View convertView, final TLSuggestVideo item) {
            if(convertView != null && item != null) {
                // Any earlier thumbnail request for this row is cancelled first, so only the
                // latest bind can set the image.
                releaseItemImage(convertView);
                final String url = YouTubeBase.getThumbnailUrl(item);
                if(!TextUtils.isEmpty(url)) {
                    final LoadResult result = getApp().getDataProvider().getBitmapFromNetwork(url, new YouTubeSearchItemImageCallback(this, convertView));
                    // The tag holds the request's action, which releaseItemImage runs and
                    // loadVisibleItemImages checks.
                    convertView.setTag(R.id.youtube_search_item_image, result.request);
                    // result.response may already hold a cached bitmap, which is shown at once.
                    bindItemImage(convertView, result.response);
                }
            }
        }
    }
    /*package*/ boolean isRequesting() {
        return request != null;
    }
    private static ViewContentImage findItemImage(final View p) {
        return (ViewContentImage)p.findViewById(R.id.youtube_search_item_image);
    }
    /*package*/ final void updatePaneLoading() {
        final boolean showProgress;
        int msgId = 0;
        // The progress message is shown exactly while a search request is pending.
        if(!isRequesting()) {
            showProgress = false;
        } else {
            showProgress = true;
            msgId = R.string.progress_loading_data;
        }

        if(showProgress) {
            setProgressMessage(getString(msgId), false);
        } else {
            hideProgress();
        }
    }

    /*package*/ final void updatePaneError() {
        final boolean show;
        final boolean errtextStyle;
        int msgId = 0;
        // The checks run in priority order. A pending request or a non-empty list hides the pane.
        // Otherwise a null completion shows the not-yet prompt, SUCCESS shows the nothing-found
        // text, and any other code uses the error style.
        if (isRequesting()) {
            show = false;
            errtextStyle = false;
        } else if(adapter.response != null && adapter.response.mList.size() > 0) {
            show = false;
            errtextStyle = false;
        } else if(completion == null) {
            show = true;
            msgId = R.string.youtube_search_empty_not_yet;
            errtextStyle = false;
        } else if(completion == TLRequestCompletion.SUCCESS) {
            show = true;
            msgId = R.string.youtube_search_empty_nothing;
            errtextStyle = false;
        } else {
            show = true;
            errtextStyle = true;
            // Codes not listed here leave msgId at 0, and it becomes error_internal below.
            switch(completion) {
                case ERROR_PARSE:
                case ERROR_API:
                    msgId = R.string.error_service_unavailable;
                    break;
                case ERROR_NETWORK:
                    msgId = R.string.error_network;
                    break;
            }
        }
        if(show) {
            if(msgId <= 0) {
                msgId = R.string.error_internal;
            }
            TLALogger.debug("FragmentYouTubeSearch::updatePaneError: show.msg="+show);
        }
        if (!show) {
            paneError.getErrorPane().setVisibility(View.GONE);
        } else {
            paneError.getErrorTextView().setText(msgId);
            paneError.setErrorStyle(errtextStyle);
            paneError.getErrorPane().setVisibility(View.VISIBLE);
        }
    }

    /*package*/ final void scheduleGettingItems() {
        boolean reset = false;
        boolean updatePanes = false;
        // Nothing happens while the fragment is inactive or a search is already pending, so two
        // requests never overlap.
        if(!isActivated()) {
            TLALogger.debug("FragmentYouTubeSearch::scheduleGettingItems: not activated");
        } else if(request != null) {
            TLALogger.debug("FragmentYouTubeSearch::scheduleGettingItems: in progress");
        } else {
            handler.removeMessages(1);
            // For example, "  cats " is sent as "cats", while a query of only spaces counts as
            // empty and clears the list.
            final String query = getEditText().getText().toString().trim();

            if(TextUtils.isEmpty(query)) {
                TLALogger.debug("FragmentYouTubeSearch::scheduleGettingItems: empty query");
                reset = true;
                completion = null;
                updatePanes = true;
            } else {
                // The provider can return a response at once, a request still to be answered
                // through YouTubeSearchItemsCallback, or both.
                final LoadResult result = getApp().getDataProvider().getSuggestSearch(query, "youtube.com", 20, new YouTubeSearchItemsCallback(this));
                request = result.request;
                // Without a request the answer was immediate, so completion becomes SUCCESS.
                // Otherwise completion stays null for now.
                completion = request != null ? null : TLRequestCompletion.SUCCESS;
                setData(result.response);
                updatePanes = true;
            }
        }

        if (reset) {
            // The reset runs after the branch, so the adapter is cleared and notified together.
            adapter.response = null;
            adapter.notifyDataSetChanged();
        }
        if (updatePanes) {
            updatePaneLoading();
            updatePaneError();
        }
    }

    boolean setData(final Response resp) {
        final Response converted = Response.castTo(TLApiRequestGetSuggestions.Response.class, resp);
        // Only a complete response whose payload differs from the last one replaces the list.
        // Incomplete or repeated data returns false and leaves the adapter untouched.
        if(Response.isComplete(converted) && !Response.samePayload(lastData, converted)) {
            lastData = converted;
            TLALogger.debug("FragmentYouTubeSearch::setData: new data cnt="+((TLApiRequestGetSuggestions.Response)lastData.payload).mList.size());
            adapter.response = (TLApiRequestGetSuggestions.Response)lastData.payload;
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }
    static void bindItemImage(final View view, final Response response) {
        if(view != null) {
            final Response converted = Response.castTo(Bitmap.class, response);
            // An EMPTY_BITMAP result is skipped, which leaves the image that getView cleared.
            if(Response.isComplete(converted) && converted.payload != AppConstants.EMPTY_BITMAP) {
                findItemImage(view).setImage((Bitmap) converted.payload);
            }
        }
    }
    private static void releaseItemImage(final View view) {
        if(view != null) {
            final Object tag = view.getTag(R.id.youtube_search_item_image);
            // Only a pending Action is cancelled. A tag holding anything else is left as is.
            if(tag instanceof Action) {
                final Action action = (Action)tag;
                // The tag is cleared before the action runs, so a later release on the same view
                // does not run it again.
                view.setTag(R.id.youtube_search_item_image, null);
                action.run();
            }
        }
    }
    private void cancelItemImages() {
        // This is skipped when the view is gone, because getListView needs it.
        if(getView() != null) {
            final AbsListView view = getListView();
            for (int i = 0; i < view.getChildCount(); ++i) {
                final View conv = view.getChildAt(i);
                releaseItemImage(conv);
            }
        }
    }

    private void loadVisibleItemImages() {
        if(!isActivated()) {
            return;
        }
        if(adapter.getCount() > 0) {
            final AbsListView view = getListView();
            final int first = view.getFirstVisiblePosition();
            for(int i = 0; i < view.getChildCount(); ++i) {
                final View conv = view.getChildAt(i);
                final Object tag = conv.getTag(R.id.youtube_search_item_image);
                // The loop stops at the first row that already has a pending request or a recorded
                // completion, so later rows are not rebound in this pass.
                if(tag instanceof Action || tag instanceof TLRequestCompletion) {
                    return;
                }
                // Visible child i shows adapter position first + i. For example, with first = 4
                // the third child shows item 6.
                adapter.bindItem(conv, (TLSuggestVideo)adapter.getItem(first + i));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateColumns() {
        final AbsListView view = getListView();
        if(view instanceof GridView) {
            final GridView grid = (GridView)view;
            final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Landscape uses two columns and any other orientation one. List types other than
            // GridView are left alone.
            final int columns = isLandscape ? 2 : 1;
            int curColumns = -1;
            // Before Honeycomb the current column count is not read, so curColumns stays -1 and
            // setNumColumns is always called.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                curColumns = grid.getNumColumns();
            }
            if(curColumns <= 0 || curColumns != columns) {
                grid.setNumColumns(columns);
            }
        }
    }
}
