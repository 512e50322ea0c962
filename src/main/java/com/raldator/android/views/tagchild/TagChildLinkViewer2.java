/*
 * Shows a link tag in a bubble: it fetches a tag view for the link, falls back to Open Graph data
 * when none comes back, and builds content by type, a thumbnail card for GENERIC, a fetched bitmap
 * for IMAGE, a web tag for IFRAME and VIDEO. Data callbacks and the bubble events onFrameUpdated,
 * onBubbleDeactivated and onHidden all feed tryActivateContent, updateWebTagSize and
 * updateViewVisibility, which share the request, data and activated fields. Fetched data and web
 * state are written to contentArgs, so a rebuild through showView, used when content must grow or
 * activate outside full screen, needs no refetch.
 */
package com.raldator.android.views.tagchild;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.math.RoundType;
import com.raldator.android.views.CustomViewChromeClient;
import com.raldator.android.views.FrameLayoutWithTinyProgress;
import com.raldator.android.views.HelperViewController;
import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.android.views.HelperViewWebTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.android.views.tagchild.TagChildLayoutUtils.LayoutSpec;
import com.raldator.android.views.tagchild.TagChildLayoutUtils.ViewerLayout;
import com.raldator.android.views.tagchild.TagChildLayoutUtils.ViewerLayoutHelper;
import com.raldator.common.protocol.TLOpenGraphInfo;
import com.raldator.common.protocol.TLTagView;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;

public class TagChildLinkViewer2 extends ViewSceneComposer.BubbleChildListener {
    /**
     * Keys carry the class name as prefix so they do not clash with other entries in the arguments
     * bundle.
     */
    private final static String KEY_PREFIX = TagChildLinkViewer2.class.getName() + "#";
    private final static String KEY_TAG_VIEW = KEY_PREFIX + "tag_view";
    private final static String KEY_TAG_STATE = KEY_PREFIX + "tag_state";
    /**
     * Null until the lookup or the Open Graph fallback succeeds; while null and no request is
     * pending, updateViewVisibility shows the error view.
     */
    TLTagView tagView;
    private WebTagController webTagController;
    /**
     * Last saved web page state; handed to a new WebTagController and copied into rebuilt viewers'
     * arguments under KEY_TAG_STATE.
     */
    private Bundle webTagState;
    private HelperViewLinkImage genericImageController;
    /**
     * Measure specs and arrow position from the last onArrowChanged; calcLayout returns null until
     * this exists.
     */
    private LayoutSpec layoutSize;
    /**
     * Set once a type-specific inner layout has been added to the content frame; stays false for
     * IMAGE without a bitmap so createContentView can try again later.
     */
    private boolean inflated;
    /**
     * Layout computed by the previous updateWebTagSize call, compared with the new one to decide
     * whether a queued delayed update is pushed back.
     */
    private ViewerLayout lastLayout;
    /**
     * True while layoutUpdateTask is posted; cleared by the task itself and by
     * cancelDelayedUpdate.
     */
    boolean layoutUpdatePending;
    private final Runnable layoutUpdateTask = new ViewUpdateTask(this);
    /**
     * Set in onFrameUpdated and cleared in onBubbleDeactivated; content is only activated and
     * resized while it is true.
     */
    boolean activated;
    /**
     * Handle of the pending tag view or Open Graph request; both share this field, so at most one
     * of them runs at a time, and cancelTagViewRequest runs it before dropping it.
     */
    Action tagViewRequest;
    /**
     * Bitmap for IMAGE tags, set by setImageData and dropped in onHidden; IMAGE content is
     * inflated only once it is present.
     */
    private Bitmap thumbnailBitmap;
    /**
     * Handle of the pending bitmap request; while non-null the progress view stays shown.
     */
    Action imageRequest;

    /**
     * A null args is replaced by an empty Bundle before it reaches the superclass.
     */
    public TagChildLinkViewer2(ViewSceneComposer.ViewNubbinBubble parentListener, Bundle args) {
        super(parentListener, null, ViewBubble.ButtonType.PENCIL, isFullscreen(args), args != null ? args : new Bundle());

        final Bundle hidden = contentArgs;
        // A viewer rebuilt through showView receives the tag view in its arguments and skips both
        // fetches.
        tagView = (TLTagView) hidden.getSerializable(KEY_TAG_VIEW);
        if (tagView == null) {
            // Both are called: if the tag view arrives synchronously, the Open Graph call finds
            // tagView set and does nothing; if the request is pending, the Open Graph call sees
            // tagViewRequest and TagViewCallback retries it later.
            scheduleGettingTagView();
            scheduleGettingOpenGraphData();
        }

        int collapsedWidth = bubble.getMinWidth();
        if (tagView != null) {
            switch (tagView.mType) {
                case IMAGE:
                    // IMAGE tags get a collapsed width of at least 320 pixels; a bubble minimum of
                    // 200 becomes 320, while 400 stays 400.
                    collapsedWidth = Math.max(320, collapsedWidth);
                    scheduleGettingImage();
                    break;

                default:
                    break;
            }
        }

        final View view = LayoutInflater
                .from(bubble.getContext())
                .inflate(fullscreen ? R.layout.tag_link_viewer_v2_fullscreen : R.layout.tag_link_viewer_v2, bubble, false);
        contentView = view;
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(collapsedWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);

        // Inflates the type-specific content now if tagView is already known; otherwise nothing
        // happens until tryActivateContent runs after the data arrives.
        createContentView();
        TagChildLayoutUtils.setCaption(getCaption(), getNubbinTag().title, getCaptionFrame());

        // Tapping the error view opens the tag's normalized link.
        ViewUtils.setClickListenerCompat(getErrorView(), new OpenLinkClickListener(this));
    }

    /**
     * Records the new measure specs and applies the computed layout: in full screen the web view
     * gets frameWidth, otherwise the whole content view gets width; content frame and caption
     * frame heights are set in both modes. forceLayout only marks views for re-measure and does
     * not request a layout pass.
     */
    @Override
    @SuppressLint("DrawAllocation")
    public void onArrowChanged(int widthMeasureSpec, int heightMeasureSpec, int arrowX) {
        // Before inner content is inflated there is nothing to size, and layoutSize stays unset.
        if (!inflated) {
            return;
        }

        if (layoutSize == null) {
            layoutSize = new LayoutSpec();
        }
        layoutSize.setSpec(widthMeasureSpec, heightMeasureSpec, arrowX);

        final ViewerLayout viewerLayout = calcLayout();
        if (viewerLayout != null) {
            contentView.forceLayout();
            if (fullscreen) {
                if (webTagController != null && webTagController.webTag.hasView()) {
                    final View webView = webTagController.webTag.getView();
                    final ViewGroup.LayoutParams params = webView.getLayoutParams();
                    params.width = viewerLayout.frameWidth;
                    webView.forceLayout();
                }
            } else {
                contentView.getLayoutParams().width = viewerLayout.width;
            }

            final View frame = getContentFrame();
            final ViewGroup.LayoutParams frameParams = frame.getLayoutParams();
            frameParams.height = viewerLayout.frameHeight;
            frame.forceLayout();

            final View captionFrame = getCaptionFrame();
            final ViewGroup.LayoutParams captionFrameParams = captionFrame.getLayoutParams();
            captionFrameParams.height = viewerLayout.captionHeight;
            captionFrame.forceLayout();
        }
    }

    /**
     * Marks the viewer active, then in order activates the web tag, builds or rebuilds content if
     * data is ready, schedules a delayed resize and refreshes the progress and error views.
     */
    @Override
    public void onFrameUpdated() {
        super.onFrameUpdated();
        activated = true;
        if (webTagController != null) {
            webTagController.moveToState(HelperViewController.State.ACTIVATED);
        }
        tryActivateContent();
        // true posts the resize with a 500 ms delay rather than applying it now.
        updateWebTagSize(true);
        updateViewVisibility();
    }

    @Override
    public void onBubbleDeactivated() {
        // Reset before super.onBubbleDeactivated() so nothing activates until the next onFrameUpdated().
        activated = false;
        // Drops any queued resize so it cannot run while the bubble is inactive.
        cancelDelayedUpdate();
        if (webTagController != null) {
            webTagController.moveToState(HelperViewController.State.CREATED);
        }
        super.onBubbleDeactivated();
    }

    /**
     * Releases what the viewer holds, namely the queued resize, the web tag, click listeners, the
     * image request, the thumbnail, the image controller and the tag view request, before the
     * superclass handles hiding.
     */
    @Override
    public void onHidden() {
        cancelDelayedUpdate();
        if (webTagController != null) {
            // Taken before the DESTROYED transition because WebTagController.onDestroy detaches
            // the web tag.
            final View webView = webTagController.webTag.getView();
            webTagController.moveToState(HelperViewController.State.DESTROYED);
            // keep the destroyed web view from staying on screen
            webView.setVisibility(View.INVISIBLE);
        }
        final HelperViewLinkImage imageController = genericImageController;
        final ViewContentImage imageView = getImageView();
        ViewUtils.setClickListenerCompat(imageView, null);
        cancelImageRequest();
        thumbnailBitmap = null;
        if (imageController != null) {
            imageController.detach();
        }
        ViewUtils.setClickListenerCompat(getErrorView(), null);
        cancelTagViewRequest();
        super.onHidden();
    }

    /**
     * The pencil button switches the bubble to the editor; other buttons keep the superclass
     * behavior.
     */
    @Override
    public void onButtonClicked(ViewBubble bubble, View button, ViewBubble.ButtonType id) {
        if (id == ViewBubble.ButtonType.PENCIL) {
            showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, null);
        } else {
            super.onButtonClicked(bubble, button, id);
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Saves web state into arguments so a viewer rebuilt by showView can restore the page.
        saveWebTagState();
    }

    private TextView getCaption() {
        return (TextView) contentView.findViewById(R.id.tag_link_viewer_caption);
    }

    private View getCaptionFrame() {
        return contentView.findViewById(R.id.tag_link_viewer_caption_frame);
    }

    /**
     * The content frame hosts the type-specific inner view and gets its height from the computed
     * layout.
     */
    private FrameLayoutWithTinyProgress getContentFrame() {
        return (FrameLayoutWithTinyProgress) contentView.findViewById(R.id.tag_link_viewer_contentframe);
    }

    private static TextView findLinkView(View root) {
        return (TextView) root.findViewById(R.id.tag_link_viewer_link);
    }

    private TextView getLinkView() {
        return findLinkView(contentView);
    }

    private static TextView findTitleView(View root) {
        return (TextView) root.findViewById(R.id.tag_link_viewer_title);
    }

    private TextView getTitleView() {
        return findTitleView(contentView);
    }

    private View getProgressView() {
        return contentView.findViewById(R.id.tag_link_viewer_progress);
    }

    private View getErrorView() {
        return contentView.findViewById(R.id.tag_link_viewer_error);
    }

    /**
     * Returns null until the IMAGE layout has been inflated into the content frame, which
     * tryActivateContent relies on.
     */
    final ViewContentImage getImageView() {
        return (ViewContentImage) contentView.findViewById(R.id.image);
    }

    /**
     * Chooses states in priority order: any pending tag view or image request shows progress only;
     * with nothing pending, a missing tag view or an IMAGE tag without a bitmap shows the error
     * only; otherwise progress shows only while the web tag reports a loading message id above
     * zero. A GENERIC tag has no web tag, so both views end up hidden.
     */
    final void updateViewVisibility() {
        final boolean progress;
        final boolean error;
        if (tagViewRequest != null) {
            progress = true;
            error = false;
        } else if (imageRequest != null) {
            progress = true;
            error = false;
        } else {
            if (tagView == null) {
                progress = false;
                error = true;
            } else {
                switch (tagView.mType) {
                    case GENERIC:
                    case IFRAME:
                    case VIDEO:
                        error = false;
                        break;

                    case IMAGE:
                        error = (thumbnailBitmap == null);
                        break;

                    default:
                        error = false;
                        break;
                }

                if (error) {
                    progress = false;
                } else {
                    progress = (webTagController != null) && (webTagController.webTag.getLoadingMessageId() > 0);
                }
            }
        }

        getProgressView().setVisibility(progress ? View.VISIBLE : View.GONE);
        getErrorView().setVisibility(error ? View.VISIBLE : View.GONE);
        final FrameLayoutWithTinyProgress contentFrame = getContentFrame();
        contentFrame.getProgress().refresh();
    }

    /**
     * Removes a queued layoutUpdateTask; the pending flag is cleared only when a content view
     * exists to remove it from.
     */
    private void cancelDelayedUpdate() {
        View content = contentView;
        if (content != null) {
            content.removeCallbacks(layoutUpdateTask);
            layoutUpdatePending = false;
        }
    }

    /**
     * Grows the viewer to fit web content: it bails out unless active, inflated with a web tag,
     * not loading a page, measured and laid out, and acts only when the computed width or frame
     * height exceeds the current one. With delayed true it posts layoutUpdateTask for 500 ms and
     * returns, and ViewUpdateTask later applies it with delayed false. Wider content, or outside
     * full screen a height beyond layoutSize.spec, rebuilds the viewer through showView; otherwise
     * the views just request a new layout.
     */
    void updateWebTagSize(boolean delayed) {
        if (!activated) {
            TLALogger.debug("TagChildLinkViewerV2::updateWebTagSize: not activated");
            return;
        }

        if (!inflated || webTagController == null) {
            return;
        }

        if (webTagController.webTag.isLoadedOrPending(true)) {
            TLALogger.debug("TagChildLinkViewerV2::updateWebTagSize: page being loaded");
            return;
        }

        if (layoutSize == null) {
            return;
        }

        final ViewerLayout viewerLayout = calcLayout();
        if (viewerLayout == null) {
            TLALogger.debug("TagChildLinkViewerV2::updateWebTagSize: calcLayout failed");
            return;
        }

        final boolean shouldUpdateParentWidth;
        final View webTagView;
        if (fullscreen) {
            webTagView = webTagController.webTag.getView();
            final int currentWidth = webTagView.getLayoutParams().width;
            // Only growth counts: a current width of 400 against a frameWidth of 360 gives false,
            // so the viewer never shrinks here.
            shouldUpdateParentWidth = (currentWidth < viewerLayout.frameWidth);
        } else {
            webTagView = contentView;
            final int currentWidth = contentView.getLayoutParams().width;
            shouldUpdateParentWidth = (currentWidth < viewerLayout.width);
        }

        // Same rule for height: only a content frame shorter than frameHeight triggers an update.
        final boolean shouldUpdateWebTagHeight = getContentFrame().getLayoutParams().height < viewerLayout.frameHeight;
        if (!shouldUpdateParentWidth && !shouldUpdateWebTagHeight) {
            TLALogger.debug("TagChildLinkViewerV2::updateWebTagSize: no change");
            return;
        }

        ViewerLayout oldLayout = lastLayout;
        // Recorded before the delay decision so the next call can tell whether the content asked
        // for more room.
        lastLayout = viewerLayout;

        if (delayed) {
            if (layoutUpdatePending) {
                // While a task is queued, a layout wider or with a taller frame than the last one
                // restarts the 500 ms wait; widths 500 then 560 push the update back, while 500
                // then 480 leave the queued task as it is.
                if (oldLayout != null && (viewerLayout.width > oldLayout.width || viewerLayout.frameHeight > oldLayout.frameHeight)) {
                    TLALogger.debug("TagChildLinkViewerV2::updateWebTagSize: more space requested - " +
                            "will delay again - new: " + viewerLayout + " was: " + oldLayout);
                    // the web page keeps asking for more space; postpone further
                    cancelDelayedUpdate();
                    // cancelDelayedUpdate() merely set this to false
                    if (contentView.postDelayed(layoutUpdateTask, 500L)) {
                        layoutUpdatePending = true;
                    }
                }
                return;
            }

            TLALogger.debug("TagChildLinkViewerV2::updateWebTagSize: delay");
            // postDelayed returns false when the message cannot be queued; the update then falls
            // through and is applied right away.
            if (contentView.postDelayed(layoutUpdateTask, 500L)) {
                layoutUpdatePending = true;
                return;
            }
            TLALogger.debug("TagChildLinkViewerV2::updateWebTagSize: postDelayed failed");
        }

        // Wider content, or outside full screen a height beyond layoutSize.spec, is handled by
        // building a new viewer that gets the tag view, fresh web state and the same full-screen
        // mode in its arguments.
        if (shouldUpdateParentWidth || (!fullscreen && viewerLayout.height > layoutSize.spec)) {
            // Saved first so webTagState holds the current page state when it is copied into the
            // new arguments.
            saveWebTagState();
            final Bundle newState = new Bundle();
            newState.putSerializable(KEY_TAG_VIEW, tagView);
            newState.putBundle(KEY_TAG_STATE, webTagState);
            setFullscreen(newState, fullscreen);
            showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, newState);
        } else {
            // Reached only when the frame height has to grow, so a layout pass is requested on the
            // content, the frame and, in full screen, the web view.
            contentView.requestLayout();
            getContentFrame().requestLayout();
            if (webTagView != null && webTagView != contentView) {
                webTagView.requestLayout();
            }
        }
    }

    /**
     * Runs the pending request's action, then clears the handle so the request no longer counts as
     * in progress.
     */
    private void cancelTagViewRequest() {
        if (tagViewRequest != null) {
            tagViewRequest.run();
            tagViewRequest = null;
        }
    }

    /**
     * Does nothing while a tag view or Open Graph request is pending or once a tag view is known.
     * A LoadResult without a request means the answer was ready immediately and is applied here;
     * otherwise TagViewCallback delivers it later.
     */
    private void scheduleGettingTagView() {
        if (tagViewRequest != null) {
            TLALogger.debug("TagChildLinkViewerV2::scheduleGettingTagView: in progress");
        } else {
            if (tagView == null) {
                final LoadResult result = getApp().getDataProvider().getTagView(getNubbinTag().link, new TagViewCallback(this));
                tagViewRequest = result.request;
                if (tagViewRequest == null) {
                    setTagViewData(result.response);
                }
            }
        }
    }

    /**
     * Incomplete responses and the TLTagView.EMPTY marker leave tagView null, which lets the Open
     * Graph fallback run; real data is also written to contentArgs so a rebuilt viewer starts with
     * it.
     */
    void setTagViewData(Response response) {
        final Response detail = Response.castTo(TLTagView.class, response);
        if (Response.isComplete(detail)) {
            if (detail.payload == TLTagView.EMPTY) {
                TLALogger.debug("TagChildLinkViewerV2::setTagViewData: no tag view");
            } else {
                tagView = (TLTagView) detail.payload;
                final Bundle hidden = contentArgs;
                hidden.putSerializable(KEY_TAG_VIEW, tagView);
                TLALogger.debug("TagChildLinkViewerV2::setTagViewData: new data: " + tagView);
            }
        }
    }

    /**
     * Fallback lookup sharing tagViewRequest with the tag view request, so it waits while that one
     * is pending and does nothing once tagView is set; TagViewCallback calls it again after the
     * first request finishes.
     */
    final void scheduleGettingOpenGraphData() {
        if (tagViewRequest != null) {
            TLALogger.debug("TagChildLinkViewerV2::scheduleGettingOpenGraphData: in progress");
        } else {
            if (tagView == null) {
                final LoadResult result = getApp().getDataProvider().getLinkOpenGraphInfo(
                        TagChildLinkBase.normalizeUrl(getNubbinTag().link), false, new OpenGraphCallback(this));
                tagViewRequest = result.request;
                if (tagViewRequest == null) {
                    setOpenGraphData(result.response);
                }
            }
        }
    }

    /**
     * Turns Open Graph info into a GENERIC tag view for the normalized link, using the link as
     * both target and external URI and copying title and thumbnail only when non-empty. An
     * incomplete response leaves tagView null, so the error view appears once no request is
     * pending.
     */
    void setOpenGraphData(Response response) {
        final Response detail = Response.castTo(TLOpenGraphInfo.class, response);
        if (Response.isComplete(detail)) {
            final TLTagView result = new TLTagView();
            result.mUri = TagChildLinkBase.normalizeUrl(getNubbinTag().link);
            result.mType = TLTagView.Type.GENERIC;
            result.mUriContentExternal = result.mUri;
            if (!CommonUtils.isEmpty(((TLOpenGraphInfo) detail.payload).mTitle)) {
                result.mTitle = ((TLOpenGraphInfo) detail.payload).mTitle;
            }
            if (!CommonUtils.isEmpty(((TLOpenGraphInfo) detail.payload).mThumbnailUri)) {
                result.mUriThumbnail = ((TLOpenGraphInfo) detail.payload).mThumbnailUri;
            }
            tagView = result;
            final Bundle hidden = contentArgs;
            hidden.putSerializable(KEY_TAG_VIEW, tagView);
            TLALogger.debug("TagChildLinkViewerV2::setOpenGraphData: new data: " + tagView);
        }
    }

    /**
     * Returns true when content was built or a rebuild was requested. Outside full screen,
     * activation replaces this viewer through showView rather than inflating in place.
     */
    final boolean tryActivateContent() {
        if (!activated) {
            return false;
        }

        final TLTagView tagView = this.tagView;
        if (tagView == null) {
            return false;
        }

        final boolean shouldActivate;
        switch (tagView.mType) {
            case GENERIC:
                // GENERIC, like IFRAME and VIDEO below, activates only while its controller is
                // missing, that is, before createContentView has run with a known tag view.
                shouldActivate = (genericImageController == null);
                break;

            case IFRAME:
            case VIDEO:
                shouldActivate = (webTagController == null);
                break;

            case IMAGE:
                // IMAGE activates only when the bitmap is loaded but the image layout is not
                // inflated yet, which getImageView signals by returning null.
                if (thumbnailBitmap == null) {
                    shouldActivate = false;
                } else {
                    final ViewContentImage iv = getImageView();
                    if (iv == null) {
                        shouldActivate = true;
                    } else {
                        shouldActivate = false;
                    }
                }
                break;

            default:
                shouldActivate = false;
        }

        if (shouldActivate) {
            // Outside full screen the viewer is replaced by a new one with the tag view in its
            // arguments, whose constructor inflates the content; in full screen the content is
            // built in place, then loaded and resized.
            if (!fullscreen) {
                final Bundle newState = new Bundle();
                newState.putSerializable(KEY_TAG_VIEW, tagView);
                showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, newState);
            } else {
                createContentView();
                if (webTagController != null) {
                    webTagController.moveToState(HelperViewController.State.ACTIVATED);
                }
                scheduleGettingImage();
                updateWebTagSize(true);
                updateViewVisibility();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inflates the type-specific inner view into the content frame at most once. Controllers are
     * created before inflation and kept, and inflated is set only after a layout was actually
     * added, so IMAGE without a bitmap or an unknown type can be retried later.
     */
    private void createContentView() {
        if (!inflated) {
            final TLTagView tagView = this.tagView;
            if (tagView == null) {
                return;
            }

            final int layoutId;
            final int height;
            final int gravity;
            switch (tagView.mType) {
                case GENERIC:
                    if (genericImageController == null) {
                        final GenericImageProvider imageProvider = new GenericImageProvider(this);
                        genericImageController = new HelperViewLinkImage(imageProvider,
                                R.id.tag_link_image_default,
                                R.id.tag_link_image_active,
                                R.id.tag_link_image_active,
                                R.id.tag_link_image_progress);
                    }
                    layoutId = fullscreen ? R.layout.tag_link_viewer_v2_generic_fullscreen
                            : R.layout.tag_link_viewer_v2_generic;
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    gravity = Gravity.TOP | Gravity.LEFT;
                    break;

                case IMAGE:
                    if (thumbnailBitmap == null) {
                        // No layout without a bitmap, so inflated stays false for IMAGE until the
                        // image arrives.
                        layoutId = 0;
                        height = ViewGroup.LayoutParams.MATCH_PARENT;
                        gravity = Gravity.TOP | Gravity.LEFT;
                    } else {
                        layoutId = R.layout.tag_link_viewer_v2_image;
                        height = ViewGroup.LayoutParams.MATCH_PARENT;
                        gravity = Gravity.TOP | Gravity.LEFT;
                    }
                    break;

                case IFRAME:
                case VIDEO:
                    if (webTagController == null) {
                        // Restores page state passed in a rebuilt viewer's arguments; getBundle
                        // yields null when none was saved.
                        webTagState = contentArgs.getBundle(KEY_TAG_STATE);
                        webTagController = new WebTagController("webtag", this, tagView, getChromeClient(), webTagState);
                    }

                    height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutId = R.layout.tag_link_viewer_v2_iframe;
                    // Full-screen web content is centred horizontally in the frame; the bubble
                    // form stays left-aligned.
                    if (fullscreen) {
                        gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    } else {
                        gravity = Gravity.TOP | Gravity.LEFT;
                    }
                    break;

                default:
                    layoutId = 0;
                    height = ViewGroup.LayoutParams.MATCH_PARENT;
                    gravity = Gravity.TOP | Gravity.LEFT;
                    break;
            }

            if (layoutId > 0) {
                final Context context = bubble.getContext();
                final LayoutInflater inflater = LayoutInflater.from(context);
                final View innerView = inflater.inflate(layoutId, getContentFrame(), false);
                attachView(innerView);
                // Inserted at index 0 so it is drawn below the frame's existing children.
                getContentFrame().addView(innerView, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height, gravity
                ));

                switch (tagView.mType) {
                    case GENERIC:
                        final View imageView = innerView.findViewById(R.id.tag_link_image);
                        genericImageController.attach(imageView);
                        // Starts loading the thumbnail URI through the controller, whose loader is
                        // a GenericImageProvider for this viewer.
                        genericImageController.setImageKey(tagView.mUriThumbnail, false, true);
                        final TextView textLink = findLinkView(innerView);
                        // The link line shows the host from getDisplayHost, underlined, rather
                        // than the full URI.
                        textLink.setText(ViewUtils.underlineHtml(TagChildLinkBase.getDisplayHost(tagView.mUri)));
                        final TextView textTitle = findTitleView(innerView);
                        textTitle.setText(tagView.mTitle);
                        ViewUtils.setClickListenerCompat(innerView, new TagLinkClickListener(this));
                        break;

                    case IMAGE:
                        // getImageView finds the image inside the inner view just added, by
                        // searching from contentView.
                        final ViewContentImage image = getImageView();
                        image.setImage(thumbnailBitmap);
                        ViewUtils.setClickListenerCompat(image, new ImageClickListener(this));
                        break;

                    case IFRAME:
                    case VIDEO:
                        webTagController.webTag.attach(innerView);
                        // Left in CREATED here; onFrameUpdated and tryActivateContent move it to
                        // ACTIVATED once the bubble is active.
                        webTagController.moveToState(HelperViewController.State.CREATED);
                        break;

                    default:
                        break;
                }

                inflated = true;
            }
        }
    }

    /**
     * Builds the viewer layout from the caption, the tag view's declared size and a measured
     * content size chosen by type; returns null until content is inflated and onArrowChanged has
     * supplied measure specs.
     */
    private ViewerLayout calcLayout() {
        if (!inflated || layoutSize == null) {
            return null;
        }

        final ViewerLayoutHelper layoutHelper = new ViewerLayoutHelper(this,
                fullscreen ? 3 : 0,
                layoutSize.widthMeasureSpec, layoutSize.heightMeasureSpec,
                "TagChildLinkViewerV2#" + tagView.mType);
        layoutHelper.setCaptionView(getCaption(), 0);
        layoutHelper.setContentSize(tagView.mWidth, tagView.mHeight, true);

        switch (tagView.mType) {
            case GENERIC:
                final Resources r = contentView.getResources();
                final float width;
                final float height;
                float textWidth = 0;
                final TextView linkView = getLinkView();
                if (linkView.length() > 0) {
                    final CharSequence text = linkView.getText();
                    // Only the first line's width is used; an empty link view leaves the width at
                    // 0.
                    final StaticLayout layout = new StaticLayout(text, 0, text.length(), linkView.getPaint(),
                            layoutSize.widthMeasureSpec, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                            false, null, layoutSize.widthMeasureSpec);
                    final float textWidth1 = layout.getLineWidth(0);
                    if (textWidth1 > 0) {
                        textWidth = textWidth1;
                    }
                }
                final TextView titleView = getTitleView();
                if (titleView.length() > 0) {
                    final CharSequence text = titleView.getText();
                    final StaticLayout layout = new StaticLayout(text, 0, text.length(), titleView.getPaint(),
                            layoutSize.widthMeasureSpec, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                            false, null, layoutSize.widthMeasureSpec);
                    final float titleWidth = layout.getLineWidth(0);
                    if (titleWidth > textWidth) {
                        textWidth = titleWidth;
                    }
                }
                // Left padding plus a slot as wide as the image height plus the wider first line
                // of link or title, rounded up: 8 + 48 + 120.4 = 176.4 becomes 177, with a height
                // of 48.
                width = r.getDimensionPixelSize(R.dimen.tag_link_generic_viewer_title_pad_left)
                        + r.getDimensionPixelSize(R.dimen.tag_link_image_height) + textWidth;
                height = r.getDimensionPixelSize(R.dimen.tag_link_image_height);
                layoutHelper.setRealContentSize(RoundType.CEIL.apply(width), RoundType.CEIL.apply(height));
                break;

            case IFRAME:
            case VIDEO:
                // IFRAME and VIDEO use the content size the web page reports.
                layoutHelper.setRealContentSize(webTagController.webTag.getContentWidth(), webTagController.webTag.getContentHeight());
                break;

            case IMAGE:
                // IMAGE frames are fitted to the loaded bitmap's pixel size.
                layoutHelper.calcFrame(thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight());
                break;

            default:
                break;
        }

        return layoutHelper.layout();
    }

    /**
     * Snapshots the web page state into webTagState and contentArgs; does nothing without a web
     * tag.
     */
    private void saveWebTagState() {
        if (webTagController != null) {
            final Bundle state = new Bundle();
            webTagController.webTag.onSaveInstanceState(state);
            webTagState = state;
            contentArgs.putBundle(KEY_TAG_STATE, webTagState);
        }
    }

    private void cancelImageRequest() {
        if (imageRequest != null) {
            imageRequest.run();
            imageRequest = null;
        }
    }

    /**
     * Fetches only for IMAGE tags, one request at a time and only until a bitmap is loaded; a
     * ready result is applied immediately, otherwise TagDataCallback delivers it.
     */
    final void scheduleGettingImage() {
        if ((tagView == null)
                || (tagView.mType != TLTagView.Type.IMAGE)
                || (imageRequest != null)
                || (thumbnailBitmap != null)) {
            return;
        }

        final LoadResult loadResult = getApp().getDataProvider().getBitmapFromNetwork(tagView.mUriThumbnail, new TagDataCallback(this));
        imageRequest = loadResult.request;
        if (imageRequest == null) {
            setImageData(loadResult.response);
        }
    }

    /**
     * Incomplete responses and the AppConstants.EMPTY_BITMAP marker leave thumbnailBitmap null,
     * which updateViewVisibility shows as an error once no request is pending.
     */
    void setImageData(Response response) {
        final Response bitmap = Response.castTo(Bitmap.class, response);
        if (Response.isComplete(bitmap)) {
            if (bitmap.payload == AppConstants.EMPTY_BITMAP) {
                TLALogger.debug("TagChildLinkViewerV2::setImageData: no image");
            } else {
                thumbnailBitmap = (Bitmap) bitmap.payload;
            }
        }
    }

    /**
     * Ties the web tag to controller callbacks: activation resumes and activates it, deactivation
     * cancels pending work and pauses it, destruction hides and detaches it.
     */
    static class WebTagController extends HelperViewController {
        public final HelperViewWebTag webTag;
        final TagChildLinkViewer2 owner;
        /**
         * Field initializers run before the constructor body, so the listener already exists when
         * the web tag is created below.
         */
        private final HelperViewWebTag.WebTagHost webTagListener = new WebTagCallbacks(this);

        public WebTagController(String id, final TagChildLinkViewer2 owner, TLTagView tagView,
                                CustomViewChromeClient customViewChromeClient, Bundle state) {
            super(id);
            this.owner = owner;

            this.webTag = new HelperViewWebTag(webTagListener, tagView, customViewChromeClient, state);
        }

        @Override
        protected void onCreate() {
            super.onCreate();
        }

        @Override
        protected void onActivate() {
            // The page is resumed before the tag is activated.
            super.onActivate();
            webTag.resumeWeb();
            webTag.activate();
        }

        @Override
        protected void onDeactivate() {
            // Pending work is cancelled and the page paused before the superclass deactivates.
            webTag.cancelPending();
            webTag.pauseWeb();
            super.onDeactivate();
        }

        @Override
        protected void onDestroy() {
            webTag.onHide();
            webTag.detach();
            super.onDestroy();
        }
    }
}
