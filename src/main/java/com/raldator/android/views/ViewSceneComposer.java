/*
 * Renders a zoomable, pannable picture with tag markers ("nubbins") over it, and lets the user
 * place, drag, open and edit tags through a pop-up bubble. A Viewport maps source-image pixels to
 * zoomed content pixels and then to view pixels. Each frame copies the visible part of the main
 * ImageLevel into an offscreen buffer and draws MAIN-layer nubbins there, while a child
 * AnimLayerView draws the ANIM layer above it. Touches reach the gesture and scale detectors;
 * TouchData.end turns each finished gesture into a drop, a tap or nothing, and computeScroll
 * drives the pan and zoom scrollers, opening a bubble when a TO_BUBBLE pan ends. Bubble content
 * comes from BubbleChildListener subclasses chosen by ViewType and tag design type; they call back
 * into the composer to change the LocalScene and pass outside requests to the Listener.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;

import com.raldator.android.AnimatorMethod;
import com.raldator.android.R;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.fragments.FragmentEditScene;
import com.raldator.android.math.RoundType;
import com.raldator.android.views.tagchild.TagChildImageViewer;
import com.raldator.android.views.tagchild.TagChildLinkEditor;
import com.raldator.android.views.tagchild.TagChildLinkViewer;
import com.raldator.android.views.tagchild.TagChildLinkViewer2;
import com.raldator.android.views.tagchild.TagChildVideoTLLocalEditor;
import com.raldator.android.views.tagchild.TagChildVideoTLLocalViewer;
import com.raldator.android.views.tagchild.TagChildVideoTLRemoteEditor;
import com.raldator.android.views.tagchild.TagChildYouTubeViewer;
import com.raldator.android.views.tagchild.TagImageEditor;
import com.raldator.android.views.tagchild.TagMenuAdd;
import com.raldator.android.views.tagchild.TagMenuAddMedia;
import com.raldator.android.views.tagchild.TagMenuDelete;
import com.raldator.android.views.tagchild.TagTextEditor;
import com.raldator.android.views.tagchild.TagTextViewer;
import com.raldator.android.views.tagchild.VideoRemoteViewer;
import com.raldator.android.views.tagchild.YouTubeEditor;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLSuggestVideo;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Sender;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The composer draws the picture and MAIN-layer nubbins itself. Its children are the AnimLayerView
 * added in init, which draws ANIM-layer nubbins, and the bubbles added by openBubbleForNubbin, all
 * laid out by onLayout to cover the full view. Most entry points that place nubbins or move the
 * view check viewport.isValid() first and return early while the view has no size or no main image
 * is set.
 */
public class ViewSceneComposer extends ViewGroup {
    /**
     * Read once at class initialisation. When false, bubble fades, animated dimming and nubbin
     * removal animations are skipped, and changes happen at once.
     */
    private static final boolean animationsEnabled = TLAApplication.ANIMATIONS_ENABLED;

    /**
     * In read-only mode, a tap on the background fades the nubbins in instead of creating a
     * nubbin, and bubbles open without scrolling the picture. New Nubbin objects are built
     * non-editable, so a transparent nubbin image is not drawn.
     */
    private boolean readOnly;

    /**
     * Host-side callbacks. The composer checks listener for null before each of its own calls, but
     * BubbleChildListener.getApp, getChromeClient and attachView dereference it directly, so
     * bubble content that uses those needs a listener to be set.
     */
    public static interface Listener {
        PointResolver getPointResolver();

        TLAApplication getApp();

        CustomViewChromeClient getChromeClient();

        void onChooseContent(LocalTag.DesignType designType, ContentSourceType contentSourceType);

        void onBubbleOpened();

        void onContentChanging();

        void onBubbleClosed();

        void onViewStateChanged();

        void onTouchFinished();

        boolean isBubbleAllowed();

        void onChooseNubbinRequested();

        void onChooseNubbin();

        void onSceneChanged();

        void onBackgroundTapped();

        void onVideoTrimRequested(String uri, long startTime, long endTime);

        void onBubbleViewCreated(View view);

        void onNubbinTapped(boolean otherNubbin);

        void onImageContent(String url, boolean link, String text, ViewContentImage viewer);

        void onPlayYouTubeVideo(String videoId);

        void onShowUri(String url);

        void onPlayVideoStream(String streamUri);
    }

    /**
     * Chooses which surface draws a nubbin. MAIN nubbins go into the composer's buffered onDraw,
     * and ANIM nubbins are drawn by the AnimLayerView child, above the picture. New and removing
     * nubbins are put on ANIM; applyTagText and createTagWithContent move a nubbin back to MAIN
     * once it has a tag.
     */
    enum DrawLayer {
        MAIN,
        ANIM
    }

    /**
     * Records why the pan scroller is running. computeScroll reads it when the scroller finishes
     * and acts only on TO_BUBBLE, by opening the pending bubble; stopScrolling clears it.
     */
    enum ScrollMode {
        FLING,
        TO_NORMAL,
        DRAGGING,
        TO_NUBBIN,
        TO_BUBBLE
    }

    /**
     * Holds the alpha that drawNubbins applies to every nubbin, plus the delayed auto-hide that
     * fades them out.
     */
    final NubbinsFader nubbinsFader;

    /**
     * Both flags affect only bubbles opened later. The first adds the fullscreen argument when a
     * bubble gets default content; the second is copied into each bubble when it is created.
     */
    private boolean requestFullscreenBubble;
    private boolean showNavigationInFullscreenBubble;

    /**
     * May be null; the host sets it after construction.
     */
    Listener listener;

    /**
     * Bitmaps keyed by the zoom they are rendered at, where zoom 10000 is the source size (scaled
     * size = source size * zoom / 10000). The main picture sits at key 10000. drawBitmapLayer
     * relies on the keys being in ascending order, which SparseArrayCompat maintains.
     */
    private final android.support.v4.util.SparseArrayCompat imageLevels;
    /**
     * Scratch source and destination rectangles reused on every frame.
     */
    private final BitmapLayer bitmapLayer;
    /**
     * Overscroll glow on the four sides. computeScroll triggers it through absorb, and onDraw
     * paints it over the buffer.
     */
    EdgeGlow edgeGlow;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    /**
     * Pans the viewport position in content pixels; computeScroll copies its current x and y into
     * viewport.posX and posY.
     */
    RetargetableOverScroller scroller;
    private final GestureDetector.SimpleOnGestureListener gestureListener;
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener;
    /**
     * Offscreen frame that holds the picture, the MAIN nubbins and the glow before being copied to
     * the real canvas. It is released on detach and rebuilt by getBufferCanvas.
     */
    private Bitmap bufferBitmap;
    private Canvas bufferCanvas;

    /**
     * Padded drawing area in view pixels. isLayoutChanged is its only writer, and every
     * view/content conversion offsets by its left and top.
     */
    final Rect viewRect;
    /**
     * Current mapping between source pixels, zoomed content pixels and the view. Every geometry
     * method reads it.
     */
    final Viewport viewport;
    ScrollMode scrollMode;
    /**
     * Nubbin sizes in pixels, shared by layout, hit testing and the placement of new nubbins.
     * init, updateViewport and updateNubbinSize refresh them.
     */
    final NubbinDimensions nubbinDimensions;
    private final NubbinElement.NubbinHost nubbinCallbacks;
    /**
     * Nubbins shown over the picture, in insertion order. That order decides which nubbin wins a
     * touch in nubbinAt and the sequence of LEFT/RIGHT navigation in findNubbinNext. Nubbins made
     * by createAnimNubbin are not in the list until a caller or doOpenBubbleAfterScrolling adds
     * them.
     */
    final ArrayList nubbins;
    /**
     * State of the current touch, read both when the touch ends and while drawing.
     */
    final TouchData touchData;
    private LocalScene scene;
    /**
     * Set when onSizeChanged could not reapply the saved view state; read through
     * isRestorePending.
     */
    boolean restorePending;
    /**
     * Lifecycle of the composer itself; bubbles open only while it reports activated.
     */
    public final HelperViewController helper;
    /**
     * Frame drawable shared by all nubbins. It is shown around the nubbin whose bubble holds an
     * editor.
     */
    private Drawable nubbinFrame;
    /**
     * Animates zoom on its own scale, where 50 corresponds to zoom 10000, around the view-relative
     * point held in its focus field.
     */
    ZoomScroller zoomScroller;
    /**
     * The one bubble the composer manages; null when there is none. A bubble being hidden is
     * detached from this field first, so it may still be fading in the view while this field is
     * null or already holds a newer bubble.
     */
    ViewNubbinBubble bubble;
    /**
     * Child that draws ANIM-layer nubbins above the buffered picture.
     */
    AnimLayerView animLayer;

    /**
     * Creates all final helpers before init, because init hands the gesture and scale listeners to
     * the detectors and fills nubbinDimensions. The three constructors differ only in the super
     * call and the arguments passed on.
     */
    public ViewSceneComposer(Context context) {
        super(context);
        this.imageLevels = new android.support.v4.util.SparseArrayCompat();
        this.bitmapLayer = new BitmapLayer();
        this.viewRect = new Rect();
        this.viewport = new Viewport();
        this.nubbinDimensions = new NubbinDimensions();
        this.nubbinCallbacks = new ComposerCallbacks(this);
        this.nubbins = new ArrayList();
        this.touchData = new TouchData();
        this.helper = new ComposerStateController(this, "ViewSceneComposer");
        this.nubbinsFader = new NubbinsFader(this);
        this.gestureListener = new ComposerGestureListener(this);
        this.scaleListener = new ComposerScaleListener(this);
        init(context, null, 0);
    }

    public ViewSceneComposer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.imageLevels = new android.support.v4.util.SparseArrayCompat();
        this.bitmapLayer = new BitmapLayer();
        this.viewRect = new Rect();
        this.viewport = new Viewport();
        this.nubbinDimensions = new NubbinDimensions();
        this.nubbinCallbacks = new ComposerCallbacks(this);
        this.nubbins = new ArrayList();
        this.touchData = new TouchData();
        this.helper = new ComposerStateController(this, "ViewSceneComposer");
        this.nubbinsFader = new NubbinsFader(this);
        this.gestureListener = new ComposerGestureListener(this);
        this.scaleListener = new ComposerScaleListener(this);
        init(context, attrs, 0);
    }

    public ViewSceneComposer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.imageLevels = new android.support.v4.util.SparseArrayCompat();
        this.bitmapLayer = new BitmapLayer();
        this.viewRect = new Rect();
        this.viewport = new Viewport();
        this.nubbinDimensions = new NubbinDimensions();
        this.nubbinCallbacks = new ComposerCallbacks(this);
        this.nubbins = new ArrayList();
        this.touchData = new TouchData();
        this.helper = new ComposerStateController(this, "ViewSceneComposer");
        this.nubbinsFader = new NubbinsFader(this);
        this.gestureListener = new ComposerGestureListener(this);
        this.scaleListener = new ComposerScaleListener(this);
        init(context, attrs, defStyle);
    }

    /**
     * The listener is read again on every callback, so it may be replaced at any time.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Changing the mode closes any bubble without animation. With keepTag false, closeBubble
     * removes that bubble's nubbin only when its tag is marked for removal. Existing nubbins keep
     * the editable flag they read when they were built, until createNubbinsForTags rebuilds them.
     */
    public void setReadOnly(boolean readOnly) {
        if (this.readOnly != readOnly) {
            this.readOnly = readOnly;
            closeBubble(false, false);
            invalidateViews();
        }
    }

    /**
     * When set, nubbins keep their frame-width size at every zoom instead of growing and shrinking
     * with it.
     */
    private boolean dontScaleNubbins;

    /**
     * Closes the bubble, recomputes the base size and lays every nubbin out again, so the change
     * shows at once.
     */
    public void setDontScaleNubbins(boolean dontScale) {
        if (this.dontScaleNubbins != dontScale) {
            this.dontScaleNubbins = dontScale;
            closeBubble(false, false);
            updateNubbinSize();
            refreshNubbin(null);
            invalidateViews();
        }
    }

    public void setRequestFullscreenBubble(boolean requestFullscreen) {
        if (this.requestFullscreenBubble != requestFullscreen) {
            this.requestFullscreenBubble = requestFullscreen;
        }
    }

    public void setShowNavigationInFullscreenBubble(boolean showNavigation) {
        if (this.showNavigationInFullscreenBubble != showNavigation) {
            this.showNavigationInFullscreenBubble = showNavigation;
        }
    }

    public LocalScene getScene() {
        return this.scene;
    }

    /**
     * Replaces the scene and empties the nubbin list without building new nubbins. Call
     * createNubbinsForTags afterwards; it also needs the main image to be set.
     */
    public void setScene(LocalScene scene) {
        TLALogger.debug("ViewSceneComposer::setScene: had=" + (this.scene != null) + " have=" + (scene != null) + " eq=" + (this.scene == scene));
        this.scene = scene;
        this.nubbins.clear();
        closeBubble(false, false);
        invalidateViews();
    }

    public Bitmap getImageMain() {
        // The main level is stored under zoom 10000.
        ImageLevel lvl = (ImageLevel) this.imageLevels.get(10000);
        return lvl != null ? lvl.bitmap : null;
    }

    /**
     * Does nothing when the same bitmap (compared by reference) is set again, or null is set
     * twice. Otherwise it drops every level, stores the new bitmap as the main level, recomputes
     * the viewport, sets the zoom to the fit zoom zoomNormal.x and centres the picture. Nubbins
     * are not rebuilt, so their points still refer to the earlier image's pixels until
     * createNubbinsForTags runs.
     */
    public void setImageMain(Bitmap bm) {
        ImageLevel lvl = (ImageLevel) this.imageLevels.get(10000);
        boolean invalidate;
        if (bm == null && lvl == null) {
            invalidate = false;
        } else if (bm != null && lvl != null && lvl.bitmap == bm) {
            invalidate = false;
        } else {
            invalidate = true;
            // A running pan would otherwise keep writing positions computed for the old picture.
            stopScrolling();
            // Levels of every zoom are dropped, so only the new main level remains.
            this.imageLevels.clear();
            if (bm != null) {
                lvl = new ImageLevel(10000, bm);
                TLALogger.debug("ViewSceneComposer::setImageMain: src: " + lvl);
                this.imageLevels.put(10000, lvl);
            }
            // updateViewport must run first. setZoomLevel clamps to the zoom range it computes,
            // and centerPosition uses the clamp rectangle that setZoomLevel's updateBounds
            // refreshes.
            updateViewport();
            setZoomLevel(this.viewport.zoomNormal.x);
            this.viewport.centerPosition();
            TLALogger.debug("ViewSceneComposer::setImageMain: vp: " + this.viewport);
        }
        if (invalidate) {
            invalidateViews();
        }
    }

    /**
     * Returns where the whole zoomed picture lands in view pixels; the rectangle may extend past
     * the view. Example: viewRect at 0,0, posX 0, posY -150 and a scaled size of 1000x500 give
     * left 0, top 150, right 1000, bottom 650, which centres the picture vertically in an 800-high
     * view. Returns null while the viewport is invalid.
     */
    public Rect getImageMainOutputRect() {
        if (!this.viewport.isValid()) {
            TLALogger.debug("ViewSceneComposer::getImageMainOutputRect: invalid viewport: " + this.viewport);
            return null;
        }
        Rect rect2 = new Rect();
        rect2.left = this.viewRect.left - RoundType.ROUND.apply(this.viewport.posX);
        rect2.top = this.viewRect.top - RoundType.ROUND.apply(this.viewport.posY);
        rect2.right = rect2.left + this.viewport.scaledWidth;
        rect2.bottom = rect2.top + this.viewport.scaledHeight;
        return rect2;
    }

    /**
     * Rebuilds the nubbin list from the scene's tags. Tag bounds are fractions of the image, so
     * each tag's centre is multiplied by the main image size and clamped to it. Tags marked
     * TO_REMOVE or REMOVED get no nubbin. Each nubbin is created extended, with its design type's
     * default image as fallback, and then laid out at the current zoom.
     */
    public void createNubbinsForTags() {
        TLALogger.debug("ViewSceneComposer::createNubbinsForTags: ");
        closeBubble(false, false);
        Iterator it = this.nubbins.iterator();
        while (it.hasNext()) {
            Nubbin nubbin = (Nubbin) it.next();
            // Animations are ended before the list is dropped, so none keeps updating a discarded
            // nubbin.
            nubbin.cancelPendingAnimation();
        }
        this.nubbins.clear();
        if (this.scene == null) {
            TLALogger.debug("ViewSceneComposer::createNubbinsForTags: no scene");
        } else if (CommonUtils.isEmpty(this.scene.tags)) {
            TLALogger.debug("ViewSceneComposer::createNubbinsForTags: no tags");
        } else {
            ImageLevel lvl = (ImageLevel) this.imageLevels.get(10000);
            if (lvl == null) {
                TLALogger.debug("ViewSceneComposer::createNubbinsForTags: no source");
            } else {
                Iterator it2 = this.scene.tags.iterator();
                while (it2.hasNext()) {
                    LocalTag tag = (LocalTag) it2.next();
                    if (tag.state != LocalTag.StateEditor.TO_REMOVE && tag.state != LocalTag.StateEditor.REMOVED) {
                        Nubbin nubbin2 = new Nubbin(this);
                        nubbin2.tag = tag;
                        // Example: a bounds centre x of 0.25 on a 2000-pixel-wide image gives
                        // point.x 500. A centre outside 0..1 is clamped to the image edge.
                        nubbin2.point.x = Math.min(Math.max(0, Math.round(tag.bounds.centerX() * lvl.width)), lvl.width);
                        nubbin2.point.y = Math.min(Math.max(0, Math.round(tag.bounds.centerY() * lvl.height)), lvl.height);
                        nubbin2.setImage(tag.nubbin, tag.designType != null ? tag.designType.mNubbin : null, false);
                        nubbin2.setExtended(true, false);
                        nubbin2.setPivot(this.nubbinDimensions.pivot, this.nubbinDimensions.pivot);
                        this.nubbins.add(nubbin2);
                    }
                }
                // Points are in source pixels; refreshNubbin converts them to content pixels at
                // the current zoom.
                refreshNubbin(null);
            }
        }
        invalidateViews();
    }

    /**
     * Captures the view size, zoom and scroll position, plus enough to reopen the bubble.
     * bubbleTagIndex stays -2 when there is no bubble, is -1 for a new nubbin (whose image name
     * and content rectangle are also saved), and otherwise holds the tag's index in scene.tags.
     * Returns null while the viewport is invalid.
     */
    public Parcelable saveViewState() {
        ViewState st;
        Nubbin nubbin;
        if (!this.viewport.isValid()) {
            st = null;
        } else {
            st = new ViewState();
            st.width = this.viewport.width;
            st.height = this.viewport.height;
            st.zoom = this.viewport.zoom;
            st.left = this.viewport.posX;
            st.top = this.viewport.posY;
            // The bubble is saved only when a scene exists. A tagged nubbin whose tag is no longer
            // in scene.tags leaves the index at -2.
            if (this.scene != null && this.bubble != null && (nubbin = this.bubble.nubbin) != null) {
                if (nubbin.isNew) {
                    st.bubbleTagIndex = -1;
                    st.newNubbinName = nubbin.getImageName();
                    // Stored in content pixels at the saved zoom; applyViewState rescales it.
                    st.newNubbinRect.set(nubbin.left, nubbin.top, nubbin.left + nubbin.width, nubbin.top + nubbin.height);
                    st.bubbleState = this.bubble.getState();
                } else if (nubbin.tag != null) {
                    int index = this.scene.tags.indexOf(nubbin.tag);
                    if (index >= 0) {
                        st.bubbleTagIndex = index;
                        st.bubbleState = this.bubble.getState();
                    }
                }
            }
        }
        TLALogger.debug("ViewSceneComposer::saveViewState: st: " + st);
        return st;
    }

    /**
     * Reapplies a ViewState. Zoom and position are restored only when the view size equals the
     * saved one; the bubble is then reopened when the saved index and bubble state allow it.
     * Returns true whenever nothing more can be restored. Returns false only when the state is
     * missing or of another type, the viewport is invalid, or reopening the bubble fails;
     * onSizeChanged sets restorePending on false.
     */
    public boolean applyViewState(Parcelable state) {
        boolean success = false;
        TLALogger.debug("ViewSceneComposer::applyViewState: st: " + state);
        if (state == null) {
            TLALogger.debug("ViewSceneComposer::applyViewState: no state");
        } else if (!(state instanceof ViewState)) {
            TLALogger.debug("ViewSceneComposer::applyViewState: alien state");
        } else if (!this.viewport.isValid()) {
            TLALogger.debug("ViewSceneComposer::applyViewState: invalid viewport");
        } else {
            // All motion and any bubble stop first, so no scroller or bubble scroll overwrites the
            // restored position. closeBubble with keepTag true also removes a bubble's still-new
            // nubbin.
            stopScrolling();
            stopZoom();
            closeScrollingBubble();
            closeBubble(true, false);
            ViewState st = (ViewState) state;
            // Positions are rescaled from the saved zoom to the zoom actually set after clamping.
            // Example: saved zoom 20000 and left 400, with the zoom clamped to 16000, give left
            // 320.
            if (st.width == this.viewport.width && st.height == this.viewport.height) {
                setZoomLevel(st.zoom);
                this.viewport.setPosition(scaleValue(st.left, st.zoom, this.viewport.zoom), scaleValue(st.top, st.zoom, this.viewport.zoom), "applyViewState");
            }
            if (this.scene == null) {
                success = true;
            } else if (st.bubbleTagIndex <= -2) {
                success = true;
            } else if (st.bubbleTagIndex >= this.scene.tags.size()) {
                success = true;
            } else if (st.bubbleState == null) {
                success = true;
            } else {
                Nubbin nubbin2 = null;
                if (st.bubbleTagIndex == -1) {
                    // The new nubbin is recreated around the saved centre, converted to the
                    // current zoom. rectAround is passed false, so it takes the point as content
                    // coordinates.
                    RectF rect = rectAround(scaleValue(st.newNubbinRect.centerX(), st.zoom, this.viewport.zoom), scaleValue(st.newNubbinRect.centerY(), st.zoom, this.viewport.zoom), false);
                    nubbin2 = createAnimNubbin(st.newNubbinName, rect);
                } else {
                    // Finds the live nubbin for that tag by identity, so the nubbin list must
                    // already have been rebuilt from the same scene.
                    LocalTag tag = (LocalTag) this.scene.tags.get(st.bubbleTagIndex);
                    Iterator it = this.nubbins.iterator();
                    while (it.hasNext()) {
                        Nubbin candidate = (Nubbin) it.next();
                        if (candidate.tag == tag) {
                            nubbin2 = candidate;
                            break;
                        }
                    }
                }
                if (nubbin2 == null) {
                    success = true;
                } else {
                    // Passing the saved bubble state makes openBubbleForNubbin restore the content
                    // and jump the view instead of animating.
                    success = openBubbleForNubbin(nubbin2, null, null, st.bubbleState);
                }
            }
            invalidateViews();
        }
        TLALogger.debug("ViewSceneComposer::applyViewState: out=" + success);
        return success;
    }

    public boolean isRestorePending() {
        return this.restorePending;
    }

    /**
     * Only asks the active bubble child isCloseable. The base class answers true without side
     * effects, so any effect depends on the child class.
     */
    public void clearBubbleState() {
        if (this.bubble != null) {
            this.bubble.refreshChild();
        }
    }

    /**
     * The forwarding methods below reach only the bubble's active child. With no bubble or no
     * active child, the call is dropped.
     */
    public void addContent(LocalTag.DesignType designType, LocalContent content) {
        if (this.bubble != null) {
            this.bubble.forwardContent(designType, content);
        }
    }

    public void addVideo(TLSuggestVideo video) {
        if (this.bubble != null) {
            this.bubble.forwardVideo(video);
        }
    }

    public void setVideoTrim(String uri, long start, long end, long duration) {
        if (this.bubble != null) {
            this.bubble.forwardVideoTrim(uri, start, end, duration);
        }
    }

    public void setNubbinUrl(String url) {
        if (this.bubble != null) {
            this.bubble.forwardNubbin(url);
        }
    }

    /**
     * Opens the add menu at the view centre. A new nubbin is placed on a free spot, preferring the
     * visible area, and openBubbleForNubbin picks MENU_ADD because the nubbin is new.
     */
    public void openWelcomeMenu() {
        TLALogger.debug("ViewSceneComposer::openWelcomeMenu: ");
        if (!this.viewport.isValid()) {
            TLALogger.debug("ViewSceneComposer::openWelcomeMenu: invalid viewport");
            return;
        }
        stopScrolling();
        stopZoom();
        closeBubble(true, false);
        // rectAround converts the view-centre coordinates to content coordinates.
        RectF rect = rectAround(getWidth() / 2.0f, getHeight() / 2.0f, true);
        RectF place = findFreePlace(rect, null, true);
        if (place == null) {
            TLALogger.debug("ViewSceneComposer::openWelcomeMenu: no place for new nubbin");
            return;
        }
        Nubbin nubbin2 = createAnimNubbin(null, place);
        openBubbleForNubbin(nubbin2, null, null, null);
    }

    /**
     * saveViewState must run before isLayoutChanged and updateViewport, because it reads the
     * viewport's old size and position. If the layout changed and the state cannot be reapplied,
     * restorePending is set.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        Parcelable state = saveViewState();
        if (isLayoutChanged()) {
            updateViewport();
            if (!applyViewState(state)) {
                this.restorePending = true;
            }
            invalidateViews();
        }
    }

    /**
     * Takes the size offered by the parent, whatever the measure mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Updates the viewport when the padding or size changed, then measures every child exactly to
     * the composer's size and lays it over the full view.
     */
    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        boolean invalidate = false;
        if (isLayoutChanged()) {
            updateViewport();
            invalidate = true;
        }
        int width = getWidth();
        int height = getHeight();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null) {
                child.measure(View.MeasureSpec.makeMeasureSpec(width, 1073741824), View.MeasureSpec.makeMeasureSpec(height, 1073741824));
                child.layout(0, 0, width, height);
            }
        }
        if (invalidate) {
            invalidateViews();
        }
    }

    /**
     * Composes each frame in the offscreen buffer: the visible picture area, then MAIN nubbins,
     * then the edge glow, and copies the result to the canvas. ANIM nubbins are drawn afterwards
     * by the child view. Nothing is drawn while the view has no size.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        boolean invalidate = false;
        Canvas bufferCanvas2 = getBufferCanvas();
        if (bufferCanvas2 != null) {
            drawBitmapLayer(bufferCanvas2);
            drawNubbins(bufferCanvas2, DrawLayer.MAIN);
            if (drawEdgeGlow(bufferCanvas2)) {
                invalidate = true;
            }
            canvas.drawBitmap(this.bufferBitmap, 0.0f, 0.0f, null);
        }
        // A glow that is still animating requests another frame of this view only.
        if (invalidate) {
            invalidateSelf();
        }
    }

    /**
     * Feeds every event to both detectors, with no short circuit, so each sees the full event
     * stream. On either of the two checked end-of-gesture actions, touchData.end settles a drop or
     * a tap. One of those actions passes a null event, which end treats as having no drop position
     * and no tap.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (this.scaleDetector.onTouchEvent(event)) {
            handled = true;
        }
        if (this.gestureDetector.onTouchEvent(event)) {
            handled = true;
        }
        int action = android.support.v4.view.MotionEventCompat.getActionMasked(event);
        if (action == 3 || action == 1) {
            this.touchData.end(action != 3 ? event : null);
            notifyNubbinTouched();
        }
        // Events neither detector claims fall back to View's default handling.
        if (!handled) {
            return super.onTouchEvent(event);
        }
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Closes the bubble and forgets the touch. It also frees memory: every level except the main
     * one, and the offscreen buffer, which getBufferCanvas recreates on the next draw.
     */
    @Override
    protected void onDetachedFromWindow() {
        closeBubble(true, false);
        this.touchData.reset();
        // Drop all image levels except the main one.
        for (int i = this.imageLevels.size() - 1; i >= 0; i--) {
            if (this.imageLevels.keyAt(i) != 10000) {
                this.imageLevels.removeAt(i);
            }
        }
        this.bufferCanvas = null;
        this.bufferBitmap = null;
        super.onDetachedFromWindow();
    }

    /**
     * A ViewGroup skips onDraw unless setWillNotDraw(false) is called, so this call is what lets
     * the picture be drawn.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        setWillNotDraw(false);
        this.edgeGlow = new EdgeGlow(context);
        this.scaleDetector = new ScaleGestureDetector(context, this.scaleListener);
        this.gestureDetector = new GestureDetectorCompat(context, this.gestureListener);
        this.scroller = new RetargetableOverScroller(context);
        this.zoomScroller = new ZoomScroller(context);
        // frameWidth is the base nubbin size at fit zoom; touchRadius is the minimum hit radius
        // used by nubbinAt.
        this.nubbinDimensions.frameWidth = getResources().getDimensionPixelSize(R.dimen.nubbin_width_frame);
        this.nubbinDimensions.touchRadius = getResources().getDimensionPixelSize(R.dimen.nubbin_touch_radius_min);
        this.nubbinFrame = ViewUtils.getDrawableCompat(R.drawable.nubbin_frame_edit, context);
        this.animLayer = new AnimLayerView(context);
        // Added first, so bubbles added later draw over it.
        addView(this.animLayer, -1, -1);
    }

    /**
     * Compares the padded content box with viewRect and updates viewRect when they differ. The
     * first call after a change therefore returns true, and later calls return false.
     */
    private boolean isLayoutChanged() {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        boolean changed = this.viewRect.left != left || this.viewRect.top != top || this.viewRect.right != right || this.viewRect.bottom != bottom;
        if (changed) {
            this.viewRect.set(left, top, right, bottom);
        }
        return changed;
    }

    private static int roundScaledNearest(float value, int fromZoom, int toZoom) {
        return roundScaledType(value, fromZoom, toZoom, RoundType.ROUND);
    }

    /**
     * Scales the magnitude between zoom levels, rounds it with the given mode, then restores the
     * sign, so a negative value rounds like its positive mirror. Example: -30 going from zoom
     * 20000 to 10000 scales 30 to 15 and returns -15. When the two zooms are equal, the value is
     * only rounded.
     */
    private static int roundScaledType(float value, int fromZoom, int toZoom, RoundType rounding) {
        if (fromZoom == toZoom) {
            return RoundType.roundValue(value, rounding);
        }
        if (value == 0.0f) {
            return 0;
        }
        int dir = value < 0.0f ? -1 : 1;
        float abs = Math.abs(value);
        return dir * RoundType.roundValue(scaleValue(abs, fromZoom, toZoom), rounding);
    }

    // Converts a value measured at one zoom level to another zoom level.
    static float scaleValue(float value, int fromZoom, int toZoom) {
        // A plain proportion: 200 at zoom 10000 becomes 100 at zoom 5000. Equal zooms and a zero
        // value return the input unchanged.
        return fromZoom != toZoom ? value != 0.0f ? (toZoom * value) / fromZoom : 0.0f : value;
    }

    /**
     * Returns the zoom that turns length from into length to: 2000 to 1000 gives 5000, and equal
     * lengths give 10000.
     */
    private static int scaleRatio(float from, float to) {
        return from != to ? Math.round((10000.0f * to) / from) : 10000;
    }

    /**
     * Recalculates sizes, zoom range and position for the current viewRect and main level, then
     * refreshes the nubbin sizes and layout.
     */
    private boolean updateViewport() {
        int dirtyFlags = this.viewport.recalc(this.viewRect, (ImageLevel) this.imageLevels.get(10000));
        // pivot is the frame width scaled from fit zoom to the top of the zoom range. Example:
        // frame 72, fit 5000 and range top 80000 give 1152.
        this.nubbinDimensions.pivot = scaleValue(this.nubbinDimensions.frameWidth, this.viewport.zoomNormal.x, this.viewport.zoomRange.y);
        updateNubbinSize();
        refreshNubbin(null);
        // Returns true when the view size (bit 1), source size (bit 2), zoom (bit 8) or position
        // (bit 0x20) changed; a change to the range or bounds alone does not count.
        return (dirtyFlags & 0x2b) != 0;
    }

    /**
     * After a zoom change, the clamp and scroll bounds must follow, and every nubbin is resized
     * and laid out again.
     */
    boolean setZoomLevel(int zoom) {
        boolean changed = this.viewport.setZoom(zoom);
        if (changed) {
            this.viewport.updateBounds();
            updateNubbinSize();
            refreshNubbin(null);
        }
        return changed;
    }

    /**
     * The base nubbin size follows the zoom relative to fit zoom. Example: frame 72, fit 5000 and
     * zoom 10000 give 144; with dontScaleNubbins it stays 72. The size is left unchanged while the
     * viewport is invalid.
     */
    private void updateNubbinSize() {
        if (this.viewport.isValid()) {
            if (this.dontScaleNubbins) {
                this.nubbinDimensions.size = this.nubbinDimensions.frameWidth;
            } else {
                this.nubbinDimensions.size = scaleValue(this.nubbinDimensions.frameWidth, this.viewport.zoomNormal.x, this.viewport.zoom);
            }
        }
    }

    /**
     * Lays out one nubbin, or all of them when null is passed, at the current zoom. Any pending
     * drop animation is ended first, so the translation is back at zero before the bounds change.
     */
    void refreshNubbin(Nubbin nubbin) {
        if (this.viewport.isValid()) {
            if (nubbin != null) {
                nubbin.cancelPendingAnimation();
                layoutNubbin(nubbin);
                return;
            }
            Iterator it = this.nubbins.iterator();
            while (it.hasNext()) {
                Nubbin n = (Nubbin) it.next();
                n.cancelPendingAnimation();
                layoutNubbin(n);
            }
        }
    }

    /**
     * Centres the nubbin on its source point converted to content pixels. Without a natural image
     * size it uses the square base size. Otherwise the natural size is scaled by frameWidth/36,
     * and also by zoom relative to fit zoom unless dontScaleNubbins is set. Example: natural size
     * 36x18, frame 72, fit zoom 5000 and zoom 10000 give 144x72.
     */
    private void layoutNubbin(Nubbin nubbin) {
        float w;
        float h;
        float dx = scaleValue(nubbin.point.x, 10000, this.viewport.zoom);
        float dy = scaleValue(nubbin.point.y, 10000, this.viewport.zoom);
        PointF size = nubbin.getNaturalSize();
        if (size == null || size.x <= 0.0f || size.y <= 0.0f) {
            w = this.nubbinDimensions.size;
            h = this.nubbinDimensions.size;
        } else if (this.dontScaleNubbins) {
            w = (size.x * this.nubbinDimensions.frameWidth) / 36.0f;
            h = (size.y * this.nubbinDimensions.frameWidth) / 36.0f;
        } else {
            w = scaleValue((size.x * this.nubbinDimensions.frameWidth) / 36.0f, this.viewport.zoomNormal.x, this.viewport.zoom);
            h = scaleValue((size.y * this.nubbinDimensions.frameWidth) / 36.0f, this.viewport.zoomNormal.x, this.viewport.zoom);
        }
        nubbin.setBounds(dx - (w / 2.0f), dy - (h / 2.0f), w, h, false);
    }

    /**
     * Zoomed in means zoomed above the fit zoom.
     */
    final boolean isZoomedIn() {
        return this.viewport.isValid() && this.viewport.zoom > this.viewport.zoomNormal.x;
    }

    /**
     * Velocity is read only on API 14 and later; earlier versions report zero.
     */
    @TargetApi(14)
    private float getScrollerCurrVelocity() {
        return Build.VERSION.SDK_INT >= 14 ? this.scroller.getCurrVelocity() : 0.0f;
    }

    /**
     * Advances the pan and zoom animations once per frame. The pan scroller sets the position and
     * feeds the edge glow, and the zoom scroller changes zoom while keeping its focus point fixed
     * on screen. A finished TO_BUBBLE pan opens the bubble. When either animation finishes with no
     * bubble open and no finger down, the view springs back inside its bounds and the listener
     * hears of the new view state.
     */
    @Override
    public void computeScroll() {
        boolean draw = false;
        super.computeScroll();
        boolean finished = false;
        if (this.scroller.computeScrollOffset()) {
            finished = this.scroller.isFinished();
            if (!this.viewport.isValid()) {
                draw = true;
            } else {
                boolean horizontal = this.viewport.hasHorizontalOverflow();
                boolean vertical = this.viewport.hasVerticalOverflow();
                if (!horizontal && !vertical) {
                    draw = true;
                } else {
                    // Flags for which axes the glow may react to; they are passed to
                    // edgeGlow.absorb together with the scroller's velocity.
                    boolean overroll = horizontal && (this.viewport.posX > this.viewport.clampRect.left || this.viewport.posX < this.viewport.clampRect.right);
                    boolean overroll2 = vertical && (this.viewport.posY > this.viewport.clampRect.top || this.viewport.posY < this.viewport.clampRect.bottom);
                    int currX = RoundType.ROUND.apply(this.scroller.getCurrX());
                    int currY = RoundType.ROUND.apply(this.scroller.getCurrY());
                    this.edgeGlow.absorb(overroll, overroll2, currX, currY, this.viewport.clampRect, (int) getScrollerCurrVelocity());
                    this.viewport.setPosition(currX, currY, "computeScroll#scroll");
                    draw = true;
                }
            }
        }
        // scrollMode is read before it is cleared, so the TO_BUBBLE check below still knows why
        // the pan ran.
        ScrollMode scrollMode = null;
        if (finished) {
            scrollMode = this.scrollMode;
            this.scrollMode = null;
        }
        boolean finished2 = false;
        // A zoom step is applied only when the viewport is valid and zoomable and its visible area
        // contains the focus point; otherwise only a redraw is requested.
        if (this.zoomScroller.computeScrollOffset()) {
            if (this.zoomScroller.isFinished()) {
                finished2 = true;
            }
            if (!this.viewport.isValid()) {
                draw = true;
            } else if (!this.viewport.isZoomable()) {
                draw = true;
            } else if (!this.viewport.contains(this.zoomScroller.focus.x + this.viewport.posX, this.zoomScroller.focus.y + this.viewport.posY)) {
                draw = true;
            } else {
                // The focus point is taken to source pixels at the old zoom, the new zoom is
                // applied, and the position is chosen so that the point stays under the focus.
                // Example: focus x 100 with posX 300 at zoom 10000 is source x 400; at zoom 20000
                // that becomes 800, so posX becomes 700.
                float oldPosX = scaleValue(this.zoomScroller.focus.x + this.viewport.posX, this.viewport.zoom, 10000);
                float oldPosY = scaleValue(this.zoomScroller.focus.y + this.viewport.posY, this.viewport.zoom, 10000);
                // Scroller values use a scale where 50 equals zoom 10000, so a current x of 200
                // means zoom 40000.
                if (!setZoomLevel(roundScaledNearest(this.zoomScroller.getCurrX(), 50, 10000))) {
                    draw = true;
                } else {
                    float left = scaleValue(oldPosX, 10000, this.viewport.zoom) - this.zoomScroller.focus.x;
                    float top = scaleValue(oldPosY, 10000, this.viewport.zoom) - this.zoomScroller.focus.y;
                    this.viewport.setPosition(left, top, "computeScroll#zoom");
                    draw = true;
                }
            }
        }
        boolean bubbleOpened = false;
        // The bubble opens only when the zoom has also settled; otherwise the waiting bubble is
        // discarded.
        if (finished && scrollMode == ScrollMode.TO_BUBBLE) {
            if (this.zoomScroller.isFinished()) {
                doOpenBubbleAfterScrolling(true);
                bubbleOpened = true;
            } else {
                TLALogger.debug("ViewSceneComposer::computeScroll: need to open bubble but zoom in progress");
                closeScrollingBubble();
            }
        }
        // The view springs back only when no bubble is open or has just been opened, and no finger
        // is down.
        if (!bubbleOpened && this.bubble == null && !this.touchData.inProgress && (finished || finished2)) {
            scrollToNormal();
        }
        if (draw) {
            invalidateViews();
        }
        // The listener hears of the view state after any animation finishes;
        // notifyViewStateChanged stays silent while either scroller is still running.
        if (finished || finished2) {
            notifyViewStateChanged();
        }
    }

    /**
     * Ends any pan at once, clears its mode and the edge glow, and returns the mode that was
     * running.
     */
    final ScrollMode stopScrolling() {
        ScrollMode existing = this.scrollMode;
        this.scrollMode = null;
        this.edgeGlow.reset();
        this.scroller.forceFinished(true);
        notifyViewStateChanged();
        return existing;
    }

    /**
     * Turns a fling gesture into a pan. If no fling was already running and the view is at or
     * below fit zoom, the view only springs back. On an axis whose position lies beyond the clamp
     * range, the velocity is replaced by one view size pointing back towards the range; an axis
     * without overflow gets no velocity.
     */
    void startFling(int velocityX, int velocityY) {
        // Read before stopScrolling, which finishes the scroller.
        boolean flinging = !this.scroller.isFinished();
        stopScrolling();
        if (!this.viewport.isValid()) {
            return;
        }
        if (!flinging && !isZoomedIn()) {
            scrollToNormal();
            return;
        }
        boolean horizontal = this.viewport.hasHorizontalOverflow();
        boolean vertical = this.viewport.hasVerticalOverflow();
        if (horizontal || vertical) {
            boolean overX;
            if (horizontal) {
                // Example: posX -120 with clamp left 0 and a width of 1000 sets velocityX to 1000,
                // pushing back inside whatever the gesture's speed.
                if (this.viewport.posX < this.viewport.clampRect.left) {
                    velocityX = this.viewport.width;
                } else if (this.viewport.posX > this.viewport.clampRect.right) {
                    velocityX = -this.viewport.width;
                }
                overX = true;
            } else {
                overX = false;
                velocityX = 0;
            }
            boolean overY;
            if (vertical) {
                if (this.viewport.posY < this.viewport.clampRect.top) {
                    velocityY = this.viewport.height;
                } else if (this.viewport.posY > this.viewport.clampRect.bottom) {
                    velocityY = -this.viewport.height;
                }
                overY = true;
            } else {
                overY = false;
                velocityY = 0;
            }
            if (velocityX == 0 && velocityY == 0) {
                return;
            }
            // The overscroll allowed on each axis is the distance between the clamp and edge
            // rectangles, which is the edge margin: for example 200 for a 1000-wide view.
            this.scroller.fling(RoundType.ROUND.apply(this.viewport.posX), RoundType.ROUND.apply(this.viewport.posY), velocityX, velocityY, this.viewport.clampRect.left, this.viewport.clampRect.right, this.viewport.clampRect.top, this.viewport.clampRect.bottom, overX ? this.viewport.clampRect.left - this.viewport.edgeRect.left : 0, overY ? this.viewport.clampRect.top - this.viewport.edgeRect.top : 0);
            this.scrollMode = ScrollMode.FLING;
            invalidateViews();
        }
    }

    /**
     * Starts a spring-back when the position lies outside the clamp rectangle and no pan is
     * running.
     */
    private boolean scrollToNormal() {
        if (!this.viewport.isValid()) {
            return false;
        }
        boolean horizontal = this.viewport.hasHorizontalOverflow();
        boolean vertical = this.viewport.hasVerticalOverflow();
        if ((horizontal || vertical) && this.scroller.isFinished() && !this.viewport.isPositionInside()) {
            stopScrolling();
            this.scroller.springBack(RoundType.ROUND.apply(this.viewport.posX), RoundType.ROUND.apply(this.viewport.posY), this.viewport.clampRect.left, this.viewport.clampRect.right, this.viewport.clampRect.top, this.viewport.clampRect.bottom);
            this.scrollMode = ScrollMode.TO_NORMAL;
            invalidateViews();
        }
        return false;
    }

    /**
     * Starts a pan just large enough to bring the nubbin fully into view, never moving past the
     * clamp rectangle. When the nubbin overhangs the left (or top) edge, that correction replaces
     * the one for the right (or bottom) edge. Returns false when nothing would move after
     * rounding.
     */
    private boolean scrollToNubbin(Nubbin nubbin) {
        float toCenterX;
        float toCenterY;
        if (!this.viewport.isValid()) {
            return false;
        }
        boolean horizontal = this.viewport.hasHorizontalOverflow();
        boolean vertical = this.viewport.hasVerticalOverflow();
        if (!horizontal && !vertical) {
            return false;
        }
        if (horizontal) {
            // Example: nubbin right edge 1150, posX 0, width 1000 and clamp right 400 give a shift
            // of 150.
            if (nubbin.left + nubbin.width > this.viewport.posX + this.viewport.width && this.viewport.posX < this.viewport.clampRect.right) {
                toCenterX = Math.min((nubbin.left + nubbin.width) - this.viewport.width, this.viewport.clampRect.right) - this.viewport.posX;
            } else {
                toCenterX = 0.0f;
            }
            if (nubbin.left < this.viewport.posX && this.viewport.posX > this.viewport.clampRect.left) {
                toCenterX = Math.max(nubbin.left, this.viewport.clampRect.left) - this.viewport.posX;
            }
        } else {
            toCenterX = 0.0f;
        }
        if (vertical) {
            if (nubbin.top + nubbin.height > this.viewport.posY + this.viewport.height && this.viewport.posY < this.viewport.clampRect.bottom) {
                toCenterY = Math.min((nubbin.top + nubbin.height) - this.viewport.height, this.viewport.clampRect.bottom) - this.viewport.posY;
            } else {
                toCenterY = 0.0f;
            }
            if (nubbin.top < this.viewport.posY && this.viewport.posY > this.viewport.clampRect.top) {
                toCenterY = Math.max(nubbin.top, this.viewport.clampRect.top) - this.viewport.posY;
            }
        } else {
            toCenterY = 0.0f;
        }
        if (toCenterX == 0.0f && toCenterY == 0.0f) {
            return false;
        }
        // Distances are taken between rounded positions, so the scroller ends exactly on an
        // integer target.
        int originX = RoundType.ROUND.apply(this.viewport.posX);
        int originY = RoundType.ROUND.apply(this.viewport.posY);
        int dist = RoundType.ROUND.apply(toCenterX + this.viewport.posX) - originX;
        int dist2 = RoundType.ROUND.apply(toCenterY + this.viewport.posY) - originY;
        if (dist == 0 && dist2 == 0) {
            return false;
        }
        this.scroller.startScroll(originX, originY, dist, dist2);
        this.scrollMode = ScrollMode.TO_NUBBIN;
        return true;
    }

    /**
     * Ends any zoom animation. The listener hears of the view state only if the pan is idle as
     * well.
     */
    private void stopZoom() {
        this.zoomScroller.forceFinished(true);
        notifyViewStateChanged();
    }

    /**
     * When the zoom lies outside the fit range zoomNormal.x..zoomNormal.y, stops all motion and
     * animates the zoom back into the range. Values are passed to the scroller on its 50-per-10000
     * scale: zoom 90000 with a range of 5000..40000 springs from 450 towards the bound 200.
     */
    private void zoomToRangeNormal() {
        if (this.viewport.isValid() && this.viewport.isZoomable() && this.zoomScroller.isFinished() && !this.viewport.isInRange()) {
            stopZoom();
            stopScrolling();
            if (!this.zoomScroller.springBack(RoundType.ROUND.apply(scaleValue(this.viewport.zoom, 10000, 50)), 0, RoundType.ROUND.apply(scaleValue(this.viewport.zoomNormal.x, 10000, 50)), RoundType.ROUND.apply(scaleValue(this.viewport.zoomNormal.y, 10000, 50)), 0, 0)) {
                TLALogger.debug("ViewSceneComposer::zoomToRangeNormal: not started: vp: " + this.viewport);
            } else {
                invalidateViews();
            }
        }
    }

    /**
     * Called after every touch end, whatever the gesture did.
     */
    private void notifyNubbinTouched() {
        if (this.listener != null) {
            this.listener.onTouchFinished();
        }
    }

    public boolean isTouchInProgress() {
        return this.touchData.inProgress;
    }

    /**
     * Suppressed while either scroller runs, so the listener hears only once the view has settled.
     */
    private void notifyViewStateChanged() {
        if (!isScrollingOrZooming() && this.listener != null) {
            this.listener.onViewStateChanged();
        }
    }

    public boolean isScrollingOrZooming() {
        return !this.scroller.isFinished() || !this.zoomScroller.isFinished();
    }

    /**
     * With evenScrolling false, a bubble still waiting for its TO_BUBBLE pan does not count as
     * active.
     */
    public boolean isBubbleActive(boolean evenScrolling) {
        return this.bubble != null && (evenScrolling || this.bubble.state != ViewNubbinBubble.State.SCROLLING);
    }

    public LocalTag getBubbleTag(boolean evenScrolling) {
        return isBubbleActive(evenScrolling) ? this.bubble.nubbin.tag : null;
    }

    /**
     * Dims the open bubble; notifyBubbleHidden brings it back to full opacity. Both do nothing
     * when there is no bubble.
     */
    public void notifyBubbleSelectionChanged() {
        if (this.bubble != null) {
            this.bubble.dimBubble(true);
        }
    }

    public void notifyBubbleHidden() {
        if (this.bubble != null) {
            this.bubble.showBubble(true);
        }
    }

    /**
     * Hides the bubble and, when the bubble was the only thing holding its nubbin, removes that
     * nubbin too. The field is cleared before hiding, so code reached during the hide sees no
     * bubble and removeNubbin, which refuses while a bubble is set, can run. Afterwards zoom and
     * position spring back unless a finger is down, and the nubbins may fade in again. The
     * listener's onBubbleClosed is called even when no bubble was open.
     */
    @TargetApi(11)
    public void closeBubble(boolean keepTag, boolean animate) {
        if (this.bubble != null) {
            ViewNubbinBubble bubble = this.bubble;
            this.bubble = null;
            // The hide animates only when animations are enabled, an animation was requested, and
            // the bubble is visible.
            boolean animate2 = animationsEnabled && animate && bubble.getVisibility() == 0;
            Nubbin nubbin = bubble.nubbin;
            // The lifecycle state goes to DESTROYED before the bubble's own state is marked
            // HIDING_BUBBLE and its view is removed or faded.
            bubble.setState(HelperViewController.State.DESTROYED);
            bubble.state = ViewNubbinBubble.State.HIDING_BUBBLE;
            bubble.hideBubble(animate2);
            // With keepTag true, a still-new nubbin (one without a tag yet, or one reset by
            // deleteTag) goes with its bubble. A nubbin whose tag is marked for removal goes in
            // either case.
            boolean closeNubbin = (keepTag && nubbin.isNew) || (nubbin.tag != null && (nubbin.tag.state == LocalTag.StateEditor.TO_REMOVE || nubbin.tag.state == LocalTag.StateEditor.REMOVED));
            if (closeNubbin) {
                removeNubbin(nubbin, animate2);
            }
        }
        if (!this.touchData.inProgress) {
            zoomToRangeNormal();
            scrollToNormal();
        }
        maybeRestartBubble();
        notifyBubbleClosed();
    }

    private void notifyBubbleClosed() {
        if (this.listener != null) {
            this.listener.onBubbleClosed();
        }
    }

    /**
     * Drops a bubble that is only waiting for its pan to finish. Its view is removed at once with
     * no hide animation, and its nubbin is left untouched.
     */
    private void closeScrollingBubble() {
        if (this.bubble != null && this.bubble.state == ViewNubbinBubble.State.SCROLLING) {
            this.bubble.setState(HelperViewController.State.DESTROYED);
            removeView(this.bubble);
            this.bubble = null;
            maybeRestartBubble();
            notifyBubbleClosed();
        }
    }

    /**
     * Opens or reuses the bubble for a nubbin. Content is prepared from a saved state, from
     * viewType and contentArgs, or by default (MENU_ADD for a new nubbin, VIEWER otherwise), then
     * measured against the nubbin's position. In edit mode the picture may move so the bubble fits
     * vertically. Read-only mode never moves the picture. Returns false on any failed step and
     * undoes a bubble created by this call.
     */
    private boolean openBubbleForNubbin(Nubbin nubbin, ViewNubbinBubble.ViewType viewType, Bundle contentArgs, Parcelable state) {
        TLALogger.debug("ViewSceneComposer::openBubbleForNubbin: nubbin: " + nubbin + " viewType=" + viewType + " args: " + contentArgs + " state: " + state);
        boolean success = false;
        boolean invalidate = false;
        boolean bubbleCreated = false;
        if (!this.helper.isActivated()) {
            TLALogger.debug("ViewSceneComposer::openBubbleForNubbin: not activated");
        } else if (nubbin == null) {
            TLALogger.debug("ViewSceneComposer::openBubbleForNubbin: no nubbin");
        } else if (nubbin.removing) {
            TLALogger.debug("ViewSceneComposer::openBubbleForNubbin: nubbin being removed");
        } else if (!this.viewport.isValid()) {
            TLALogger.debug("ViewSceneComposer::openBubbleForNubbin: invalid viewport");
        } else {
            // fromLastState is true when no saved state was passed; it selects an animated scroll
            // and an animated show.
            boolean fromLastState = state == null;
            closeScrollingBubble();
            // A bubble open for another nubbin is closed first. A bubble for the same nubbin is
            // reused and only its content is replaced.
            if (this.bubble != null && this.bubble.nubbin != nubbin) {
                closeBubble(true, false);
            }
            stopScrolling();
            stopZoom();
            if (this.bubble == null) {
                this.bubble = new ViewNubbinBubble(this, nubbin);
                this.bubble.setCanIgnoreAnchorVisibility(isReadOnly());
                this.bubble.setCanIgnoreAnchorPosition(isReadOnly());
                this.bubble.setAnchorArrowUpPrefMax(isReadOnly());
                this.bubble.setShowNavigationInFullscreen(this.showNavigationInFullscreenBubble);
                this.bubble.setShowButtonInTransition(isReadOnly());
                this.bubble.setVisibility(4);
                // Added invisible and laid out over the whole view, so it can be measured before
                // it shows.
                addView(this.bubble, new ViewGroup.LayoutParams(-1, -1));
                this.bubble.layout(0, 0, getWidth(), getHeight());
                this.bubble.setState(HelperViewController.State.CREATED);
                bubbleCreated = true;
            }
            // Target position that brings the nubbin fully into view, without clamping. When the
            // nubbin is larger than the view, its left and top edges take priority.
            float posX = this.viewport.posX;
            float posY = this.viewport.posY;
            if (nubbin.left + nubbin.width > this.viewport.width + posX) {
                posX = (nubbin.left + nubbin.width) - this.viewport.width;
            }
            if (nubbin.left < posX) {
                posX = nubbin.left;
            }
            if (nubbin.top + nubbin.height > this.viewport.height + posY) {
                posY = (nubbin.top + nubbin.height) - this.viewport.height;
            }
            if (nubbin.top < posY) {
                posY = nubbin.top;
            }
            float dx = RoundType.ROUND.apply(posX);
            float dy = RoundType.ROUND.apply(posY);
            if (state != null) {
                this.bubble.applyState(state);
            } else {
                Bundle args;
                if (viewType == null) {
                    args = null;
                    // Fullscreen is requested only for default content, not when an explicit
                    // viewType is given.
                    if (this.requestFullscreenBubble) {
                        args = new Bundle();
                        BubbleChildListener.setFullscreen(args, true);
                    }
                    viewType = nubbin.isNew ? ViewNubbinBubble.ViewType.MENU_ADD : ViewNubbinBubble.ViewType.VIEWER;
                } else {
                    args = contentArgs;
                }
                this.bubble.setContent(viewType, args);
            }
            if (this.bubble.child == null) {
                TLALogger.debug("ViewSceneComposer::openBubbleForNubbin: failed to prepare bubble");
            } else {
                // Measures the bubble as it would appear after the move. The nubbin centre is
                // converted to view pixels against the target position dx, dy, and the last
                // argument tells whether more of the picture lies below the nubbin than above it.
                RectF rect = this.bubble.measureChildView(this.bubble.child.contentView, this.bubble.child, this.bubble.child.fullscreen, this.touchData.toViewX(nubbin.left + (nubbin.width / 2.0f), dx), this.touchData.toViewY(nubbin.top + (nubbin.height / 2.0f), dy), nubbin.height, Boolean.valueOf((this.viewport.scaledHeight - nubbin.top) - nubbin.height > nubbin.top));
                if (rect == null) {
                    TLALogger.debug("ViewSceneComposer::openBubbleForNubbin: failed to measure bubble");
                } else {
                    TLALogger.debug("ViewSceneComposer::openBubbleForNubbin: bubble bounds: " + rect);
                    if (!isReadOnly()) {
                        float destPosY;
                        // Example: the bubble would reach view y 1200 in a view ending at 1000,
                        // with dy 300. Content y is 1500; minus a height of 1000 that gives a
                        // target of 500, which scrolls down 200.
                        if (rect.bottom > this.viewRect.bottom) {
                            destPosY = RoundType.CEIL.apply(this.touchData.toContentY(rect.bottom, dy) - this.viewport.height);
                        } else if (rect.top < this.viewRect.top) {
                            destPosY = RoundType.FLOOR.apply(this.touchData.toContentY(rect.top, dy));
                        } else {
                            destPosY = dy;
                        }
                        int destX = RoundType.ROUND.apply(dx);
                        int destY = RoundType.ROUND.apply(destPosY);
                        int fromX = RoundType.ROUND.apply(this.viewport.posX);
                        int fromY = RoundType.ROUND.apply(this.viewport.posY);
                        // There are three ways to open. If the view is already in place, the
                        // bubble opens at once. Without a saved state the pan animates, and
                        // computeScroll opens the bubble when the TO_BUBBLE pan ends. With a saved
                        // state the view jumps and the bubble opens without animation.
                        if (destX == fromX && destY == fromY) {
                            invalidate = false;
                            doOpenBubbleAfterScrolling(fromLastState);
                            success = true;
                        } else if (fromLastState) {
                            this.scroller.startScroll(fromX, fromY, destX - fromX, destY - fromY);
                            this.scrollMode = ScrollMode.TO_BUBBLE;
                            this.bubble.state = ViewNubbinBubble.State.SCROLLING;
                            invalidate = true;
                            success = true;
                        } else {
                            this.viewport.setPosition(destX, destY, "openBubbleForNubbin");
                            invalidate = true;
                            doOpenBubbleAfterScrolling(fromLastState);
                            success = true;
                        }
                    } else {
                        invalidate = false;
                        doOpenBubbleAfterScrolling(fromLastState);
                        success = true;
                    }
                }
            }
        }
        // On failure, a bubble created by this call is removed, while a reused one only drops the
        // content it was preparing.
        if (!success) {
            if (this.bubble != null) {
                if (bubbleCreated) {
                    removeView(this.bubble);
                    this.bubble = null;
                } else {
                    this.bubble.clearPending();
                }
            }
        } else {
            // On success the nubbins also fade in, without auto-hide.
            showBubbleFlag();
        }
        if (invalidate) {
            invalidateViews();
        }
        return success;
    }

    /**
     * Parcelable snapshot of the view, used by saveViewState and applyViewState. bubbleTagIndex
     * defaults to -2, which applyViewState reads as no bubble.
     */
    static class ViewState implements Parcelable {
        public int width;
        public int height;
        public int zoom;
        public float left;
        public float top;
        public int bubbleTagIndex = -2;
        public String newNubbinName;
        public final RectF newNubbinRect = new RectF();
        public Parcelable bubbleState;

        @Override
        public int describeContents() {
            return 0;
        }

        public ViewState() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them, so the two methods must
         * change together.
         */
        ViewState(Parcel in) {
            this.width = in.readInt();
            this.height = in.readInt();
            this.zoom = in.readInt();
            this.left = in.readFloat();
            this.top = in.readFloat();
            this.bubbleTagIndex = in.readInt();
            this.newNubbinName = in.readString();
            this.newNubbinRect.left = in.readFloat();
            this.newNubbinRect.top = in.readFloat();
            this.newNubbinRect.right = in.readFloat();
            this.newNubbinRect.bottom = in.readFloat();
            // The bubble state is read with ViewNubbinBubble's class loader, so its nested
            // BubbleState class can be resolved.
            this.bubbleState = in.readParcelable(ViewNubbinBubble.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeInt(this.zoom);
            dest.writeFloat(this.left);
            dest.writeFloat(this.top);
            dest.writeInt(this.bubbleTagIndex);
            dest.writeString(this.newNubbinName);
            dest.writeFloat(this.newNubbinRect.left);
            dest.writeFloat(this.newNubbinRect.top);
            dest.writeFloat(this.newNubbinRect.right);
            dest.writeFloat(this.newNubbinRect.bottom);
            dest.writeParcelable(this.bubbleState, 0);
        }

        @Override
        public String toString() {
            return "{ w:" + this.width + ", h:" + this.height + ", z:" + this.zoom + ", l:" + this.left + ", t:" + this.top + ", b.tag.idx:" + this.bubbleTagIndex + ", new.n[" + this.newNubbinName + "], new.n.r: " + this.newNubbinRect + ", b.st:" + this.bubbleState + "}";
        }

        /**
         * Creator that Parcel uses to rebuild instances.
         */
        public static final Parcelable.Creator CREATOR = new ViewStateCreator();
    }

    /**
     * Shows a bubble whose content openBubbleForNubbin prepared. It anchors the bubble at the
     * nubbin centre in current view pixels, adds the nubbin to the list if it is not there yet,
     * extends the nubbin, makes the bubble visible and activated, and shows the prepared child.
     * The show waits for a resource-defined delay while the nubbin is still animating. A bubble
     * already in HIDING_BUBBLE is not reopened. Any failure closes the bubble with keepTag true;
     * success calls onBubbleOpened.
     */
    private void doOpenBubbleAfterScrolling(boolean onlyIfShown) {
        boolean success = false;
        boolean invalidate = false;
        if (!this.helper.isActivated()) {
            TLALogger.debug("ViewSceneComposer::doOpenBubbleAfterScrolling: no nubbin");
        } else if (this.bubble == null) {
            TLALogger.debug("ViewSceneComposer::doOpenBubbleAfterScrolling: no bubble");
        } else if (this.bubble.state != ViewNubbinBubble.State.INITIALIZED && this.bubble.state != ViewNubbinBubble.State.SCROLLING && this.bubble.state != ViewNubbinBubble.State.SHOWING_BUBBLE) {
            TLALogger.debug("ViewSceneComposer::doOpenBubbleAfterScrolling: invalid bubble state: " + this.bubble.state);
        } else if (this.bubble.child == null) {
            TLALogger.debug("ViewSceneComposer::doOpenBubbleAfterScrolling: no prepared bubble");
        } else {
            this.bubble.setAnchor(this.touchData.toViewX(this.bubble.nubbin.left + (this.bubble.nubbin.width / 2.0f)), this.touchData.toViewY(this.bubble.nubbin.top + (this.bubble.nubbin.height / 2.0f)), this.bubble.nubbin.height, (this.viewport.scaledHeight - this.bubble.nubbin.top) - this.bubble.nubbin.height > this.bubble.nubbin.top);
            // New nubbins from createAnimNubbin join the list here, which makes them drawable and
            // hittable.
            if (!this.nubbins.contains(this.bubble.nubbin)) {
                this.nubbins.add(this.bubble.nubbin);
                invalidate = true;
            }
            // onlyIfShown doubles as the animate flag for extending the nubbin and for showing the
            // content.
            this.bubble.nubbin.setExtended(true, onlyIfShown);
            long delay = this.bubble.nubbin.isAnimating() ? getResources().getInteger(R.integer.animation_bubble_show_delay) : 0L;
            this.bubble.state = ViewNubbinBubble.State.SHOWING_BUBBLE;
            this.bubble.setVisibility(0);
            this.bubble.setState(HelperViewController.State.ACTIVATED);
            if (!this.bubble.showPreparedView(onlyIfShown, delay)) {
                TLALogger.debug("ViewSceneComposer::doOpenBubbleAfterNubbinShown: showPreparedView failed");
                success = false;
            } else {
                success = true;
            }
        }
        if (!success) {
            closeBubble(true, false);
        } else if (this.listener != null) {
            this.listener.onBubbleOpened();
        }
        if (invalidate) {
            invalidateViews();
        }
    }

    /**
     * Builds a square of the current base nubbin size centred on a point. With contentCoords true,
     * the point is in view pixels and is converted to content pixels first. Example: size 72 at x
     * 500 gives left 464 and right 536.
     */
    private RectF rectAround(float cx, float cy, boolean contentCoords) {
        float size = this.nubbinDimensions.size;
        float half = size / 2.0f;
        RectF rect = new RectF();
        rect.left = (contentCoords ? this.touchData.toContentX(cx) : cx) - half;
        rect.right = rect.left + size;
        rect.top = (contentCoords ? this.touchData.toContentY(cy) : cy) - half;
        rect.bottom = size + rect.top;
        return rect;
    }

    /**
     * Creates a new, tagless nubbin on the ANIM layer at the given content rectangle and stores
     * its centre in source pixels: a content centre of 300 at zoom 5000 gives point 600. The
     * nubbin is not added to the list; callers or doOpenBubbleAfterScrolling do that.
     */
    private Nubbin createAnimNubbin(String url, RectF place) {
        Nubbin nubbin = new Nubbin(this);
        nubbin.isNew = true;
        nubbin.setLayer(DrawLayer.ANIM);
        nubbin.point.x = roundScaledNearest(place.centerX(), this.viewport.zoom, 10000);
        nubbin.point.y = roundScaledNearest(place.centerY(), this.viewport.zoom, 10000);
        nubbin.setImage(url, null, false);
        nubbin.setExtended(false, false);
        nubbin.setPivot(this.nubbinDimensions.pivot, this.nubbinDimensions.pivot);
        nubbin.setBounds(place.left, place.top, place.width(), place.height(), false);
        return nubbin;
    }

    /**
     * Takes a nubbin out of the list, either at once or after its collapse animation. It refuses
     * while a bubble exists, which is why closeBubble clears the bubble field before calling it.
     * The nubbin is flagged removing and moved to the ANIM layer immediately, so hit tests and
     * placement skip it during the animation, and a touch holding it lets go of it.
     */
    private void removeNubbin(Nubbin nubbin, boolean animate) {
        boolean invalidate = false;
        if (nubbin != null) {
            if (this.bubble != null) {
                TLALogger.debug("ViewSceneComposer::removeNubbin: there's a bubble");
            } else {
                nubbin.removing = true;
                nubbin.setLayer(DrawLayer.ANIM);
                if (this.touchData.nubbin == nubbin) {
                    this.touchData.nubbin = null;
                    invalidate = true;
                }
                if (animationsEnabled && animate) {
                    nubbin.setExtended(false, true);
                    // When the end listener cannot be attached, the nubbin is removed immediately
                    // instead.
                    if (!nubbin.addAnimationEndListener(new ComposerRemoveListener(this, nubbin)) && this.nubbins.remove(nubbin)) {
                        invalidate = true;
                    }
                } else if (this.nubbins.remove(nubbin)) {
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            invalidateViews();
        }
    }

    /**
     * Stores the nubbin's place in its tag as fractions of the image. The centre is the point
     * divided by the source size. The size is at least 50 pixels, or the natural size if larger,
     * measured as seen at fit zoom. Example: source width 2000 at fit zoom 5000 is shown 1000
     * wide, so a width of 50 gives 0.05. Sets upload flag 2 and moves a REMOTE tag to TO_UPDATE.
     * Returns false when there is no nubbin, no tag or no valid viewport.
     */
    private boolean applyTagRect(Nubbin nubbin) {
        if (nubbin == null) {
            TLALogger.debug("ViewSceneComposer::createTextTag: no nubbin");
            return false;
        } else if (!this.viewport.isValid()) {
            TLALogger.debug("ViewSceneComposer::applyTagRect: no nubbin");
            return false;
        } else if (nubbin.tag == null) {
            return false;
        } else {
            float centerX = (float) nubbin.point.x / this.viewport.sourceWidth;
            float centerY = (float) nubbin.point.y / this.viewport.sourceHeight;
            float minWidthInPixels;
            float minHeightInPixels = 50.0f;
            PointF naturalSize = nubbin.getNaturalSize();
            if (naturalSize != null) {
                minWidthInPixels = Math.max(50.0f, naturalSize.x);
                minHeightInPixels = Math.max(50.0f, naturalSize.y);
            } else {
                minWidthInPixels = 50.0f;
            }
            float width = minWidthInPixels / scaleValue(this.viewport.sourceWidth, 10000, this.viewport.zoomNormal.x);
            float height = minHeightInPixels / scaleValue(this.viewport.sourceHeight, 10000, this.viewport.zoomNormal.x);
            float left = centerX - (width / 2.0f);
            float top = centerY - (height / 2.0f);
            nubbin.tag.bounds.set(left, top, width + left, height + top);
            LocalTag localTag = nubbin.tag;
            localTag.uploadFlags |= 2;
            if (nubbin.tag.state == LocalTag.StateEditor.REMOTE) {
                nubbin.tag.state = LocalTag.StateEditor.TO_UPDATE;
            }
            return true;
        }
    }

    /**
     * Creates or updates a nubbin's tag from text and link. A new tag needs designType, takes the
     * nubbin's image or the type's default, gets its rectangle, and is appended to the scene. For
     * an existing tag, the type can change (always when it has none, otherwise only with FLAG_TYPE
     * in cookie), the image may revert to the type's default, and the title and link are updated.
     * Each real change sets an upload flag and moves a REMOTE tag to TO_UPDATE.
     */
    private void applyTagText(Nubbin nubbin, LocalTag.DesignType designType, String text, String link, int cookie) {
        if (nubbin == null) {
            TLALogger.debug("ViewSceneComposer::applyTagText: no nubbin");
        } else if (nubbin.removing) {
            TLALogger.debug("ViewSceneComposer::applyTagText: nubbin being removed");
        } else {
            if (nubbin.tag == null) {
                if (designType == null) {
                    TLALogger.debug("ViewSceneComposer::applyTagText: couldn't create tag - no type specified");
                    return;
                }
                TLALogger.debug("ViewSceneComposer::applyTagText: will create " + designType + " tag with text[***] and link[" + link + "]");
                TLALogger.debugSensitive("ViewSceneComposer::applyTagText: will create " + designType + " tag with text[" + text + "] and link[" + link + "]");
                nubbin.tag = new LocalTag();
                nubbin.tag.designType = designType;
                nubbin.tag.nubbin = nubbin.getImageName();
                if (nubbin.tag.nubbin == null) {
                    nubbin.tag.nubbin = nubbin.tag.designType.mNubbin;
                }
                nubbin.tag.title = text;
                nubbin.tag.link = link;
                applyTagRect(nubbin);
                if (this.scene == null) {
                    TLALogger.debug("ViewSceneComposer::applyTagText: no scene");
                } else {
                    this.scene.tags.add(nubbin.tag);
                }
            } else {
                TLALogger.debug("ViewSceneComposer::applyTagText: will update tag " + CommonUtils.describe(nubbin.tag) + " with text[***] and link[" + link + "]");
                TLALogger.debugSensitive("ViewSceneComposer::applyTagText: will update tag " + nubbin.tag + " with text[" + text + "] and link[" + link + "]");
                String url = nubbin.getImageName();
                // matchingNubbin is true when the nubbin shows no image or shows the default image
                // of the tag's current type.
                boolean matchingNubbin = url == null || (nubbin.tag.designType != null && CommonUtils.equalsNullSafe(nubbin.tag.designType.mNubbin, url));
                if (nubbin.tag.designType == null || (BubbleChildListener.FLAG_TYPE & cookie) != 0) {
                    if (designType == null) {
                        TLALogger.debug("ViewSceneComposer::applyTagText: couldn't set tag type - no type specified");
                        return;
                    }
                    nubbin.tag.designType = designType;
                }
                if (matchingNubbin && (nubbin.tag.nubbin == null || (BubbleChildListener.FLAG_NUBBIN & cookie) != 0)) {
                    url = nubbin.tag.designType.mNubbin;
                }
                boolean updated = false;
                // Upload flags set here are 8 for the image, 1 for the title and 4 for the link;
                // applyTagRect uses 2 for the rectangle.
                if (!CommonUtils.equalsNullSafe(nubbin.tag.nubbin, url)) {
                    nubbin.tag.nubbin = url;
                    LocalTag localTag = nubbin.tag;
                    localTag.uploadFlags |= 8;
                    updated = true;
                }
                if (!CommonUtils.equalsNullSafe(nubbin.tag.title, text)) {
                    nubbin.tag.title = text;
                    LocalTag localTag2 = nubbin.tag;
                    localTag2.uploadFlags |= 1;
                    updated = true;
                }
                if (!CommonUtils.equalsNullSafe(nubbin.tag.link, link)) {
                    nubbin.tag.link = link;
                    LocalTag localTag3 = nubbin.tag;
                    localTag3.uploadFlags |= 4;
                    updated = true;
                }
                if (updated && nubbin.tag.state == LocalTag.StateEditor.REMOTE) {
                    nubbin.tag.state = LocalTag.StateEditor.TO_UPDATE;
                }
            }
            // Whether the tag was created or updated, the nubbin stops being new, returns to the
            // MAIN layer, and shows the tag's image, falling back to the type's default.
            nubbin.isNew = false;
            nubbin.setLayer(DrawLayer.MAIN);
            nubbin.setImage(nubbin.tag.nubbin, nubbin.tag.designType.mNubbin, true);
            notifySceneChanged();
        }
    }

    /**
     * Gives a tagless nubbin a content tag of a design type that allows content. The title is the
     * trimmed text, left null when that is empty. The tag uses the type's default image and is
     * appended to the scene, and the nubbin moves to MAIN. Returns true only when the tag was
     * created.
     */
    private boolean createTagWithContent(Nubbin nubbin, LocalTag.DesignType type, LocalContent content, String text) {
        boolean enter = false;
        if (this.scene == null) {
            TLALogger.debug("ViewSceneComposer::createTagWithContent: no scene");
        } else if (nubbin == null) {
            TLALogger.debug("ViewSceneComposer::createTagWithContent: no nubbin");
        } else if (nubbin.removing) {
            TLALogger.debug("ViewSceneComposer::createTagWithContent: nubbin being removed");
        } else if (nubbin.tag != null) {
            TLALogger.debug("ViewSceneComposer::createTagWithContent: nubbin already has tag");
        } else if (type == null) {
            TLALogger.debug("ViewSceneComposer::createTagWithContent: no tag design type");
        } else if (!type.mContentAllowed) {
            TLALogger.debug("ViewSceneComposer::createTagWithContent: no content allowed for type " + type);
        } else if (content == null) {
            TLALogger.debug("ViewSceneComposer::createTagWithContent: no content");
        } else {
            TLALogger.debug("ViewSceneComposer::createTagWithContent: will create tag with type=" + type + " and content " + content);
            nubbin.tag = new LocalTag();
            nubbin.tag.designType = type;
            if (!CommonUtils.isEmpty(text)) {
                nubbin.tag.title = CommonUtils.nullIfEmpty(text.trim());
            }
            nubbin.tag.content = content;
            nubbin.tag.nubbin = nubbin.tag.designType.mNubbin;
            nubbin.setImage(nubbin.tag.nubbin, nubbin.tag.designType.mNubbin, true);
            applyTagRect(nubbin);
            this.scene.tags.add(nubbin.tag);
            nubbin.isNew = false;
            nubbin.setLayer(DrawLayer.MAIN);
            notifySceneChanged();
            enter = true;
        }
        return enter;
    }

    /**
     * Deletes the tag behind a nubbin. A NEW tag is taken out of the scene, any other live tag is
     * only marked TO_REMOVE, and an already removed tag is left alone. The nubbin is then flagged
     * new and the bubble closed with keepTag true, which makes closeBubble remove the nubbin with
     * animation when its bubble is open. The listener hears only when the scene actually changed.
     */
    private void deleteTag(Nubbin nubbin) {
        boolean updated = false;
        if (nubbin == null) {
            TLALogger.debug("ViewSceneComposer::deleteTag: no nubbin");
        } else if (nubbin.removing) {
            TLALogger.debug("ViewSceneComposer::deleteTag: nubbin being removed");
        } else {
            if (nubbin.tag != null) {
                if (this.scene == null) {
                    TLALogger.debug("ViewSceneComposer::deleteTag: no scene");
                } else if (nubbin.tag.state == LocalTag.StateEditor.TO_REMOVE || nubbin.tag.state == LocalTag.StateEditor.REMOVED) {
                    TLALogger.debug("ViewSceneComposer::deleteTag: already removed tag " + CommonUtils.describe(nubbin.tag));
                    TLALogger.debugSensitive("ViewSceneComposer::deleteTag: already removed tag " + nubbin.tag);
                } else if (nubbin.tag.state != LocalTag.StateEditor.NEW) {
                    TLALogger.debug("ViewSceneComposer::deleteTag: will mark for deletion tag " + CommonUtils.describe(nubbin.tag));
                    TLALogger.debugSensitive("ViewSceneComposer::deleteTag: will mark for deletion tag " + nubbin.tag);
                    nubbin.tag.state = LocalTag.StateEditor.TO_REMOVE;
                    updated = true;
                } else {
                    TLALogger.debug("ViewSceneComposer::deleteTag: will delete tag " + CommonUtils.describe(nubbin.tag));
                    TLALogger.debugSensitive("ViewSceneComposer::deleteTag: will delete tag " + nubbin.tag);
                    if (this.scene.tags.remove(nubbin.tag)) {
                        updated = true;
                    }
                }
            }
            nubbin.isNew = true;
            closeBubble(true, true);
        }
        if (updated) {
            notifySceneChanged();
        }
    }

    /**
     * Silent when there is no scene or no listener.
     */
    private void notifySceneChanged() {
        if (this.scene != null && this.listener != null) {
            this.listener.onSceneChanged();
        }
    }

    /**
     * Finds a free spot for place that avoids every other nubbin not being removed. When
     * preferVisible is set it first searches the visible part of the picture, then the whole
     * zoomed picture. Returns null when the viewport is invalid or PositionFinder finds nothing.
     */
    private RectF findFreePlace(RectF place, Nubbin self, boolean preferVisible) {
        if (!this.viewport.isValid()) {
            return null;
        }
        PositionFinder finder = new PositionFinder();
        Iterator it = this.nubbins.iterator();
        while (it.hasNext()) {
            Nubbin neighbour = (Nubbin) it.next();
            if (neighbour != self && !neighbour.removing) {
                finder.obstacles.add(new RectF(neighbour.left, neighbour.top, neighbour.left + neighbour.width, neighbour.top + neighbour.height));
            }
        }
        if (preferVisible) {
            finder.bounds.set(0.0f, 0.0f, this.viewport.scaledWidth, this.viewport.scaledHeight);
            // The visible picture area is the picture rectangle cut by the viewport window, all in
            // content pixels.
            finder.bounds.intersect(this.viewport.posX, this.viewport.posY, this.viewport.posX + this.viewport.width, this.viewport.posY + this.viewport.height);
            RectF rectF = finder.find(place);
            if (rectF != null) {
                return rectF;
            }
        }
        finder.bounds.set(0.0f, 0.0f, this.viewport.scaledWidth, this.viewport.scaledHeight);
        return finder.find(place);
    }

    /**
     * Draws the visible part of the chosen image level into the buffer. The source rectangle is
     * the viewport grown by a pad of at least 2 pixels, converted to level pixels (origin rounded
     * down, size rounded up) and clipped to the bitmap. The destination maps that rectangle back
     * to view pixels without rounding, which keeps sub-pixel scroll positions.
     */
    private void drawBitmapLayer(Canvas canvas) {
        if (!this.viewport.isValid()) {
            return;
        }
        int idx = this.imageLevels.indexOfKey(10000);
        if (idx < 0) {
            return;
        }
        // Below zoom 10000, the walk picks the smallest level whose key exceeds the zoom. With
        // keys 2500, 5000 and 10000, zoom 4000 chooses 5000 and zoom 5000 chooses 10000. At or
        // above 10000 the main level is used.
        if (this.viewport.zoom < 10000) {
            idx--;
            while (idx >= 0 && this.imageLevels.keyAt(idx) > this.viewport.zoom) {
                idx--;
            }
            idx++;
        }
        ImageLevel img = (ImageLevel) this.imageLevels.valueAt(idx);
        // Example for the pad: with the level at zoom 10000 and the view at zoom 20000, 2 scales
        // to 4, which is used. At zoom 5000 it would scale to 1, so the minimum of 2 applies.
        float pad = Math.max(2, roundScaledNearest(2.0f, img.zoom, this.viewport.zoom));
        float paddedLeft = this.viewport.posX - pad;
        float paddedTop = this.viewport.posY - pad;
        float paddedWidth = this.viewport.width + (2.0f * pad);
        float paddedHeight = (pad * 2.0f) + this.viewport.height;
        int paddedImgWidth = roundScaledType(paddedWidth, this.viewport.zoom, img.zoom, RoundType.CEIL);
        int paddedImgHeight = roundScaledType(paddedHeight, this.viewport.zoom, img.zoom, RoundType.CEIL);
        this.bitmapLayer.src.left = roundScaledType(paddedLeft, this.viewport.zoom, img.zoom, RoundType.FLOOR);
        this.bitmapLayer.src.top = roundScaledType(paddedTop, this.viewport.zoom, img.zoom, RoundType.FLOOR);
        this.bitmapLayer.src.right = this.bitmapLayer.src.left + paddedImgWidth;
        this.bitmapLayer.src.bottom = paddedImgHeight + this.bitmapLayer.src.top;
        if (this.bitmapLayer.src.left < 0) {
            this.bitmapLayer.src.left = 0;
        }
        if (this.bitmapLayer.src.top < 0) {
            this.bitmapLayer.src.top = 0;
        }
        if (this.bitmapLayer.src.right > img.width) {
            this.bitmapLayer.src.right = img.width;
        }
        if (this.bitmapLayer.src.bottom > img.height) {
            this.bitmapLayer.src.bottom = img.height;
        }
        // Nothing is drawn when clipping leaves an empty rectangle, for example once the view has
        // scrolled entirely past the picture.
        if (this.bitmapLayer.src.left >= this.bitmapLayer.src.right || this.bitmapLayer.src.top >= this.bitmapLayer.src.bottom) {
            return;
        }
        int imgWidth = this.bitmapLayer.src.right - this.bitmapLayer.src.left;
        int imgHeight = this.bitmapLayer.src.bottom - this.bitmapLayer.src.top;
        float dstWidth = scaleValue(imgWidth, img.zoom, this.viewport.zoom);
        if (dstWidth <= 0.0f) {
            return;
        }
        float dstHeight = scaleValue(imgHeight, img.zoom, this.viewport.zoom);
        if (dstHeight <= 0.0f) {
            return;
        }
        this.bitmapLayer.dst.left = (scaleValue(this.bitmapLayer.src.left, img.zoom, this.viewport.zoom) - this.viewport.posX) + this.viewRect.left;
        this.bitmapLayer.dst.top = (scaleValue(this.bitmapLayer.src.top, img.zoom, this.viewport.zoom) - this.viewport.posY) + this.viewRect.top;
        this.bitmapLayer.dst.right = dstWidth + this.bitmapLayer.dst.left;
        this.bitmapLayer.dst.bottom = dstHeight + this.bitmapLayer.dst.top;
        this.bitmapLayer.draw(canvas, img.bitmap, this.viewRect);
    }

    /**
     * Draws all four glows inside a saved canvas state and reports whether any of them is still
     * animating.
     */
    private boolean drawEdgeGlow(Canvas canvas) {
        boolean drawn = false;
        int sc = canvas.save();
        try {
            if (this.edgeGlow.draw(canvas, this.viewRect)) {
                drawn = true;
            }
            return drawn;
        } finally {
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Draws the nubbins of one layer in content coordinates. Resting nubbins are drawn first and
     * nubbins with a drop offset second, so moving nubbins appear on top. A nubbin being dragged
     * is skipped in both passes and drawn last under the finger, kept within the visible part of
     * the picture. Only nubbins that touch the viewport are drawn, all with the fader's alpha.
     */
    private void drawNubbins(Canvas canvas, DrawLayer layer) {
        if (this.viewport.isValid()) {
            int sc = canvas.save();
            try {
                // Shifts the canvas so that content point (0,0) lands where the viewport maps it,
                // letting nubbins draw at their content coordinates.
                canvas.translate(this.touchData.toViewX(0.0f), this.touchData.toViewY(0.0f));
                canvas.scale(1.00001f, 1.00001f);
                Iterator it = this.nubbins.iterator();
                while (it.hasNext()) {
                    Nubbin nubbin = (Nubbin) it.next();
                    if (nubbin.layer == layer && (!this.touchData.inProgress || this.touchData.action != TouchAction.DRAGGING_NUBBIN || this.touchData.nubbin != nubbin)
                            && nubbin.translation.x == 0.0f && nubbin.translation.y == 0.0f
                            && this.viewport.intersects(nubbin.left, nubbin.top, nubbin.width, nubbin.height)) {
                        nubbin.drawAt(canvas, nubbin.left, nubbin.top, this.nubbinsFader.alpha);
                    }
                }
                Iterator it2 = this.nubbins.iterator();
                while (it2.hasNext()) {
                    Nubbin nubbin2 = (Nubbin) it2.next();
                    if (nubbin2.layer == layer && (!this.touchData.inProgress || this.touchData.action != TouchAction.DRAGGING_NUBBIN || this.touchData.nubbin != nubbin2)
                            && (nubbin2.translation.x != 0.0f || nubbin2.translation.y != 0.0f)
                            && this.viewport.intersects(nubbin2.left, nubbin2.top, nubbin2.width, nubbin2.height)) {
                        nubbin2.drawAt(canvas, nubbin2.left + nubbin2.translation.x, nubbin2.top + nubbin2.translation.y, this.nubbinsFader.alpha);
                    }
                }
                if (this.touchData.inProgress && this.touchData.action == TouchAction.DRAGGING_NUBBIN && this.touchData.nubbin != null && this.touchData.nubbin.layer == layer) {
                    float dx = this.touchData.toContentX(this.touchData.touchPoint.x) - this.touchData.grabOffset.x;
                    float dy = this.touchData.toContentY(this.touchData.touchPoint.y) - this.touchData.grabOffset.y;
                    // landX is the right edge of the visible picture. Example: posX 100, width
                    // 1000 and scaled width 800 give 100 plus min(1000, 700) = 800.
                    float landX = this.viewport.posX + Math.min(this.viewport.width, this.viewport.scaledWidth - this.viewport.posX);
                    float landY = this.viewport.posY + Math.min(this.viewport.height, this.viewport.scaledHeight - this.viewport.posY);
                    if (this.touchData.nubbin.width + dx > landX) {
                        dx = landX - this.touchData.nubbin.width;
                    }
                    if (dx < 0.0f) {
                        dx = 0.0f;
                    }
                    if (this.touchData.nubbin.height + dy > landY) {
                        dy = landY - this.touchData.nubbin.height;
                    }
                    if (dy < 0.0f) {
                        dy = 0.0f;
                    }
                    if (this.viewport.intersects(dx, dy, this.touchData.nubbin.width, this.touchData.nubbin.height)) {
                        this.touchData.nubbin.drawAt(canvas, dx, dy, this.nubbinsFader.alpha);
                    }
                }
            } finally {
                canvas.restoreToCount(sc);
            }
        }
    }

    /**
     * Returns the offscreen canvas sized to the view. It reuses and clears the bitmap when the
     * size matches and allocates a new one otherwise. Returns null while the view has no size.
     */
    private Canvas getBufferCanvas() {
        Canvas canvas = null;
        int bufferWidth = getWidth();
        int bufferHeight = getHeight();
        if (bufferWidth > 0 && bufferHeight > 0) {
            boolean match = this.bufferBitmap != null && this.bufferBitmap.getWidth() == bufferWidth && this.bufferBitmap.getHeight() == bufferHeight;
            if (match) {
                this.bufferBitmap.eraseColor(0);
            } else {
                this.bufferBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
                this.bufferCanvas = new Canvas(this.bufferBitmap);
            }
            canvas = this.bufferCanvas;
        }
        return canvas;
    }

    /**
     * Both views must be redrawn, because nubbins may sit on either layer.
     */
    final void invalidateViews() {
        ViewCompat.postInvalidateOnAnimation(this);
        if (this.animLayer != null) {
            ViewCompat.postInvalidateOnAnimation(this.animLayer);
        }
    }

    /**
     * Redraws this view only; used for the glow, which the child does not draw.
     */
    private void invalidateSelf() {
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Returns the neighbour of base in list order, wrapping at both ends; a negative direction
     * goes backwards. Example with four nubbins: going backward from index 0 gives (3 + 0) % 4 =
     * 3. A missing or unknown base gives the first or last nubbin, and a single nubbin returns
     * itself.
     */
    private Nubbin findNubbinNext(Nubbin base, int directionX) {
        if (CommonUtils.isEmpty(this.nubbins)) {
            TLALogger.debug("ViewSceneComposer::findNubbinNext: no nubbins at all");
            return null;
        } else if (this.nubbins.size() == 1) {
            return (Nubbin) this.nubbins.get(0);
        } else {
            boolean forward = directionX >= 0;
            if (base == null) {
                TLALogger.debug("ViewSceneComposer::findNubbinNext: no base nubbin");
                return (Nubbin) this.nubbins.get(forward ? 0 : this.nubbins.size() - 1);
            }
            int idx = this.nubbins.indexOf(base);
            if (idx < 0) {
                TLALogger.debug("ViewSceneComposer::findNubbinNext: base nubbin not found");
                return (Nubbin) this.nubbins.get(forward ? 0 : this.nubbins.size() - 1);
            }
            int idx2 = ((forward ? 1 : this.nubbins.size() - 1) + idx) % this.nubbins.size();
            return (Nubbin) this.nubbins.get(idx2);
        }
    }

    /**
     * Fades the nubbins in, and schedules the auto-hide only when canOpenBubble allows it.
     */
    public void openBubbleForTouch() {
        this.nubbinsFader.show(true, canOpenBubble());
    }

    /**
     * Fades the nubbins in without auto-hide.
     */
    public void showBubbleFlag() {
        this.nubbinsFader.show(true, false);
    }

    /**
     * Restarts the auto-hide cycle when the fader is heading towards shown and a bubble could
     * open.
     */
    private void maybeRestartBubble() {
        if (canOpenBubble() && this.nubbinsFader.isTargetShown()) {
            this.nubbinsFader.show(true, true);
        }
    }

    /**
     * True only in read-only mode, with no bubble (not even one waiting on a pan) and no finger
     * dragging or holding a nubbin.
     */
    final boolean canOpenBubble() {
        if (!isReadOnly()) {
            return false;
        }
        if (isBubbleActive(true)) {
            return false;
        }
        return !(this.touchData.inProgress && (this.touchData.action == TouchAction.DRAGGING_NUBBIN || this.touchData.nubbin != null));
    }

    /**
     * Both overrides report the negation of canScrollBy for the sign of the direction.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return !canScrollBy(direction < 0 ? -1 : 1, 0);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return !canScrollBy(0, direction < 0 ? -1 : 1);
    }

    /**
     * Answers from the composer's state. Returns true while the viewport is invalid. Returns false
     * while a bubble exists, a scroller runs, or the position lies outside the clamp. Otherwise
     * returns true only at or below fit zoom.
     */
    public boolean canScrollBy(int dx, int dy) {
        if (!this.viewport.isValid()) {
            return true;
        }
        if (isBubbleActive(true)) {
            return false;
        }
        if (isScrollingOrZooming()) {
            return false;
        }
        if (!this.viewport.isPositionInside()) {
            return false;
        }
        return !isZoomedIn();
    }

    /**
     * Adds a tag automatically near a spot chosen by gravity. Gravity.apply places a 1x1 box
     * inside the zoomed picture, offset by the frame width from the chosen edges, and its corner
     * becomes the centre of the wanted rectangle. The nubbin takes a free spot there, is added and
     * extended, and gets a TEXT tag, or a LINK tag when a link is given. The tag is marked with
     * the extra auto, and the scene's autotags_offered counter is incremented. A gravity of 0
     * selects the default gravity.
     */
    public boolean createAutoTag(String text, String link, String imageUrl, int gravity) {
        if (this.scene == null) {
            TLALogger.debug("ViewSceneComposer::createAutoTag: no scene");
            return false;
        } else if (isReadOnly()) {
            TLALogger.debug("ViewSceneComposer::createAutoTag: read-only mode");
            return false;
        } else if (!this.viewport.isValid()) {
            TLALogger.debug("ViewSceneComposer::createAutoTag: invalid viewport");
            return false;
        } else if (CommonUtils.isEmpty(text)) {
            TLALogger.debug("ViewSceneComposer::createAutoTag: no text");
            return false;
        } else {
            int pivotPosition = RoundType.ROUND.apply(this.nubbinDimensions.frameWidth);
            int markedGravity = gravity == 0 ? 53 : gravity;
            Rect placement = new Rect();
            Gravity.apply(markedGravity, 1, 1, new Rect(0, 0, this.viewport.scaledWidth, this.viewport.scaledHeight), pivotPosition, pivotPosition, placement);
            RectF place = rectAround(placement.left, placement.top, false);
            RectF place2 = findFreePlace(place, null, true);
            if (place2 == null) {
                TLALogger.debug("ViewSceneComposer::createAutoTag: no place for new nubbin");
                return false;
            }
            Nubbin nubbin = createAnimNubbin(imageUrl, place2);
            this.nubbins.add(nubbin);
            nubbin.setExtended(true, true);
            applyTagText(nubbin, CommonUtils.isEmpty(link) ? LocalTag.DesignType.TEXT : LocalTag.DesignType.LINK, text, CommonUtils.nullIfEmpty(link), 0);
            nubbin.tag.putBooleanExtra("auto", true);
            this.scene.putLongExtra("autotags_offered", this.scene.getLongExtra("autotags_offered") + 1L);
            notifySceneChanged();
            return true;
        }
    }

    /**
     * Creates a tag from shared text or a link and opens its bubble. Text and link are trimmed,
     * and empty results count as absent; at least one must remain, and designTypeForUrl must
     * return a type for the link. The nubbin goes to a free spot searched from the picture centre,
     * preferring the visible area.
     */
    public boolean createTagForText(String text, String link, boolean linkOnly) {
        if (this.scene == null) {
            TLALogger.debug("ViewSceneComposer::createTagForText: no scene");
            return false;
        } else if (isReadOnly()) {
            TLALogger.debug("ViewSceneComposer::createTagForText: read-only mode");
            return false;
        } else if (!this.viewport.isValid()) {
            TLALogger.debug("ViewSceneComposer::createTagForText: invalid viewport");
            return false;
        } else if (isBubbleActive(true)) {
            TLALogger.debug("ViewSceneComposer::createTagForText: bubble is shown");
            return false;
        } else {
            String markedText = text != null ? CommonUtils.nullIfEmpty(text.trim()) : text;
            String markedLink = link != null ? CommonUtils.nullIfEmpty(link.trim()) : link;
            if (markedText == null && markedLink == null) {
                TLALogger.debug("ViewSceneComposer::createTagForText: neither text nor link");
                return false;
            }
            LocalTag.DesignType designType = FragmentEditScene.designTypeForUrl(markedLink, false);
            if (designType == null) {
                TLALogger.debug("ViewSceneComposer::createTagForText: no guess about design type");
                return false;
            }
            // The picture centre in content pixels, since rectAround is told not to convert.
            RectF place = rectAround(this.viewport.scaledWidth / 2, this.viewport.scaledHeight / 2, false);
            RectF place2 = findFreePlace(place, null, true);
            if (place2 == null) {
                TLALogger.debug("ViewSceneComposer::createTagForText: no place for new nubbin");
                return false;
            }
            Nubbin nubbin = createAnimNubbin(null, place2);
            this.nubbins.add(nubbin);
            nubbin.setExtended(true, true);
            applyTagText(nubbin, designType, markedText, markedLink, 0);
            notifySceneChanged();
            openBubbleForNubbin(nubbin, null, null, null);
            return true;
        }
    }

    /**
     * Creates a tag for outside content and opens its bubble. The nubbin joins the list only after
     * the tag was created, so a failure leaves no stray nubbin.
     */
    public boolean createTagForContentExternal(LocalTag.DesignType designType, LocalContent content, String text, boolean mediaOnly) {
        if (this.scene == null) {
            TLALogger.debug("ViewSceneComposer::createTagForContentExternal: no scene");
            return false;
        } else if (isReadOnly()) {
            TLALogger.debug("ViewSceneComposer::createTagForContentExternal: read-only mode");
            return false;
        } else if (!this.viewport.isValid()) {
            TLALogger.debug("ViewSceneComposer::createTagForContentExternal: invalid viewport");
            return false;
        } else if (isBubbleActive(true)) {
            TLALogger.debug("ViewSceneComposer::createTagForContentExternal: bubble is shown");
            return false;
        } else if (designType == null) {
            TLALogger.debug("ViewSceneComposer::createTagForContentExternal: no design type");
            return false;
        } else if (!designType.mContentAllowed) {
            TLALogger.debug("ViewSceneComposer::createTagForContentExternal: content is not allowed by design type: " + designType);
            return false;
        } else if (content == null) {
            TLALogger.debug("ViewSceneComposer::createTagForContentExternal: no content");
            return false;
        } else {
            RectF place = rectAround(this.viewport.scaledWidth / 2, this.viewport.scaledHeight / 2, false);
            RectF place2 = findFreePlace(place, null, true);
            if (place2 == null) {
                TLALogger.debug("ViewSceneComposer::createTagForContentExternal: no place for new nubbin");
                return false;
            }
            Nubbin nubbin = createAnimNubbin(null, place2);
            if (!createTagWithContent(nubbin, designType, content, text)) {
                TLALogger.debug("ViewSceneComposer::createTagForContentExternal: createTagWithContent failed");
                return false;
            }
            this.nubbins.add(nubbin);
            nubbin.setExtended(true, true);
            notifySceneChanged();
            openBubbleForNubbin(nubbin, null, null, null);
            return true;
        }
    }

    /**
     * Bubble bound to one nubbin for its whole life. Content is first prepared into child and
     * transition and shown later by showPreparedView, so the composer can measure and scroll
     * before the bubble appears. state is the composer's own phase for the bubble, separate from
     * the lifecycle state passed to setState.
     */
    public static class ViewNubbinBubble extends ViewBubble {
        public final Nubbin nubbin;
        public BubbleChildListener child;
        public ViewBubble.TransitionType transition;
        /**
         * Composer phases: INITIALIZED when created, SCROLLING while a TO_BUBBLE pan runs,
         * SHOWING_BUBBLE once shown, and HIDING_BUBBLE once closed.
         */
        public State state = State.INITIALIZED;
        /**
         * Running alpha animation; doLayout ends it before any new one starts.
         */
        public Animator animator;
        public ViewSceneComposer composer;

        public enum State {
            INITIALIZED,
            SCROLLING,
            SHOWING_BUBBLE,
            HIDING_BUBBLE
        }

        public enum ViewType {
            MENU_ADD,
            MENU_ADD_MEDIA,
            MENU_DELETE,
            VIEWER,
            EDITOR
        }

        public ViewNubbinBubble(ViewSceneComposer composer, Nubbin nubbin) {
            super(composer.getContext());
            this.composer = composer;
            this.nubbin = nubbin;
        }

        /**
         * False when the bubble is detached from a composer.
         */
        public boolean isComposerReadOnly() {
            return this.composer != null && this.composer.isReadOnly();
        }

        /**
         * Ends any running alpha animation at once, so its final value applies before a new change
         * starts.
         */
        @TargetApi(11)
        public void doLayout() {
            if (ViewSceneComposer.animationsEnabled && this.animator != null) {
                this.animator.end();
                this.animator = null;
            }
        }

        /**
         * Removes the bubble from its parent at once, or first fades it to transparent when
         * animations are enabled, requested, and the bubble is visible. The keyboard is hidden
         * either way. A bubble without a ViewGroup parent is left alone.
         */
        @TargetApi(11)
        public void hideBubble(boolean animate) {
            doLayout();
            ViewUtils.hideKeyboard(this);
            ViewParent parent = getParent();
            if (!(parent instanceof ViewGroup)) {
                return;
            }
            ViewGroup parentGroup = (ViewGroup) parent;
            if (!ViewSceneComposer.animationsEnabled || !animate || getVisibility() != 0) {
                parentGroup.removeView(this);
                return;
            }
            Animator anim = ObjectAnimator.ofFloat(this, "Alpha", getAlpha(), 0.0f);
            anim.setDuration(getResources().getInteger(R.integer.animation_bubble_hide));
            anim.addListener(new BubbleHideListener(this, anim));
            anim.start();
            this.animator = anim;
        }

        /**
         * Fades the bubble to 15% opacity, or sets that value at once. With animations disabled,
         * the bubble is made invisible instead.
         */
        @TargetApi(11)
        public void dimBubble(boolean animate) {
            doLayout();
            ViewUtils.hideKeyboard(this);
            if (!ViewSceneComposer.animationsEnabled || !animate || getVisibility() != 0) {
                if (ViewSceneComposer.animationsEnabled) {
                    setAlpha(0.15f);
                } else {
                    setVisibility(4);
                }
                return;
            }
            Animator anim = ObjectAnimator.ofFloat(this, "Alpha", getAlpha(), 0.15f);
            anim.setDuration(getResources().getInteger(R.integer.animation_bubble_hide_semi));
            anim.setInterpolator(new BubbleInterpolator(this));
            anim.addListener(new BubbleAnimatorEndClearListener(this, anim));
            anim.start();
            this.animator = anim;
        }

        /**
         * Brings the bubble back to full opacity, animating only when animations are allowed, the
         * bubble is visible, and it is not already opaque. With animations disabled, the bubble is
         * made visible instead.
         */
        @TargetApi(11)
        public void showBubble(boolean animate) {
            doLayout();
            ViewUtils.hideKeyboard(this);
            boolean useAnimation = ViewSceneComposer.animationsEnabled && animate && getVisibility() == 0;
            if (useAnimation && getAlpha() == 1.0f) {
                useAnimation = false;
            }
            if (!useAnimation) {
                if (ViewSceneComposer.animationsEnabled) {
                    setAlpha(1.0f);
                } else {
                    setVisibility(0);
                }
                return;
            }
            Animator anim = ObjectAnimator.ofFloat(this, "Alpha", getAlpha(), 1.0f);
            anim.setDuration(getResources().getInteger(R.integer.animation_bubble_unhide_semi));
            anim.setInterpolator(new BubbleInterpolator2(this));
            anim.addListener(new BubbleAnimatorEndResetListener(this, anim));
            anim.start();
            this.animator = anim;
        }

        /**
         * Prepares the content only; nothing shows until showPreparedView is called.
         */
        public void setContent(ViewType viewType, Bundle args) {
            setContentInternal(viewType, args, true, null, true, 0L);
        }

        /**
         * In read-only mode any button becomes CLOSE; null stays null.
         */
        private ViewBubble.ButtonType adjustButtonType(ViewBubble.ButtonType buttonType) {
            if (buttonType != null) {
                if (isComposerReadOnly()) {
                    return ViewBubble.ButtonType.CLOSE;
                }
                return buttonType;
            }
            return null;
        }

        /**
         * Builds the child for a view type. Menus use the SHOW transition. Viewers and editors use
         * SHOW_NO_OVERSCALE and are chosen by the tag's design type, TEXT when there is no tag;
         * LINK viewers differ in read-only mode. A child without a content view, or an unlisted
         * design type, leaves child null, which callers treat as failure. With onlyPrepare the
         * child waits in child and transition; otherwise it is shown at once.
         */
        private void setContentInternal(ViewType viewType, Bundle args, boolean animate, SparseArray cachedState, boolean onlyPrepare, long animationDelay) {
            // Any previously prepared content is dropped first.
            this.child = null;
            this.transition = null;
            if (viewType != null) {
                BubbleChildListener content = null;
                ViewBubble.TransitionType showTransition = ViewBubble.TransitionType.SHOW_NO_OVERSCALE;
                if (viewType == ViewType.MENU_ADD) {
                    content = new TagMenuAdd(this, args);
                    showTransition = ViewBubble.TransitionType.SHOW;
                } else if (viewType == ViewType.MENU_ADD_MEDIA) {
                    content = new TagMenuAddMedia(this, args);
                    showTransition = ViewBubble.TransitionType.SHOW;
                } else if (viewType == ViewType.MENU_DELETE) {
                    content = new TagMenuDelete(this, args);
                    showTransition = ViewBubble.TransitionType.SHOW;
                } else {
                    boolean viewer = viewType == ViewType.VIEWER;
                    LocalTag.DesignType designType = this.nubbin.tag != null ? this.nubbin.tag.designType : null;
                    if (designType == null) {
                        designType = LocalTag.DesignType.TEXT;
                    }
                    switch (designType) {
                        case TEXT:
                            content = viewer ? new TagTextViewer(this, args) : new TagTextEditor(this, args);
                            break;
                        case IMAGE:
                            content = viewer ? new TagChildImageViewer(this, args) : new TagImageEditor(this, args);
                            break;
                        case LINK:
                            content = viewer ? isComposerReadOnly() ? new TagChildLinkViewer2(this, args) : new TagChildLinkViewer(this, args) : new TagChildLinkEditor(this, args);
                            break;
                        case YOUTUBE:
                            content = viewer ? new TagChildYouTubeViewer(this, args) : new YouTubeEditor(this, args);
                            break;
                        case VIDEO_TL_REMOTE:
                            content = viewer ? new VideoRemoteViewer(this, args) : new TagChildVideoTLRemoteEditor(this, args);
                            break;
                        case VIDEO_TL_LOCAL:
                            content = viewer ? new TagChildVideoTLLocalViewer(this, args) : new TagChildVideoTLLocalEditor(this, args);
                            break;
                        default:
                            break;
                    }
                }
                if (content != null && content.contentView != null) {
                    content.viewType = viewType;
                    // Saved view-hierarchy state is restored before the host sees the view.
                    if (cachedState != null) {
                        ViewUtils.restoreHierarchyState(content.contentView, cachedState);
                    }
                    if (this.composer != null && this.composer.listener != null) {
                        this.composer.listener.onBubbleViewCreated(content.contentView);
                    }
                    if (onlyPrepare) {
                        this.child = content;
                        this.transition = showTransition;
                    } else {
                        setChildView(content.contentView, adjustButtonType(content.buttonType), content, content.fullscreen, animate, showTransition, animationDelay);
                    }
                }
            }
        }

        public void clearPending() {
            this.child = null;
            this.transition = null;
        }

        /**
         * Consumes the prepared content and shows it. Succeeds when the bubble is animating or has
         * an active child afterwards. The pending fields are cleared even when nothing was
         * prepared.
         */
        public boolean showPreparedView(boolean animate, long animationDelay) {
            boolean success = false;
            BubbleChildListener pendingChild = this.child;
            ViewBubble.TransitionType pendingTransition = this.transition;
            this.child = null;
            this.transition = null;
            if (pendingChild != null) {
                setChildView(pendingChild.contentView, adjustButtonType(pendingChild.buttonType), pendingChild, pendingChild.fullscreen, animate, pendingTransition, animationDelay);
                if (super.isAnimating() || super.getChildListenerActive() != null) {
                    success = true;
                }
            }
            return success;
        }

        public ViewType getChildListenerActiveViewType() {
            BubbleChildListener listener = (BubbleChildListener) super.getChildListenerActive();
            if (listener == null) {
                return null;
            }
            return listener.viewType;
        }

        /**
         * Asks the active child isCloseable and ignores the answer.
         */
        public void refreshChild() {
            BubbleChildListener listener = (BubbleChildListener) super.getChildListenerActive();
            if (listener != null) {
                listener.isCloseable();
            }
        }

        public void forwardContent(LocalTag.DesignType designType, LocalContent content) {
            BubbleChildListener listener = (BubbleChildListener) super.getChildListenerActive();
            if (listener != null) {
                listener.createTagWithContent(designType, content);
            }
        }

        public void forwardVideo(TLSuggestVideo video) {
            BubbleChildListener listener = (BubbleChildListener) super.getChildListenerActive();
            if (listener != null) {
                listener.createYoutubeTag(video);
            }
        }

        public void forwardVideoTrim(String uri, long start, long end, long duration) {
            BubbleChildListener listener = (BubbleChildListener) super.getChildListenerActive();
            if (listener != null) {
                listener.onVideoTrim(uri, start, end, duration);
            }
        }

        public void forwardNubbin(String nubbinUrl) {
            BubbleChildListener listener = (BubbleChildListener) super.getChildListenerActive();
            if (listener != null) {
                listener.onNubbinLoaded(nubbinUrl);
            }
        }

        /**
         * Snapshot of the active child for reopening later: its view type, view-hierarchy state
         * and arguments. onAttached is called on the child first. Returns null when there is no
         * active child.
         */
        public Parcelable getState() {
            BubbleChildListener listener = (BubbleChildListener) super.getChildListenerActive();
            if (listener == null) {
                return null;
            }
            listener.onAttached();
            BubbleState state = new BubbleState();
            state.viewType = listener.viewType;
            state.viewState = ViewUtils.saveHierarchyState(listener.contentView);
            state.args = listener.contentArgs;
            return state;
        }

        /**
         * Prepares content from a BubbleState without animation, restoring its view hierarchy.
         * Returns true when a child was prepared.
         */
        public boolean applyState(Parcelable state) {
            if (!(state instanceof BubbleState)) {
                return false;
            }
            BubbleState bs = (BubbleState) state;
            setContentInternal(bs.viewType, bs.args, false, bs.viewState, true, 0L);
            return this.child != null;
        }

        public int getMinWidth() {
            return getResources().getDimensionPixelSize(R.dimen.tag_width_min);
        }

        /**
         * Two thirds of the smaller of the screen's short side and this view's width, capped by a
         * dimension resource. Example: a 1080x1920 screen and a view width of 1080 give 720 before
         * the cap.
         */
        public int getMaxWidth() {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            int side = Math.min(dm.widthPixels, dm.heightPixels);
            return Math.min(Math.min(side, getWidth()) * 2 / 3, res.getDimensionPixelSize(R.dimen.tag_width_normal_max));
        }

        /**
         * Two thirds of the current width.
         */
        public int getDefaultWidth() {
            return getWidth() * 2 / 3;
        }

        /**
         * Shows the nubbin frame while the bubble is activated with an editor child, hides it
         * while the bubble is alive but not activated, and leaves it unchanged otherwise.
         */
        private void updateEditing() {
            Boolean newEditing = null;
            if (this.lifecycle.isActivated()) {
                newEditing = getChildListenerActiveViewType() == ViewType.EDITOR;
            } else if (this.lifecycle.isAlive()) {
                newEditing = Boolean.FALSE;
            }
            if (newEditing != null) {
                this.nubbin.setFrameVisible(newEditing.booleanValue());
            }
        }

        /**
         * Called both before and after each lifecycle change, so the frame matches both the
         * outgoing and the incoming state.
         */
        @Override
        protected void onStateChanging() {
            updateEditing();
            super.onStateChanging();
        }

        @Override
        protected void onStateChanged() {
            super.onStateChanged();
            updateEditing();
        }

        /**
         * Parcelable bubble snapshot. viewType travels as its ordinal, so reordering ViewType
         * changes how saved states read back. A null type is written as 0 and restores as the
         * first constant.
         */
        static class BubbleState implements Parcelable {
            public ViewType viewType;
            public SparseArray viewState;
            public Bundle args;

            @Override
            public int describeContents() {
                return 0;
            }

            public BubbleState() {
            }

            BubbleState(Parcel in) {
                this.viewType = ViewType.values()[in.readInt()];
                this.viewState = (SparseArray) in.readValue(getClass().getClassLoader());
                this.args = in.readBundle(getClass().getClassLoader());
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.viewType != null ? this.viewType.ordinal() : 0);
                dest.writeValue(this.viewState);
                dest.writeBundle(this.args);
            }

            public static final Parcelable.Creator CREATOR = new BubbleStateCreator();
        }
    }

    /**
     * Base class for every bubble content. It holds the content view, its button type and its
     * arguments, and offers helpers that reach the composer through the bubble. Most helpers do
     * nothing when the bubble has no composer or the composer has no listener; getApp,
     * getChromeClient and attachView assume both exist.
     */
    public static class BubbleChildListener implements ViewBubble.BubbleListener {
        /**
         * Bits for applyTagText's cookie. FLAG_TYPE lets an existing tag's design type change, and
         * FLAG_NUBBIN resets its image to the type's default.
         */
        public static int FLAG_TYPE = 1;
        public static int FLAG_NUBBIN = 2;
        /**
         * Bundle keys are prefixed with this class's name.
         */
        private static final String KEY_PREFIX = BubbleChildListener.class.getName() + "#";
        private static final String KEY_FULLSCREEN = KEY_PREFIX + "fullscreen";
        public final boolean fullscreen;
        public ViewNubbinBubble bubble;
        public View contentView;
        public ViewBubble.ButtonType buttonType;
        public Bundle contentArgs;
        public ViewNubbinBubble.ViewType viewType;

        public BubbleChildListener(ViewNubbinBubble bubble, View contentView, ViewBubble.ButtonType buttonType, Bundle args) {
            this(bubble, contentView, buttonType, false, args);
        }

        public BubbleChildListener(ViewNubbinBubble bubble, View contentView, ViewBubble.ButtonType buttonType, boolean fullscreen, Bundle args) {
            this.fullscreen = fullscreen;
            this.bubble = bubble;
            this.contentView = contentView;
            this.buttonType = buttonType;
            this.contentArgs = args;
        }

        /**
         * Called by ViewNubbinBubble.getState before saving; does nothing here.
         */
        public void onAttached() {
        }

        /**
         * The default answer is true.
         */
        public boolean isCloseable() {
            return true;
        }

        public final boolean hasBubble() {
            return this.bubble != null;
        }

        protected final ViewSceneComposer getComposer() {
            if (this.bubble != null) {
                return this.bubble.composer;
            }
            return null;
        }

        public final TLAApplication getApp() {
            return getComposer().listener.getApp();
        }

        protected final CustomViewChromeClient getChromeClient() {
            return getComposer().listener.getChromeClient();
        }

        @Override
        public void onArrowChanged(int maxContentWidth, int maxTotalHeightWithArrowUp, int maxTotalHeightWithArrowDown) {
        }

        @Override
        public void onFrameUpdated() {
        }

        @Override
        public void onBubbleDeactivated() {
        }

        /**
         * Drops the content view once the bubble is hidden.
         */
        @Override
        public void onHidden() {
            this.contentView = null;
        }

        /**
         * CLOSE closes the bubble with animation. LEFT and RIGHT open the bubble of the previous
         * or next nubbin in list order, wrapping around, unless that is the same nubbin.
         */
        @Override
        public void onButtonClicked(ViewBubble parent, View button, ViewBubble.ButtonType buttonType) {
            if (buttonType == ViewBubble.ButtonType.CLOSE) {
                closeView();
            }
            if (buttonType == ViewBubble.ButtonType.LEFT) {
                ViewSceneComposer composer = getComposer();
                if (composer != null) {
                    Nubbin nubbin = composer.findNubbinNext(this.bubble.nubbin, -1);
                    if (nubbin != null && nubbin != this.bubble.nubbin) {
                        composer.openBubbleForNubbin(nubbin, null, null, null);
                    }
                }
            }
            if (buttonType == ViewBubble.ButtonType.RIGHT) {
                ViewSceneComposer composer2 = getComposer();
                if (composer2 != null) {
                    Nubbin nubbin2 = composer2.findNubbinNext(this.bubble.nubbin, 1);
                    if (nubbin2 != null && nubbin2 != this.bubble.nubbin) {
                        composer2.openBubbleForNubbin(nubbin2, null, null, null);
                    }
                }
            }
        }

        /**
         * Creates a content tag on this bubble's nubbin, then switches the bubble to the viewer
         * whether or not creation succeeded.
         */
        private void createTagWithContent(LocalTag.DesignType designType, LocalContent content) {
            ViewSceneComposer composer = getComposer();
            if (composer != null) {
                composer.createTagWithContent(this.bubble.nubbin, designType, content, null);
                showView(ViewNubbinBubble.ViewType.VIEWER, null);
            }
        }

        /**
         * Creates a YOUTUBE tag with the video's URI as its link and no title, then shows the
         * viewer.
         */
        private void createYoutubeTag(TLSuggestVideo video) {
            if (getComposer() != null) {
                createTag(LocalTag.DesignType.YOUTUBE, null, video.mUri);
                showView(ViewNubbinBubble.ViewType.VIEWER, null);
            }
        }

        /**
         * The default implementation only logs.
         */
        protected void onVideoTrim(String uri, long start, long end, long duration) {
            TLALogger.debug("ViewSceneComposer::TagChildListenerImpl::onGotVideoTrim: unhandled uri[" + uri + "] s=" + start + " e=" + end + " d=" + duration);
        }

        /**
         * Only editor content reacts. The nubbin shows the new image, falling back to the default
         * image of the tag's type.
         */
        protected void onNubbinLoaded(String url) {
            TLALogger.debug("ViewSceneComposer::TagChildListenerImpl::onGotNubbin: nubbin[" + url + "]");
            if (this.viewType != ViewNubbinBubble.ViewType.EDITOR) {
                TLALogger.debug("ViewSceneComposer::TagChildListenerImpl::onGotNubbin: type=" + this.viewType + " - ignore");
            } else if (this.bubble == null) {
                TLALogger.debug("ViewSceneComposer::TagChildListenerImpl::onGotNubbin: no bubble");
            } else if (this.bubble.nubbin == null) {
                TLALogger.debug("ViewSceneComposer::TagChildListenerImpl::onGotNubbin: no nubbin");
            } else {
                LocalTag tag = getNubbinTag();
                this.bubble.nubbin.setImage(url, (tag == null || tag.designType == null) ? null : tag.designType.mNubbin, true);
                if (tag != null) {
                    isCloseable();
                }
            }
        }

        protected final void attachView(View content) {
            getComposer().listener.onBubbleViewCreated(content);
        }

        /**
         * Closes the bubble with animation and keepTag false. Returns false when there is no
         * bubble or no composer.
         */
        protected final boolean closeView() {
            if (this.bubble == null) {
                TLALogger.debug("ViewSceneComposer::ChildListenerImpl::closeView: no bubble");
                return false;
            } else if (this.bubble.composer == null) {
                TLALogger.debug("ViewSceneComposer::ChildListenerImpl::closeView: no bubble owner");
                return false;
            } else {
                this.bubble.composer.closeBubble(false, true);
                return true;
            }
        }

        /**
         * Reopens this bubble's nubbin with other content. Since no saved state is passed,
         * openBubbleForNubbin may scroll with animation. Returns true once the call is made,
         * whatever its outcome.
         */
        public final boolean showView(ViewNubbinBubble.ViewType viewType, Bundle args) {
            if (this.bubble == null) {
                TLALogger.debug("ViewSceneComposer::ChildListenerImpl::showView: no bubble");
                return false;
            } else if (this.bubble.composer == null) {
                TLALogger.debug("ViewSceneComposer::ChildListenerImpl::showView: no bubble owner");
                return false;
            } else {
                this.bubble.composer.openBubbleForNubbin(this.bubble.nubbin, viewType, args, null);
                return true;
            }
        }

        /**
         * Both accessors require a bubble; without one they throw NullPointerException.
         */
        public final boolean isNewNubbin() {
            return this.bubble.nubbin.isNew;
        }

        public final LocalTag getNubbinTag() {
            return this.bubble.nubbin.tag;
        }

        public final void chooseDesignType(LocalTag.DesignType designType, ContentSourceType source) {
            ViewSceneComposer composer = getComposer();
            if (composer != null && composer.listener != null) {
                composer.listener.onChooseContent(designType, source);
            }
        }

        public final void chooseNubbin() {
            ViewSceneComposer composer = getComposer();
            if (composer != null && composer.listener != null) {
                composer.listener.onChooseNubbin();
            }
        }

        public final void notifyVideoTrim(String path, long startTime, long endTime) {
            ViewSceneComposer composer = getComposer();
            if (composer != null && composer.listener != null) {
                composer.listener.onVideoTrimRequested(path, startTime, endTime);
            }
        }

        public final void deleteNubbinTag() {
            ViewSceneComposer composer = getComposer();
            if (composer != null) {
                composer.deleteTag(this.bubble.nubbin);
            }
        }

        public final void createTag(LocalTag.DesignType designType, String text, String link) {
            createTag(designType, text, link, 0);
        }

        protected final void createTag(LocalTag.DesignType designType, String text, String link, int cookie) {
            ViewSceneComposer composer = getComposer();
            if (composer != null) {
                composer.applyTagText(this.bubble.nubbin, designType, text, link, cookie);
            }
        }

        public final void notifyContentChanging() {
            ViewSceneComposer composer = getComposer();
            if (composer != null && composer.listener != null) {
                composer.listener.onContentChanging();
            }
        }

        /**
         * Each of these tells the host that content is about to change before asking it to show or
         * play something.
         */
        public final void setImageContent(String nubbin, boolean link, String url, ViewContentImage image) {
            ViewSceneComposer composer = getComposer();
            if (composer != null && composer.listener != null) {
                composer.listener.onContentChanging();
                composer.listener.onImageContent(nubbin, link, url, image);
            }
        }

        public final void playYouTubeVideo(String videoId) {
            ViewSceneComposer composer = getComposer();
            if (composer != null && composer.listener != null) {
                composer.listener.onContentChanging();
                composer.listener.onPlayYouTubeVideo(videoId);
            }
        }

        public final void showUri(String url) {
            ViewSceneComposer composer = getComposer();
            if (composer != null && composer.listener != null) {
                composer.listener.onContentChanging();
                composer.listener.onShowUri(url);
            }
        }

        protected final void playVideoStream(String streamUri) {
            ViewSceneComposer composer = getComposer();
            if (composer != null && composer.listener != null) {
                composer.listener.onContentChanging();
                composer.listener.onPlayVideoStream(streamUri);
            }
        }

        /**
         * The fetch helpers below return an empty LoadResult(null, null) instead of null when
         * there is no composer, no listener, or no result.
         */
        public final LoadResult fetchItem(String uri, Sender sender) {
            LoadResult r;
            ViewSceneComposer composer = getComposer();
            if (composer == null || composer.listener == null) {
                r = null;
            } else {
                r = composer.listener.getApp().getDataProvider().getBitmapFromNetwork(uri, sender);
            }
            if (r == null) {
                return new LoadResult(null, null);
            }
            return r;
        }

        public final LoadResult fetchDetails(String uri, Sender sender) {
            LoadResult r;
            ViewSceneComposer composer = getComposer();
            if (composer == null || composer.listener == null) {
                r = null;
            } else {
                r = composer.listener.getApp().getDataProvider().getFileCacheLocalItemBitmap(uri, sender);
            }
            if (r == null) {
                return new LoadResult(null, null);
            }
            return r;
        }

        protected final LoadResult fetchItemWithFlag(String uri, boolean flag, Sender sender) {
            LoadResult r;
            ViewSceneComposer composer = getComposer();
            if (composer == null || composer.listener == null) {
                r = null;
            } else {
                r = composer.listener.getApp().getDataProvider().getLinkOpenGraphInfo(uri, flag, sender);
            }
            if (r == null) {
                return new LoadResult(null, null);
            }
            return r;
        }

        protected final LoadResult fetchAlternate(String imageUrl, Sender sender) {
            LoadResult r;
            ViewSceneComposer composer = getComposer();
            if (composer == null || composer.listener == null) {
                r = null;
            } else {
                r = composer.listener.getApp().getDataProvider().getSuggestItemYouTube(imageUrl, sender);
            }
            if (r == null) {
                return new LoadResult(null, null);
            }
            return r;
        }

        protected final LoadResult fetchBrief(TLObjectBrief brief, Sender sender) {
            LoadResult r;
            ViewSceneComposer composer = getComposer();
            if (composer == null || composer.listener == null) {
                r = null;
            } else {
                r = composer.listener.getApp().getDataProvider().getVideo(brief, sender);
            }
            if (r == null) {
                return new LoadResult(null, null);
            }
            return r;
        }

        protected final boolean isBubbleAllowed() {
            ViewSceneComposer composer = getComposer();
            if (composer == null || composer.listener == null) {
                return false;
            }
            return composer.listener.isBubbleAllowed();
        }

        /**
         * Tells the host the scene changed, without changing anything here.
         */
        protected final void refreshComposer() {
            ViewSceneComposer composer = getComposer();
            if (composer != null) {
                composer.notifySceneChanged();
            }
        }

        /**
         * Fullscreen is a boolean argument in the content Bundle; setFullscreen ignores a null
         * Bundle.
         */
        protected static boolean isFullscreen(Bundle args) {
            return args != null && args.getBoolean(KEY_FULLSCREEN);
        }

        protected static void setFullscreen(Bundle args, boolean fullscreen) {
            if (args != null) {
                args.putBoolean(KEY_FULLSCREEN, fullscreen);
            }
        }

        /**
         * Limits the length by the app preference when it is positive, sets the text with the
         * cursor at its end, and returns whether the field is non-empty. Returns false for a null
         * field.
         */
        protected final boolean setEditText(EditText edit, String initialValue) {
            if (edit != null) {
                ViewSceneComposer composer = getComposer();
                if (composer != null && composer.listener != null) {
                    int maxLength = composer.listener.getApp().getPrefs().getTagTextLengthMax();
                    if (maxLength > 0) {
                        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }
                }
                edit.setText(initialValue);
                edit.setSelection(edit.length());
                if (edit instanceof ViewEditText) {
                    ((ViewEditText) edit).resetPreserveText();
                }
                return edit.length() > 0;
            }
            return false;
        }
    }

    /**
     * Per-touch state between begin and end: the pressed nubbin, where inside it the finger
     * grabbed, the current finger position, the action recognised so far, and a saved bubble state
     * to reopen after a drag. Also provides the view/content coordinate conversions used across
     * the composer.
     */
    class TouchData {
        /**
         * Finger offset from the nubbin's top-left corner in content pixels. Subtracting it keeps
         * the nubbin from jumping under the finger.
         */
        public final PointF grabOffset;
        public final PointF touchPoint;
        public boolean inProgress;
        public TouchAction action;
        public Nubbin nubbin;
        /**
         * Bubble state saved at begin when the pressed nubbin owned the open bubble; end reopens
         * it after a drop.
         */
        public Parcelable state;

        private TouchData() {
            this.grabOffset = new PointF();
            this.touchPoint = new PointF();
        }

        @Override
        public String toString() {
            return "{a:" + this.inProgress + ", act:" + this.action + "}";
        }

        public void reset() {
            this.inProgress = false;
            this.action = null;
            this.nubbin = null;
            this.state = null;
        }

        /**
         * Settles a gesture. A nubbin drag drops the nubbin onto a free spot within the visible
         * picture, records the new place in its tag, and reopens its bubble or scrolls it into
         * view. A plain tap requests a nubbin chooser, reports the tap, closes the bubble, or
         * opens a bubble for the tapped or a newly created nubbin. Afterwards the touch is reset
         * and, when no bubble is open, zoom and position spring back. A null event means no drop
         * and no tap.
         */
        public void end(MotionEvent event) {
            TLALogger.debug("ViewSceneComposer::TouchData::end: ");
            if (this.action == TouchAction.DRAGGING_NUBBIN) {
                ViewSceneComposer.this.stopScrolling();
                if (this.nubbin != null) {
                    // A new nubbin with no bubble is removed when the gesture was cancelled or no
                    // bubble state is waiting.
                    if ((event == null || this.state == null) && ViewSceneComposer.this.bubble == null && this.nubbin.isNew) {
                        ViewSceneComposer.this.removeNubbin(this.nubbin, false);
                    }
                    if (event != null) {
                        RectF rect = new RectF();
                        rect.left = toContentX(this.touchPoint.x) - this.grabOffset.x;
                        rect.top = toContentY(this.touchPoint.y) - this.grabOffset.y;
                        // The drop target is clamped to the visible part of the picture, as in
                        // drawNubbins.
                        float maxX = ViewSceneComposer.this.viewport.posX + Math.min(ViewSceneComposer.this.viewport.width, ViewSceneComposer.this.viewport.scaledWidth - ViewSceneComposer.this.viewport.posX);
                        float maxY = ViewSceneComposer.this.viewport.posY + Math.min(ViewSceneComposer.this.viewport.height, ViewSceneComposer.this.viewport.scaledHeight - ViewSceneComposer.this.viewport.posY);
                        if (rect.left + this.nubbin.width > maxX) {
                            rect.left = maxX - this.nubbin.width;
                        }
                        if (rect.left < 0.0f) {
                            rect.left = 0.0f;
                        }
                        if (rect.top + this.nubbin.height > maxY) {
                            rect.top = maxY - this.nubbin.height;
                        }
                        if (rect.top < 0.0f) {
                            rect.top = 0.0f;
                        }
                        rect.right = rect.left + this.nubbin.width;
                        rect.bottom = rect.top + this.nubbin.height;
                        RectF fitted = ViewSceneComposer.this.findFreePlace(rect, this.nubbin, true);
                        if (fitted != null) {
                            this.nubbin.left = fitted.left;
                            this.nubbin.top = fitted.top;
                            // The stored point is the fitted centre in source pixels, so later
                            // zoom changes keep the nubbin in place.
                            this.nubbin.point.x = ViewSceneComposer.roundScaledNearest(fitted.centerX(), ViewSceneComposer.this.viewport.zoom, 10000);
                            this.nubbin.point.y = ViewSceneComposer.roundScaledNearest(fitted.centerY(), ViewSceneComposer.this.viewport.zoom, 10000);
                            ViewSceneComposer.this.applyTagRect(this.nubbin);
                            ViewSceneComposer.this.notifySceneChanged();
                            // The nubbin is animated from where the finger released it to the
                            // fitted spot.
                            if (rect != fitted) {
                                this.nubbin.dropTo(rect.left - fitted.left, rect.top - fitted.top, true);
                            }
                            // With a saved state the bubble reopens with it; otherwise the view
                            // scrolls just enough to show the nubbin.
                            if (this.state != null) {
                                if (!ViewSceneComposer.this.openBubbleForNubbin(this.nubbin, null, null, this.state)) {
                                    TLALogger.debug("ViewSceneComposer::TouchData::end: failed to restore nubbin");
                                }
                            } else {
                                ViewSceneComposer.this.scrollToNubbin(this.nubbin);
                            }
                        }
                    }
                }
            } else if (this.action == null && ViewSceneComposer.this.viewport.isValid() && ViewSceneComposer.this.zoomScroller.isFinished() && ViewSceneComposer.this.scroller.isFinished() && event != null) {
                // A tap counts only when no action was recognised, both scrollers are idle, and
                // the gesture was not cancelled.
                ViewSceneComposer.this.playSoundEffect(0);
                Nubbin focus = ViewSceneComposer.this.bubble != null ? ViewSceneComposer.this.bubble.nubbin : null;
                boolean choose;
                // Tapping the nubbin whose open bubble holds an editor asks the host for a nubbin
                // chooser instead.
                if (this.nubbin == null) {
                    choose = false;
                } else if (focus != this.nubbin) {
                    choose = false;
                } else if (ViewSceneComposer.this.bubble.getChildListenerActiveViewType() != ViewNubbinBubble.ViewType.EDITOR) {
                    choose = false;
                } else if (ViewSceneComposer.this.listener == null) {
                    choose = false;
                } else {
                    TLALogger.debug("ViewSceneComposer::TouchData::end: to choose nubbin");
                    ViewSceneComposer.this.listener.onChooseNubbinRequested();
                    choose = true;
                }
                if (!choose) {
                    // Background tap in read-only mode: the nubbins fade in and the host is told.
                    if (ViewSceneComposer.this.isReadOnly() && this.nubbin == null) {
                        ViewSceneComposer.this.openBubbleForTouch();
                        if (ViewSceneComposer.this.listener != null) {
                            ViewSceneComposer.this.listener.onBackgroundTapped();
                        }
                    } else {
                        // Otherwise the bubble closes, removing a still-new nubbin, and then a
                        // bubble opens for the tapped nubbin unless it was the one already
                        // focused. In edit mode, a background tap with no bubble open creates a
                        // new nubbin at the tap; with a bubble open, it only closes that bubble.
                        if (ViewSceneComposer.this.isReadOnly() && ViewSceneComposer.this.listener != null) {
                            ViewSceneComposer.this.listener.onNubbinTapped(this.nubbin != focus);
                        }
                        ViewSceneComposer.this.clearBubbleState();
                        ViewSceneComposer.this.closeBubble(true, true);
                        if (focus == null || (this.nubbin != null && this.nubbin != focus)) {
                            Nubbin target = this.nubbin;
                            if (target == null) {
                                if (!ViewSceneComposer.this.isReadOnly()) {
                                    RectF rectToFit = ViewSceneComposer.this.rectAround(event.getX(), event.getY(), true);
                                    RectF fitted2 = ViewSceneComposer.this.findFreePlace(rectToFit, null, true);
                                    if (fitted2 == null) {
                                        TLALogger.debug("ViewSceneComposer::TouchData::end: no place for new nubbin");
                                    } else {
                                        target = ViewSceneComposer.this.createAnimNubbin(null, fitted2);
                                        ViewSceneComposer.this.openBubbleForNubbin(target, null, null, null);
                                    }
                                }
                            } else {
                                ViewSceneComposer.this.openBubbleForNubbin(target, null, null, null);
                            }
                        }
                    }
                }
            }
            // The touch is reset first, so canOpenBubble, reached through maybeRestartBubble, no
            // longer sees a touch in progress.
            reset();
            if (ViewSceneComposer.this.bubble == null) {
                ViewSceneComposer.this.scrollToNormal();
                ViewSceneComposer.this.zoomToRangeNormal();
            }
            ViewSceneComposer.this.invalidateViews();
            ViewSceneComposer.this.maybeRestartBubble();
        }

        /**
         * Starts a touch: stops all motion, drops a bubble waiting on a pan, and finds the nubbin
         * under the finger. In edit mode with a bubble open, pressing the bubble's own nubbin
         * saves the bubble state for reopening after a drag. Pressing any other nubbin closes the
         * bubble, as does pressing its own when nothing could be saved. A pressed nubbin makes the
         * nubbins fade in.
         */
        public void begin(MotionEvent event) {
            if (this.inProgress) {
                TLALogger.debug("ViewSceneComposer::TouchData::begin: already in progress");
            } else {
                TLALogger.debug("ViewSceneComposer::TouchData::begin: ");
            }
            this.inProgress = true;
            ViewSceneComposer.this.stopScrolling();
            ViewSceneComposer.this.stopZoom();
            ViewSceneComposer.this.closeScrollingBubble();
            float touchX = event.getX();
            float touchY = event.getY();
            float contentX = toContentX(touchX);
            float contentY = toContentY(touchY);
            this.nubbin = nubbinAt(contentX, contentY);
            if (this.nubbin != null) {
                this.grabOffset.set(contentX - this.nubbin.left, contentY - this.nubbin.top);
                if (!ViewSceneComposer.this.isReadOnly() && ViewSceneComposer.this.bubble != null) {
                    if (ViewSceneComposer.this.bubble.nubbin == this.nubbin) {
                        this.state = ViewSceneComposer.this.bubble.getState();
                    }
                    if (this.state == null) {
                        ViewSceneComposer.this.clearBubbleState();
                        ViewSceneComposer.this.closeBubble(true, true);
                    }
                }
            }
            if (this.nubbin != null) {
                TLALogger.debug("ViewSceneComposer::TouchData::begin: nubbin pressed: " + this.nubbin + " delta: " + this.grabOffset + " will reopen bubble=" + (this.state != null));
                ViewSceneComposer.this.showBubbleFlag();
            }
            ViewSceneComposer.this.invalidateViews();
        }

        /**
         * Returns the first nubbin whose box contains the point. Failing that, it returns the
         * first nubbin whose centre lies within touchRadius on each axis where the nubbin is
         * narrower than twice that radius. Removing nubbins are ignored. Example: with radius 24,
         * a nubbin 30 wide at left 100 (centre 115) is hit at x 138.
         */
        public Nubbin nubbinAt(float contentX, float contentY) {
            if (ViewSceneComposer.this.viewport.isValid()) {
                Iterator it = ViewSceneComposer.this.nubbins.iterator();
                while (it.hasNext()) {
                    Nubbin nubbin = (Nubbin) it.next();
                    if (!nubbin.removing && contentX >= nubbin.left && contentX - nubbin.left < nubbin.width && contentY >= nubbin.top && contentY - nubbin.top < nubbin.height) {
                        return nubbin;
                    }
                }
                // Small nubbins also react to touches within the minimal touch radius around their center.
                float touchSize = ViewSceneComposer.this.nubbinDimensions.touchRadius;
                float touchDiameter = touchSize * 2.0f;
                Iterator it2 = ViewSceneComposer.this.nubbins.iterator();
                while (it2.hasNext()) {
                    Nubbin nubbin2 = (Nubbin) it2.next();
                    if (!nubbin2.removing) {
                        boolean isSmallWidth = nubbin2.width < touchDiameter;
                        boolean nearX = !isSmallWidth && contentX >= nubbin2.left && contentX - nubbin2.left < nubbin2.width;
                        if (isSmallWidth) {
                            nearX = Math.abs((nubbin2.left + (nubbin2.width / 2.0f)) - contentX) <= touchSize;
                        }
                        boolean isSmallHeight = nubbin2.height < touchDiameter;
                        boolean nearY = !isSmallHeight && contentY >= nubbin2.top && contentY - nubbin2.top < nubbin2.height;
                        if (isSmallHeight) {
                            nearY = Math.abs(((nubbin2.height / 2.0f) + nubbin2.top) - contentY) <= touchSize;
                        }
                        if (nearX && nearY) {
                            return nubbin2;
                        }
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * View to content: subtract the view box origin and add the scroll position, so view x 50
         * with left 0 and posX 300 is content x 350. The two-argument forms use a given scroll
         * position in place of the current one, as openBubbleForNubbin does for a target position.
         */
        public float toContentX(float viewX) {
            return (viewX - ViewSceneComposer.this.viewRect.left) + ViewSceneComposer.this.viewport.posX;
        }

        public float toViewX(float contentX, float contentXBase) {
            return (ViewSceneComposer.this.viewRect.left + contentX) - contentXBase;
        }

        public float toViewX(float contentX) {
            return toViewX(contentX, ViewSceneComposer.this.viewport.posX);
        }

        public float toContentY(float viewY, float viewYBase) {
            return (viewY - ViewSceneComposer.this.viewRect.top) + viewYBase;
        }

        public float toContentY(float viewY) {
            return toContentY(viewY, ViewSceneComposer.this.viewport.posY);
        }

        public float toViewY(float contentY, float contentYBase) {
            return (ViewSceneComposer.this.viewRect.top + contentY) - contentYBase;
        }

        public float toViewY(float contentY) {
            return toViewY(contentY, ViewSceneComposer.this.viewport.posY);
        }
    }

    /**
     * Kind of gesture recognised so far. end treats a null action as a tap, and drawing and end
     * single out DRAGGING_NUBBIN.
     */
    enum TouchAction {
        SCROLLING,
        ZOOMING,
        DRAGGING_NUBBIN
    }

    /**
     * A marker drawn over the picture. point holds its centre in source pixels, the inherited
     * left, top, width and height hold its box in content pixels, and translation holds a
     * temporary offset that is animated to zero after a drop. isNew marks a nubbin not yet backed
     * by a saved tag; removing marks one on its way out.
     */
    static class Nubbin extends NubbinElement {
        public boolean isNew;
        public boolean removing;
        public final Point point = new Point();
        public final PointF translation = new PointF();
        public LocalTag tag;
        public DrawLayer layer = DrawLayer.MAIN;
        public Animator animator;
        private final Drawable frame;
        private final boolean editable;
        private boolean frameVisible;

        public Nubbin(ViewSceneComposer composer) {
            super(composer.nubbinCallbacks);
            this.frame = composer.nubbinFrame;
            // Editability is fixed when the nubbin is built, from the composer's read-only mode at
            // that moment.
            this.editable = !composer.isReadOnly();
        }

        /**
         * Calling notifyChanged before and after the change invalidates both the old and the new
         * drawn area, since dispatchChange includes the translation.
         */
        @AnimatorMethod
        public void setTranslateX(float newTranslateX) {
            if (this.translation.x != newTranslateX) {
                notifyChanged();
                this.translation.x = newTranslateX;
                notifyChanged();
            }
        }

        @AnimatorMethod
        public void setTranslateY(float newTranslateY) {
            if (this.translation.y != newTranslateY) {
                notifyChanged();
                this.translation.y = newTranslateY;
                notifyChanged();
            }
        }

        /**
         * Shows the nubbin at offset (x, y) from its box and animates that offset back to zero.
         * Without animation it snaps to its box. Returns whether an animation started.
         */
        @TargetApi(11)
        public boolean dropTo(float x, float y, boolean animate) {
            boolean on = false;
            cancelPendingAnimation();
            if (!animationsSupported || !animate) {
                setTranslateX(0.0f);
                setTranslateY(0.0f);
            } else {
                setTranslateX(x);
                setTranslateY(y);
                Animator anim = ObjectAnimator.ofPropertyValuesHolder(this,
                        PropertyValuesHolder.ofFloat("TranslateX", this.translation.x, 0.0f),
                        PropertyValuesHolder.ofFloat("TranslateY", this.translation.y, 0.0f));
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(getHostResources().getInteger(R.integer.animation_nubbin_to_drop));
                anim.addListener(new ViewSceneComposerAnimEndListener(this, anim));
                anim.start();
                this.animator = anim;
                on = true;
            }
            notifyChanged();
            return on;
        }

        /**
         * Ending the animator applies its final values; the offset is then cleared explicitly.
         */
        @TargetApi(11)
        public void cancelPendingAnimation() {
            if (animationsSupported && this.animator != null) {
                this.animator.end();
                this.animator = null;
                this.translation.set(0.0f, 0.0f);
                notifyChanged();
            }
        }

        @Override
        protected void dispatchChange() {
            ViewElement.ViewElementHost host = this.host;
            host.invalidateElement(this, this.left + this.translation.x, this.top + this.translation.y, this.width, this.height);
        }

        /**
         * Draws the edit frame when the nubbin is visible and the frame is enabled, then draws the
         * image. Non-editable nubbins with a transparent image draw no image.
         */
        @Override
        protected void drawElement(Canvas canvas, float x, float y, float visibility) {
            if (this.visible && this.frameVisible) {
                this.frame.setBounds(Math.round(x), Math.round(y), Math.round(this.width + x), Math.round(this.height + y));
                this.frame.draw(canvas);
            }
            if (this.editable || !isTransparent()) {
                super.drawElement(canvas, x, y, visibility);
            }
        }

        /**
         * Invalidates before and after the switch, so both layers redraw.
         */
        public void setLayer(DrawLayer newLayer) {
            if (this.layer != newLayer) {
                notifyChanged();
                this.layer = newLayer;
                notifyChanged();
            }
        }

        public void setFrameVisible(boolean frameVisible) {
            if (this.frameVisible != frameVisible) {
                this.frameVisible = frameVisible;
                notifyChanged();
            }
        }
    }

    /**
     * touchRadius is the minimum hit radius, frameWidth the base size at fit zoom, pivot the frame
     * width scaled to the top zoom, and size the current base size.
     */
    static class NubbinDimensions {
        public float touchRadius;
        public float frameWidth;
        public float pivot;
        public float size;

        private NubbinDimensions() {
        }
    }

    /**
     * Transparent child covering the composer that draws only ANIM-layer nubbins, by calling back
     * into its parent's drawNubbins.
     */
    static class AnimLayerView extends View {
        public AnimLayerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (changed) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            ViewParent parent = getParent();
            if (parent instanceof ViewSceneComposer) {
                ((ViewSceneComposer) parent).drawNubbins(canvas, DrawLayer.ANIM);
            }
        }
    }

    /**
     * Scroller reused for zoom: x is the zoom on the 50-per-10000 scale, and focus is the
     * view-relative point to keep still.
     */
    class ZoomScroller extends RetargetableOverScroller {
        public final PointF focus = new PointF();

        public ZoomScroller(Context context) {
            super(context);
        }
    }

    /**
     * Geometry of the zoomed picture inside the view. width and height are the view box, source*
     * the main image size, scaled* the image size at the current zoom, and posX/posY the content
     * position of the view's top-left corner. zoomNormal is the range that zoom springs back into
     * (x is the fit zoom); zoomRange holds the hard limits. clampRect bounds the resting position,
     * edgeRect adds overscroll margins for flings, and scrollRect, one view size wider, bounds any
     * position.
     */
    static class Viewport {
        public int width;
        public int height;
        public int sourceWidth;
        public int sourceHeight;
        public int scaledWidth;
        public int scaledHeight;
        public float posX;
        public float posY;
        public final Point zoomNormal;
        public final Point zoomRange;
        public int zoom;
        public final Rect clampRect;
        public final Rect edgeRect;
        public final Rect scrollRect;

        private Viewport() {
            this.zoomNormal = new Point();
            this.zoomRange = new Point();
            this.zoom = 10000;
            this.clampRect = new Rect();
            this.edgeRect = new Rect();
            this.scrollRect = new Rect();
        }

        @Override
        public String toString() {
            return "{w:" + this.width + ", h:" + this.height + ", src.w:" + this.sourceWidth + ", src.h:" + this.sourceHeight + ", rzn:{" + this.zoomNormal.x + ", " + this.zoomNormal.y + "}, rzs:{" + this.zoomRange.x + ", " + this.zoomRange.y + "}, z:" + this.zoom + ", src.w.z:" + this.scaledWidth + ", src.h.z:" + this.scaledHeight + ", rn:{" + this.clampRect + "}, rs:{" + this.scrollRect + "}, l:" + LogFormat.formatFloat(this.posX) + ", t:" + LogFormat.formatFloat(this.posY) + "}";
        }

        /**
         * Valid only with both a sized view and a main image; the source sizes stay zero until the
         * view has a size.
         */
        public boolean isValid() {
            return this.width > 0 && this.height > 0 && this.sourceWidth > 0 && this.sourceHeight > 0;
        }

        public boolean hasHorizontalOverflow() {
            return this.scrollRect.width() > 0;
        }

        public boolean hasVerticalOverflow() {
            return this.scrollRect.height() > 0;
        }

        public boolean isZoomable() {
            return this.zoomRange.x < this.zoomRange.y;
        }

        /**
         * Refreshes everything from a new view box and main level and returns bit flags: 1 view
         * size, 2 source size, 4 zoom range, 8 zoom, 0x10 bounds, 0x20 position. Zoom keeps its
         * ratio to the fit zoom and the view keeps its centre point. A viewport that has just
         * become valid is centred instead.
         */
        public int recalc(Rect viewRect, ImageLevel imageLevel) {
            int dirty = 0;
            boolean validBefore = isValid();
            int oldZoom = this.zoom;
            int oldZoomNormal = this.zoomNormal.x;
            float cx = this.posX + (this.width / 2.0f);
            float cy = this.posY + (this.height / 2.0f);
            int newWidth = 0;
            int newHeight = 0;
            int newSourceWidth = 0;
            int newSourceHeight = 0;
            if (viewRect != null) {
                newWidth = Math.max(0, viewRect.width());
                newHeight = Math.max(0, viewRect.height());
                if (newWidth > 0 && newHeight > 0 && imageLevel != null) {
                    newSourceWidth = Math.max(0, imageLevel.width);
                    newSourceHeight = Math.max(0, imageLevel.height);
                }
            }
            if (this.width != newWidth || this.height != newHeight) {
                dirty = 1;
                this.width = newWidth;
                this.height = newHeight;
            }
            if (this.sourceWidth != newSourceWidth || this.sourceHeight != newSourceHeight) {
                dirty |= 2;
                this.sourceWidth = newSourceWidth;
                this.sourceHeight = newSourceHeight;
            }
            if (updateRange()) {
                dirty |= 4;
            }
            // Example: zoom 10000 with an old fit of 5000 and a new fit of 8000 becomes 16000.
            // With no earlier zoom, the current zoom is only clamped.
            if (setZoom(oldZoom > 0 && oldZoomNormal > 0 ? ViewSceneComposer.roundScaledNearest(oldZoom, oldZoomNormal, this.zoomNormal.x) : this.zoom)) {
                dirty |= 8;
            }
            if (updateBounds()) {
                dirty |= 0x10;
            }
            float newX = this.posX;
            float newY = this.posY;
            if (isValid()) {
                if (!validBefore) {
                    newX = (this.clampRect.left + this.clampRect.right) / 2.0f;
                    newY = (this.clampRect.top + this.clampRect.bottom) / 2.0f;
                } else {
                    // The same centre point, rescaled to the new zoom.
                    newX = ViewSceneComposer.scaleValue(cx, oldZoom, this.zoom) - (this.width / 2.0f);
                    newY = ViewSceneComposer.scaleValue(cy, oldZoom, this.zoom) - (this.height / 2.0f);
                }
            }
            if (setPosition(newX, newY, "calc")) {
                dirty |= 0x20;
            }
            TLALogger.debug("ViewSceneComposer::Viewport::calc: vp: " + this);
            return dirty;
        }

        /**
         * Computes the fit zoom and the limits. A picture smaller than the view on both axes is
         * enlarged until one axis fills the view. Otherwise the fit zoom shrinks it to fit, never
         * above 10000 and never so far that the other side falls below one pixel. Below 10000 the
         * normal range ends at 40000; otherwise it ends at three times the fit zoom. The hard
         * range runs from fit zoom to twice the normal top. Example: 2000x1000 in 1000x800 gives
         * fit 5000 and limits 5000..80000; 500x400 in 1000x800 gives fit 20000.
         */
        public boolean updateRange() {
            int newNormal;
            int newNormalMax;
            int newRangeMin;
            int newRangeMax = 10000;
            if (!isValid()) {
                newRangeMin = 10000;
                newNormalMax = 10000;
                newNormal = 10000;
            } else {
                if (this.sourceWidth < this.width && this.sourceHeight < this.height) {
                    newNormal = Math.min(ViewSceneComposer.scaleRatio(this.sourceWidth, this.width), ViewSceneComposer.scaleRatio(this.sourceHeight, this.height));
                } else {
                    int fitZoom;
                    if (this.sourceWidth > this.width) {
                        fitZoom = Math.max(1, ViewSceneComposer.scaleRatio(this.sourceWidth, this.width));
                        if (ViewSceneComposer.roundScaledNearest(this.sourceHeight, 10000, fitZoom) < 1) {
                            fitZoom = ViewSceneComposer.scaleRatio(this.sourceHeight, 1.0f);
                        }
                        if (fitZoom >= 10000) {
                            fitZoom = 10000;
                        }
                    } else {
                        fitZoom = 10000;
                    }
                    if (this.sourceHeight > this.height) {
                        newNormal = Math.max(1, ViewSceneComposer.scaleRatio(this.sourceHeight, this.height));
                        if (ViewSceneComposer.roundScaledNearest(this.sourceWidth, 10000, newNormal) < 1) {
                            newNormal = ViewSceneComposer.scaleRatio(this.sourceWidth, 1.0f);
                        }
                        if (newNormal >= fitZoom) {
                            newNormal = fitZoom;
                        }
                    } else {
                        newNormal = fitZoom;
                    }
                }
                if (newNormal < 10000) {
                    newNormalMax = 40000;
                } else {
                    newNormalMax = newNormal * 3;
                }
                newRangeMax = newNormalMax * 2;
                newRangeMin = newNormal;
            }
            boolean changed = !(this.zoomNormal.x == newNormal && this.zoomNormal.y == newNormalMax && this.zoomRange.x == newRangeMin && this.zoomRange.y == newRangeMax);
            if (changed) {
                this.zoomNormal.x = newNormal;
                this.zoomNormal.y = newNormalMax;
                this.zoomRange.x = newRangeMin;
                this.zoomRange.y = newRangeMax;
            }
            return changed;
        }

        /**
         * Clamps to the hard range; an invalid viewport forces 10000.
         */
        public boolean setZoom(int newZoom) {
            if (!isValid()) {
                newZoom = 10000;
            } else {
                if (newZoom < this.zoomRange.x) {
                    newZoom = this.zoomRange.x;
                }
                if (newZoom > this.zoomRange.y) {
                    newZoom = this.zoomRange.y;
                }
            }
            boolean changed = this.zoom != newZoom;
            if (changed) {
                this.zoom = newZoom;
            }
            return changed;
        }

        /**
         * In range means within the normal range; true while the viewport is invalid.
         */
        public boolean isInRange() {
            return !isValid() || (this.zoom >= this.zoomNormal.x && this.zoom <= this.zoomNormal.y);
        }

        /**
         * Works from the zoomed size. On an axis where the picture is at least as large as the
         * view, the clamp runs from 0 to the excess; where it is smaller, both ends equal minus
         * half the gap, so the picture sits centred. edgeRect widens the clamp by the margin, and
         * scrollRect by a full view size. Example: 1000x500 in a 1000x800 view gives clamp x 0..0
         * and y -150..-150, and edge x -200..200 and y -310..10.
         */
        public boolean updateBounds() {
            int newScaledWidth = 0;
            int newScaledHeight = 0;
            int newClampLeft = 0;
            int newClampTop = 0;
            int newClampRight = 0;
            int newClampBottom = 0;
            int newEdgeLeft = 0;
            int newEdgeTop = 0;
            int newEdgeRight = 0;
            int newEdgeBottom = 0;
            int newScrollLeft = 0;
            int newScrollTop = 0;
            int newScrollRight = 0;
            int newScrollBottom = 0;
            if (isValid()) {
                newScaledWidth = ViewSceneComposer.roundScaledType(this.sourceWidth, 10000, this.zoom, RoundType.FLOOR);
                newScaledHeight = ViewSceneComposer.roundScaledType(this.sourceHeight, 10000, this.zoom, RoundType.FLOOR);
                if (newScaledWidth >= this.width) {
                    newClampLeft = 0;
                    newClampRight = newScaledWidth - this.width;
                } else {
                    newClampRight = -(this.width - newScaledWidth) / 2;
                    newClampLeft = newClampRight;
                }
                if (newScaledHeight >= this.height) {
                    newClampTop = 0;
                    newClampBottom = newScaledHeight - this.height;
                } else {
                    newClampBottom = -(this.height - newScaledHeight) / 2;
                    newClampTop = newClampBottom;
                }
                // Overscroll margin of 20% of the view size, rounded up.
                int edgeX = (this.width * 20 + 100 - 1) / 100;
                int edgeY = (this.height * 20 + 100 - 1) / 100;
                newEdgeLeft = newClampLeft - edgeX;
                newEdgeTop = newClampTop - edgeY;
                newEdgeRight = newClampRight + edgeX;
                newEdgeBottom = newClampBottom + edgeY;
                newScrollLeft = newClampLeft - this.width;
                newScrollTop = newClampTop - this.height;
                newScrollRight = newClampRight + this.width;
                newScrollBottom = this.height + newClampBottom;
            }
            boolean changed = !(this.scaledWidth == newScaledWidth && this.scaledHeight == newScaledHeight && this.clampRect.left == newClampLeft && this.clampRect.top == newClampTop && this.clampRect.right == newClampRight && this.clampRect.bottom == newClampBottom && this.edgeRect.left == newEdgeLeft && this.edgeRect.top == newEdgeTop && this.edgeRect.right == newEdgeRight && this.edgeRect.bottom == newEdgeBottom && this.scrollRect.left == newScrollLeft && this.scrollRect.top == newScrollTop && this.scrollRect.right == newScrollRight && this.scrollRect.bottom == newScrollBottom);
            if (changed) {
                this.scaledWidth = newScaledWidth;
                this.scaledHeight = newScaledHeight;
                this.clampRect.set(newClampLeft, newClampTop, newClampRight, newClampBottom);
                this.edgeRect.set(newEdgeLeft, newEdgeTop, newEdgeRight, newEdgeBottom);
                this.scrollRect.set(newScrollLeft, newScrollTop, newScrollRight, newScrollBottom);
            }
            return changed;
        }

        /**
         * Clamps to scrollRect, which allows positions up to a full view size beyond the clamp
         * rectangle; spring-back brings them inside later. Returns whether the position changed.
         */
        public boolean setPosition(float newPosX, float newPosY, String from) {
            if (isValid()) {
                if (newPosX < this.scrollRect.left) {
                    newPosX = this.scrollRect.left;
                } else if (newPosX > this.scrollRect.right) {
                    newPosX = this.scrollRect.right;
                }
                if (newPosY < this.scrollRect.top) {
                    newPosY = this.scrollRect.top;
                } else if (newPosY > this.scrollRect.bottom) {
                    newPosY = this.scrollRect.bottom;
                }
                boolean changed = newPosX != this.posX || newPosY != this.posY;
                if (changed) {
                    this.posX = newPosX;
                    this.posY = newPosY;
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * Centre of the clamp range; for example, clamp y -150..-150 gives -150.
         */
        public boolean centerPosition() {
            return isValid() && setPosition((this.clampRect.left + this.clampRect.right) / 2.0f, (this.clampRect.top + this.clampRect.bottom) / 2.0f, "setPosCenter");
        }

        /**
         * True while the viewport is invalid.
         */
        public boolean isPositionInside() {
            if (isValid()) {
                if (this.posX < this.clampRect.left || this.posX > this.clampRect.right || this.posY < this.clampRect.top || this.posY > this.clampRect.bottom) {
                    return false;
                }
                return true;
            }
            return true;
        }

        /**
         * Half-open test: the left and top edges are inside, the right and bottom edges outside.
         */
        public boolean contains(float contentX, float contentY) {
            return isValid() && contentX >= this.posX && contentX - this.posX < this.width && contentY >= this.posY && contentY - this.posY < this.height;
        }

        /**
         * Overlap test; touching edges do not count.
         */
        public boolean intersects(float contentX, float contentY, float contentWidth, float contentHeight) {
            if (!isValid()) {
                return false;
            }
            if (contentX >= this.posX + this.width || contentX + contentWidth <= this.posX) {
                return false;
            }
            return contentY < this.posY + this.height && contentY + contentHeight > this.posY;
        }
    }

    /**
     * Four overscroll effects. absorb starts an edge from fling velocity when the position passes
     * it, pull stretches one by a drag amount relative to the canvas size, and draw paints them
     * all and reports whether any is still running.
     */
    static class EdgeGlow {
        public final Edge left;
        public final Edge top;
        public final Edge right;
        public final Edge bottom;

        public EdgeGlow(Context context) {
            this.left = new Edge(context, Edge.Type.LEFT);
            this.top = new Edge(context, Edge.Type.TOP);
            this.right = new Edge(context, Edge.Type.RIGHT);
            this.bottom = new Edge(context, Edge.Type.BOTTOM);
        }

        public void reset() {
            this.left.reset();
            this.top.reset();
            this.right.reset();
            this.bottom.reset();
        }

        /**
         * The horizontal axis is checked first; a vertical pull returns straight away. Left and
         * top amounts come out negative.
         */
        public boolean pull(boolean canX, boolean canY, float x, float y, Rect rect, int canvasWidth, int canvasHeight) {
            boolean result = false;
            if (canX) {
                if (x < rect.left) {
                    this.left.pull((x - rect.left) / canvasWidth);
                    result = true;
                } else if (x > rect.right) {
                    this.right.pull((x - rect.right) / canvasWidth);
                    result = true;
                }
            }
            if (canY && y < rect.top) {
                this.top.pull((y - rect.top) / canvasHeight);
                return true;
            } else if (canY && y > rect.bottom) {
                this.bottom.pull((y - rect.bottom) / canvasHeight);
                return true;
            }
            return result;
        }

        /**
         * The right and bottom edges fire at or past the edge; the left and top edges fire only
         * strictly before it.
         */
        public boolean absorb(boolean canX, boolean canY, int x, int y, Rect rect, int velocity) {
            boolean result = false;
            if (canX) {
                if (x < rect.left) {
                    if (this.left.absorb(velocity)) {
                        result = true;
                    }
                } else if (x >= rect.right && this.right.absorb(velocity)) {
                    result = true;
                }
            }
            if (canY && y < rect.top) {
                if (this.top.absorb(velocity)) {
                    return true;
                }
            } else if (canY && y >= rect.bottom && this.bottom.absorb(velocity)) {
                return true;
            }
            return result;
        }

        public boolean draw(Canvas canvas, Rect rect) {
            boolean result = this.top.draw(canvas, rect);
            boolean result2 = this.bottom.draw(canvas, rect) ? true : result;
            boolean result3 = this.left.draw(canvas, rect) ? true : result2;
            return this.right.draw(canvas, rect) ? true : result3;
        }
    }

    /**
     * Glow for one side. active blocks a second absorb until reset releases the effect.
     */
    static class Edge {
        public boolean active;
        public final Type type;
        public final android.support.v4.widget.EdgeEffectCompat effect;

        public enum Type {
            LEFT,
            TOP,
            RIGHT,
            BOTTOM
        }

        public Edge(Context context, Type type) {
            this.type = type;
            this.effect = new android.support.v4.widget.EdgeEffectCompat(context);
        }

        public void reset() {
            this.active = false;
            this.effect.onRelease();
        }

        public void pull(float amount) {
            this.effect.onPull(amount, 0.0f);
            this.active = true;
        }

        /**
         * Starts only when the effect is idle and has not been triggered since the last reset.
         */
        public boolean absorb(int velocity) {
            if (!this.effect.isFinished() || this.active) {
                return false;
            }
            this.effect.onAbsorb(velocity);
            this.active = true;
            return true;
        }

        /**
         * Rotates the canvas so the effect, which draws along its top, lies along this side. For
         * BOTTOM, the translation and the 180-degree turn about (width, 0) together put the origin
         * at the bottom-right corner, with y pointing up.
         */
        public boolean draw(Canvas canvas, Rect rect) {
            if (this.effect.isFinished()) {
                return false;
            }
            int sc = canvas.save();
            try {
                int width = rect.width();
                int height = rect.height();
                switch (this.type) {
                    case LEFT:
                        canvas.translate(rect.left, rect.bottom);
                        canvas.rotate(-90.0f, 0.0f, 0.0f);
                        this.effect.setSize(height, width);
                        break;
                    case TOP:
                        canvas.translate(rect.left, rect.top);
                        this.effect.setSize(width, height);
                        break;
                    case RIGHT:
                        canvas.translate(rect.right, rect.top);
                        canvas.rotate(90.0f, 0.0f, 0.0f);
                        this.effect.setSize(height, width);
                        break;
                    case BOTTOM:
                        canvas.translate((rect.left * 2) - rect.right, rect.bottom);
                        canvas.rotate(180.0f, width, 0.0f);
                        this.effect.setSize(width, height);
                        break;
                    default:
                        break;
                }
                return this.effect.draw(canvas);
            } finally {
                canvas.restoreToCount(sc);
            }
        }
    }

    /**
     * Fades all nubbins in and out through one alpha that drawNubbins applies. targetShown is
     * where the fade is heading, and shown is where the last instant change left it. A requested
     * auto-hide posts hideRunnable after a delay taken from a resource.
     */
    static class NubbinsFader {
        final ViewSceneComposer composer;
        Animator animator;
        boolean hidePending;
        boolean shown = true;
        boolean targetShown = true;
        private float alpha = 1.0f;
        private final Runnable hideRunnable = new ComposerDeferredTask(this);
        private final long showDuration;
        private final long hideDuration;
        private final long autoHideDelay;

        public NubbinsFader(ViewSceneComposer composer) {
            this.composer = composer;
            Resources res = this.composer.getResources();
            this.showDuration = res.getInteger(R.integer.scenecomposer_nubbins_show);
            this.hideDuration = res.getInteger(R.integer.scenecomposer_nubbins_hide);
            this.autoHideDelay = res.getInteger(R.integer.scenecomposer_nubbins_hide_auto);
        }

        /**
         * getAlpha and setAlpha are the property the animator drives; each change redraws both
         * layers.
         */
        @AnimatorMethod
        public float getAlpha() {
            return this.alpha;
        }

        @AnimatorMethod
        public void setAlpha(float newAlpha) {
            if (this.alpha != newAlpha) {
                this.alpha = newAlpha;
                this.composer.invalidateViews();
            }
        }

        public void reset() {
            cancelAnimator();
            cancelPendingHide();
        }

        public boolean isTargetShown() {
            return this.targetShown;
        }

        public void show(boolean animate, boolean autoHide) {
            fadeTo(true, animate, autoHide);
        }

        /**
         * Without animation, or below API 11, jumps straight to the target. With animation, starts
         * a fade unless one is already heading the same way. Any pending hide is cancelled, and a
         * new one is posted when showing with autoHide; hidePending records whether posting
         * succeeded.
         */
        @TargetApi(11)
        public void fadeTo(boolean show, boolean animate, boolean autoHide) {
            boolean useAnimators = Build.VERSION.SDK_INT >= 11 && animate;
            if (!useAnimators) {
                cancelAnimator();
                if (this.shown != show) {
                    this.targetShown = show;
                    this.shown = show;
                    setAlpha(!this.shown ? 0.0f : 1.0f);
                }
            } else if (this.animator == null || this.targetShown != show) {
                if (this.animator != null) {
                    cancelAnimator();
                }
                this.targetShown = show;
                float[] values = new float[1];
                values[0] = !this.targetShown ? 0.0f : 1.0f;
                Animator anim = ObjectAnimator.ofFloat(this, "Alpha", values);
                anim.setDuration(this.targetShown ? this.showDuration : this.hideDuration);
                anim.setInterpolator(new ComposerInterpolator(this));
                anim.addListener(new FadeEndListener(this, anim));
                anim.start();
                this.animator = anim;
            }
            cancelPendingHide();
            if (show && autoHide && this.composer.postDelayed(this.hideRunnable, this.autoHideDelay)) {
                this.hidePending = true;
            }
        }

        /**
         * Ending the animator jumps alpha to its final value.
         */
        @TargetApi(11)
        private boolean cancelAnimator() {
            if (Build.VERSION.SDK_INT < 11 || this.animator == null) {
                return false;
            }
            Animator old = this.animator;
            this.animator = null;
            old.end();
            return true;
        }

        public void cancelPendingHide() {
            this.composer.removeCallbacks(this.hideRunnable);
            this.hidePending = false;
        }
    }

    /**
     * Reused source and destination rectangles and paint for drawing one bitmap level.
     */
    private static class BitmapLayer {
        public final Rect src = new Rect();
        public final RectF dst = new RectF();
        public final Paint paint = new Paint(7);

        public void draw(Canvas canvas, Bitmap bitmap, Rect clipRect) {
            int sc = canvas.save();
            try {
                canvas.scale(1.00001f, 1.00001f);
                canvas.drawBitmap(bitmap, this.src, this.dst, this.paint);
            } finally {
                canvas.restoreToCount(sc);
            }
        }
    }

    /**
     * A bitmap together with the zoom it corresponds to; width and height are read once from the
     * bitmap.
     */
    private static class ImageLevel {
        public final int zoom;
        public final Bitmap bitmap;
        public final int width;
        public final int height;

        public ImageLevel(int zoom, Bitmap bitmap) {
            this.zoom = zoom;
            this.bitmap = bitmap;
            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
        }

        @Override
        public String toString() {
            return "{z:" + this.zoom + ", w:" + this.width + ", h:" + this.height + "}";
        }
    }
}
