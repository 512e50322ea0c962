package com.raldator.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;

/**
 * Helper base class for layouts. Draws a tiny progress bar
 * that is located on the top of container.
 * <p/>
 * Tracks the system window insets, both through fitSystemWindows() and
 * through WindowInsets.
 * <p/>
 * The actionbar visibility is tracked so that the UI can pass extra
 * information in for how it positions stuff on the screen.
 */
@SuppressWarnings("deprecation")
public class RelativeLayoutWithTinyProgress extends RelativeLayout
  {
  // Tiny progress drawn over the content
  private android.support.v4.widget.SwipeProgressBar progress;

  // Whether the layout is fullscreen
  protected boolean fullscreen;

  // Determined thickness, set on init
  private int progressThickness;

  // Determined titlebar height, set on init
  private int titlebarHeight;

  // Current system insets, if available
  private Rect systemInsets = new Rect();

  // Current state of the visiblity of the actionbar
  private boolean actionBarVisible = true;

  /**
   * @return the progress
   */
  public android.support.v4.widget.SwipeProgressBar getProgress()
    {
    return progress;
    }

  ////////////////////////////////////////////////////////////////////////

  public RelativeLayoutWithTinyProgress(Context context)
    {
    super(context);
    initProgress(context, null, 0);
    }


  public RelativeLayoutWithTinyProgress(Context context, AttributeSet attrs)
    {
    super(context, attrs);
    initProgress(context, attrs, 0);
    }


  public RelativeLayoutWithTinyProgress(Context context, AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);
    initProgress(context, attrs, defStyle);
    }


  /**
   * Thickness is 4 dp in pixels, e.g. 8 px at density 2.0. setWillNotDraw(false) clears the flag a
   * layout has by default, without which the view's own drawing can be skipped.
   */
  private void initProgress(Context context, AttributeSet attrs, int defStyle)
    {
    // Create progress
    progress = new android.support.v4.widget.SwipeProgressBar(this);
    progress.setColorScheme(
      R.color.fragment_progress_thin_color1,
      R.color.fragment_progress_thin_color2,
      R.color.fragment_progress_thin_color3,
      R.color.fragment_progress_thin_color4);

    // Determined thickness, include DPI and put in pixels. We want it quite tiny
    progressThickness = Math.round(getResources().getDisplayMetrics().density * 4);

    // Determined titlebar height, set on init
    titlebarHeight = getResources().getDimensionPixelSize(R.dimen.titlebar_height);

    // We draw the progress ourselves
    setWillNotDraw(false);
    }

  ////////////////////////////////////////////////////////////////////////

  @Override
  protected void onWindowVisibilityChanged(int visibility)
    {
    super.onWindowVisibilityChanged(visibility);
    }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    // Runs on every layout so the bar follows the current width and insets; no invalidate is
    // needed since drawing follows layout.
    super.onLayout(changed, l, t, r, b);

    // Update progress
    updateProgressBounds(false);
    }

  /**
   * Draws the progress over the content.
   */
  @Override
  public void draw(Canvas canvas)
    {
    // Drawn after super.draw so the bar sits over the children.
    super.draw(canvas);

    // Render progress over
    progress.draw(canvas);
    }

  ////////////////////////////////////////////////////////////////////////

  /**
   * Hook onto window insets.
   */
  @Override
  protected boolean fitSystemWindows(Rect insets)
    {
    // Up to KitKat
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
      {
      // Update insets
      TLALogger.debug("RelativeLayoutWithTinyProgress::fitSystemWindows: insets: " + insets);
      // Up to KitKat insets arrive here; later versions use onApplyWindowInsets. Only below Jelly
      // Bean are bounds refreshed at once; otherwise stored insets take effect at the next layout.
      systemInsets.set(insets);

      // Update progress
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        updateProgressBounds(true);
      }

    // Delegate
    return super.fitSystemWindows(insets);
    }

  ////////////////////////////////////////////////////////////////////////

  /**
   * Hook onto window insets, Lollipop and later
   */
  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
    // Update insets
    systemInsets.set(
      insets.getSystemWindowInsetLeft(),
      insets.getSystemWindowInsetTop(),
      insets.getSystemWindowInsetRight(),
      insets.getSystemWindowInsetBottom());

    // Delegate
    return super.onApplyWindowInsets(insets);
    }


  /**
   * Called to alert the layout that the actionbar visibility state has changed.
   */
  public void setActionBarVisibility(boolean visible)
    {
    // State changed?
    if (actionBarVisible == visible)
      return;

    // Update
    TLALogger.debug("RelativeLayoutWithTinyProgress::setActionBarVisibility: vis=" + visible);
    // A visibility change alone may not cause a layout, so bounds are refreshed and a redraw
    // posted here.
    actionBarVisible = visible;

    // Update progress
    updateProgressBounds(true);
    }


  ////////////////////////////////////////////////////////////////////////

  /**
   * Update the progress bounds based on the state.
   */
  private void updateProgressBounds(boolean invalidate)
    {
    // Update progress
    TLALogger.debug("RelativeLayoutWithTinyProgress::updateProgressBounds: insets: " + systemInsets + " fs=" + fullscreen + " ab.vis=" + actionBarVisible + " toinv=" + invalidate);

    // Determine Y
    int adj = 0;
    // A top inset of 48 px and thickness 8 give a bar from y 48 to 56. With the action bar hidden
    // the bar sits at y 0.
    if (actionBarVisible)
      {
      // Calculate Y-location for the progress
      if (fullscreen)
        adj += systemInsets.top; // Fullscreen: below the top system inset
      else
        adj += titlebarHeight; // Standard case: titlebar
      }

    // Update the progress
    progress.setBounds(0, adj, getWidth(), adj + progressThickness);

    // Update?
    if (invalidate)
      postInvalidate();
    }
  }
