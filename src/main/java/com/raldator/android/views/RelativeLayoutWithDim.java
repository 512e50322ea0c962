/*
 * Makes a fullscreen variant of RelativeLayoutWithTinyProgress and passes each window visibility
 * change to a VisibilityTrackingMgrView built around this view. Each constructor runs the
 * superclass constructor, then this class's private initProgress, which sets the inherited
 * fullscreen flag and creates the dimmer.
 */
package com.raldator.android.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Fullscreen extension that tracks the system UI visibility
 * through a dimmer.
 */
public class RelativeLayoutWithDim extends RelativeLayoutWithTinyProgress
  {
  // System UI dimmer facility
  private HelperSystemUiDimmer.VisibilityTrackingMgrView dimmer;

  /**
   * @return the dimmer
   */
  public HelperSystemUiDimmer.VisibilityTrackingMgrView getDimmer()
    {
    return dimmer;
    }

  ////////////////////////////////////////////////////////////////////////

  public RelativeLayoutWithDim(Context context)
    {
    super(context);
    initProgress(context, null, 0);
    }


  public RelativeLayoutWithDim(Context context, AttributeSet attrs)
    {
    super(context, attrs);
    initProgress(context, attrs, 0);
    }


  public RelativeLayoutWithDim(Context context, AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);
    initProgress(context, attrs, defStyle);
    }

  /**
   * Fullscreen activity
   */
  private void initProgress(Context context, AttributeSet attrs, int defStyle)
    {
    // With the action bar visible, updateProgressBounds then places the progress bar below the top
    // system inset instead of the titlebar height.
    fullscreen = true;

    // Register dimmer for this screen
    dimmer = new HelperSystemUiDimmer.VisibilityTrackingMgrView(this);
    }

  ////////////////////////////////////////////////////////////////////////

  @Override
  protected void onWindowVisibilityChanged(int visibility)
    {
    // The dimmer is never null here, because every constructor creates it.
    super.onWindowVisibilityChanged(visibility);

    // Update dimmer
    dimmer.onSystemUiFlags(visibility);
    }
  }
