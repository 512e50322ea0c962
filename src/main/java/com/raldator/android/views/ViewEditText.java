package com.raldator.android.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

/**
 * Edit text view.
 */
public class ViewEditText extends AppCompatEditText {
  private int             focusExtraPadBottom;
  boolean                 preserveText;
  private final TextWatcher textWatcher = new ViewEditTextWatcher(this);

  //~--- constructors -------------------------------------------------------

  /**
   * Creates a new instance of <code>ViewEditText</code>
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   */
  public ViewEditText(Context context) {
    super(context);
    this.init(context, null, 0);
  }

  /**
   * Creates a new instance of <code>ViewEditText</code>
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs   The attributes of the XML tag that is inflating the view.
   */
  public ViewEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.init(context, attrs, 0);
  }

  /**
   * Creates a new instance of <code>ViewEditText</code>
   *
   * @param context      The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs        The attributes of the XML tag that is inflating the view.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
   */
  public ViewEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.init(context, attrs, defStyleAttr);
  }

  //~--- methods ------------------------------------------------------------

  /**
   * Returns the whole view as focused area, extended by the extra bottom pad.
   *
   * @param rect a Rectangle object into which the focused bounds are to be placed.
   */
  @Override
  public void getFocusedRect(Rect rect) {
    // The focused area reaches below the view by the extra pad so scrolling to focus also reveals
    // that space.
    rect.set(0, 0, this.getWidth(), this.getHeight() + this.focusExtraPadBottom);
  }

  /**
   * Called when this view wants to give a portion of itself to a parent's Viewgroup to be made <i>totally</i> visible on the screen. A view implementation can call
   * <code>parent.requestChildRectangleOnScreen()</code> to have the ancestor views scroll accordingly. The requested rectangle spans the full height of the view
   * plus the extra bottom pad.
   *
   * @param rectangle the rectangle in this View's coordinate system.
   * @param immediate true for not animating the scroll, false for animating.
   * @return True if the request has been handled.
   */
  @Override
  public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
    // A null rectangle is treated as the full width; the height always covers the whole view plus
    // the pad, whatever the requested top and bottom.
    Rect pos = new Rect(
                  (rectangle != null)
                  ? rectangle.left
                  : 0, 0, (rectangle != null)

                          ? rectangle.right
                          : this.getWidth(), this.getHeight() + this.focusExtraPadBottom);

    return super.requestRectangleOnScreen(pos, immediate);
  }

  /**
   * Computes the visible rectangle of this view; while the window scrolls to the focused view, the rectangle
   * is extended by the extra bottom pad.
   * @param r rectangle that will be updated to reflect result.
   * @param offset offset of this view's position.
   * @return true if some part of the view is visible.
   */
  @Override public boolean getGlobalVisibleRect(Rect r, Point offset) {

    // for not calculated focus pad, just proceed with original logic
    if (this.focusExtraPadBottom <= 0) {
      return this.superGlobalVisibleRect(r, offset);
    }

    // check if we must lie
    if (!ViewEditText.isScrolledToFocus()) {
      return this.superGlobalVisibleRect(r, offset);
    }

    // zero or invisible size, skip
    int mw = this.getWidth();
    int mh = this.getHeight();
    if ((mw <= 0) || (mh <= 0)) {
      return false;
    }

    // completeley visible in content
    r.set(0, 0, mw, mh);

    // adjust position by offset
    if (offset != null) {
      offset.set(-this.getScrollX(), -this.getScrollY());
    }

    ViewParent parent = this.getParent();

    if (parent == null) {
      r.bottom += this.focusExtraPadBottom;
      // A detached view is reported as not visible, although the rectangle is still extended.
      return false;
    } else {
      boolean vis = parent.getChildVisibleRect(this, r, offset);

      if (vis) {
        r.bottom += this.focusExtraPadBottom;
      }

      return vis;
    }
  }

  /**
   * Calls the parent implementation.
   * @param r rect.
   * @param offset offset
   */
  public final boolean superGlobalVisibleRect(Rect r, Point offset) {
    return super.getGlobalVisibleRect(r, offset);
  }

  /**
   * Sets extra pad of focused view.
   *
   * @param pad pad
   */
  public void setFocusExtraPadBottom(int pad) {
    this.focusExtraPadBottom = pad;
  }

  /**
   * Initializes view components.
   *
   * @param context      The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs        The attributes of the XML tag that is inflating the view.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
   */
  private void init(Context context, AttributeSet attrs, int defStyleAttr) {
    // track text changes
    this.addTextChangedListener(this.textWatcher);
  }

  //~--- get methods --------------------------------------------------------

  private static boolean isScrolledToFocus() {
    // Returns true only while called from within ViewRootImpl.scrollToRectOrFocus, as found in the
    // current stack trace.
    for (StackTraceElement e : (new Throwable()).getStackTrace()) {
      if ("android.view.ViewRootImpl".equals(e.getClassName()) && "scrollToRectOrFocus".equals(
                                                                                  e.getMethodName())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Call indicates user wants to select one of the words in the TextView using a long press.
   *
   * @see android.view.View.OnLongClickListener
   */
  @Override
  public boolean performLongClick() {
    boolean change = this.preserveText;

    // set the text again before the selection starts
    this.setText(this.getText());

    // setting the text may change the flag, restore it
    this.preserveText = change
                        ? true
                        : false;

    return super.performLongClick();
  }

  /**
   * Restores the view state together with the flag.
   *
   * @param state The data is the object returned by onSaveInstanceState(). This is never null.
   * @see  #onSaveInstanceState()
   */
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // The state is assumed to be this class's SavedState, as written by onSaveInstanceState.
    SavedState ss = (SavedState) state;

    super.onRestoreInstanceState(ss.getSuperState());
    this.preserveText = ss.preserveText;
  }

  /**
   * Saves the view state together with the flag.
   *
   * @see #onRestoreInstanceState(Parcelable)
   */
  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState);

    ss.preserveText = this.preserveText;

    return ss;
  }

  public boolean isPreserveText() {
    return this.preserveText;
  }

  public void resetPreserveText() {
    this.preserveText = false;
  }

  //~--- classes ------------------------------------------------------------

  /**
   * URL listener.
   */
  public static interface OnUrlClickListener {
    void onUrlClick(View w, String url);
  }

  /**
   * URL span with listener.
   */
  public static class URLSpanExt extends URLSpan {
    /** Click listener. */
    private OnUrlClickListener listener;

    //~--- constructors -----------------------------------------------------

    public URLSpanExt(String s) {
      super(s);
    }

    //~--- methods ----------------------------------------------------------

    /**
     * Perform a click on this span.
     * @param widget the view that received the click.
     */
    @Override public void onClick(View widget) {
      if (this.listener != null) {
        this.listener.onUrlClick(widget, this.getURL());
      }
    }

    //~--- set methods ------------------------------------------------------

    /**
     * Updates listener.
     * @param listener new listener.
     */
    public void setListener(OnUrlClickListener listener) {
      this.listener = listener;
    }

    //~--- methods ----------------------------------------------------------

    /**
     * Replaces all URL spans in text with {@link com.raldator.android.views.ViewEditText.URLSpanExt}
     * @param text text to replace spans.
     * @param listener click listener
     * @return modified text
     */
    public static CharSequence replaceUrlSpans(CharSequence text, OnUrlClickListener listener) {
      // replace spans
      if (text instanceof Spannable) {
        Spannable spanText = (Spannable) text;

        URLSpan[] urls = spanText.getSpans(0, spanText.length(), URLSpan.class);

        if ((urls != null) && (urls.length > 0)) {
          // The text is copied before spans are changed, so the caller's Spannable keeps its
          // original spans.
          spanText = new SpannableStringBuilder(spanText);
          urls = spanText.getSpans(0, spanText.length(), URLSpan.class);

          if ((urls != null) && (urls.length > 0)) {
            for (URLSpan span : urls) {
              // replace url span with listenable span
              if (span instanceof URLSpanExt) {
                continue;
              }

              int      st     = spanText.getSpanStart(span);
              int      en     = spanText.getSpanEnd(span);
              int      flags  = spanText.getSpanFlags(span);
              URLSpanExt newSpan = new URLSpanExt(span.getURL());

              newSpan.setListener(listener);
              // The new span takes the old span's range and flags so the link behaves the same
              // except for the click.
              spanText.removeSpan(span);
              spanText.setSpan(newSpan, st, en, flags);
            }

            text = spanText;
          }
        }
      }

      return text;
    }
  }

  /**
   * Saved state.
   */
  public static class SavedState extends BaseSavedState {
    /**
     * <p> Used to make instances of <code>Creator</code> implementations.<p> See {@link android.os.Parcelable}
     */
    public static final Creator CREATOR = new ViewEditTextSavedStateCreator();

    /** Preserve changed flag. */
    public boolean preserveText;

    //~--- constructors -----------------------------------------------------

    SavedState(Parcelable superState) {
      super(superState);
    }

    /**
     * Creates a new instance of <code>SavedState</code>
     *
     * @param in Parse in parcel.
     */
    public SavedState(final Parcel in) {
      super(in);
      // Read in the same order writeToParcel writes it, after the parent's state; 0 is false and
      // any other value true.
      this.preserveText = in.readInt() != 0;
    }

    //~--- methods ----------------------------------------------------------

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or
     *              {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(this.preserveText
                    ? 1
                    : 0);
    }

    /**
     * @return A printable representation of this view.
     */
    @Override public String toString() {
      return "ViewEditText.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " text.ch=" +
        this.preserveText + "}";
    }
  }
}
