package com.raldator.android.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.raldator.android.AnimatorMethod;
import com.raldator.android.R;

/**
 * This class can be used for animating between {@link android.view.View} sizes and states.
 */
public class ViewAnimationHelper
{
  // indicator if running animations is supported or not (API version 11 or later)
  public static final boolean animationSupported = Build.VERSION.SDK_INT >= 11;

  // the view being animated
  private final View view;

  // a running animator object (if any)
  Animator runningAnimator;

  /**
   * For creating screen position helpers for certain views<br />
   * <em>
   * The helper is created once per view and stored as the view's tag {@code R.id.helper_view_position}.
   * </em>
   *
   * @param view the view to wrap (can be {@code null})
   *
   * @return a helper for the {@code view} or {@code null} if {@code null} was passed
   */
  public static ViewAnimationHelper forView(View view)
  {
    // Null stays the result when no view is passed.
    ViewAnimationHelper helper = null;

    if (view != null)
    {
      // Reusing the tagged helper keeps one runningAnimator per view, so a new animation can
      // cancel the previous one.
      helper = (ViewAnimationHelper) view.getTag(R.id.helper_view_position);

      if (helper == null)
      {
        helper = new ViewAnimationHelper(view);
        view.setTag(R.id.helper_view_position, helper);
      }
    }

    return helper;
  }

  /**
   * Hidden constructor for encapsulating an existing {@link View} for creating a help for animating various properties of the view
   * (position / size / ...).
   *
   * @param view the view to wrap (can not be {@code null})
   */
  private ViewAnimationHelper(View view)
  {
    this.view = view;
  }

  /**
   * Returns the left position of the view
   *
   * @return the left position x-value
   */
  @AnimatorMethod
  public float getX()
  {
    return this.view.getX();
  }

  /**
   * Sets the left position of the view
   *
   * @param x the wanted X position
   */
  @AnimatorMethod
  public void setX(float x)
  {
    this.view.setX(x);
  }

  /**
   * Returns the top position of the view
   *
   * @return the top position y-value
   */
  @AnimatorMethod
  public float getY()
  {
    return this.view.getY();
  }

  /**
   * Sets the top position of the view
   *
   * @param y the wanted Y position
   */
  @AnimatorMethod
  public void setY(float y)
  {
    this.view.setY(y);
  }

  /**
   * Returns the view's current width.<br />
   * <em>Either it is {@link View#getWidth()} or the width specified by the view's layout parameters.</em>
   *
   * @return the view's current width - in pixels
   */
  @AnimatorMethod
  public int getWidthByLayout()
  {
    final ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
    // Layout parameters take priority even when they hold a special negative value rather than a
    // pixel size.
    return layoutParams != null ? layoutParams.width : this.view.getWidth();
  }

  /**
   * Set the view's current width. This is used with the {@link android.animation.ObjectAnimator}.<br />
   * <em>
   * The width is set in the view's layout parameters (if the view has any).<br />
   * In case of a change {@link android.view.View#requestLayout()} is called.
   * </em>
   *
   * @param width the view's new width
   */
  @AnimatorMethod
  public void setWidthByLayout(int width)
  {
    final ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();

    // Skipping equal values avoids a layout pass on every animation frame that leaves the size
    // unchanged.
    if (layoutParams != null && layoutParams.width != width)
    {
      layoutParams.width = width;
      this.view.requestLayout();
    }
  }

  /**
   * Returns the view needed height.<br/>
   * <em>Either it is {@link View#getHeight()} or the height specified by the view's layout parameters.</em>
   *
   * @return the view's current height in pixels
   */
  @AnimatorMethod
  public int getHeightByLayout()
  {
    final ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();

    return layoutParams != null ? layoutParams.height : this.view.getHeight();
  }

  /**
   * Set the view's current height. This is used with the {@link android.animation.ObjectAnimator}.<br />
   * <em>
   * The height is set in the view's layout parameters (if the view has any).<br />
   * In case of a change {@link android.view.View#requestLayout()} is called.
   * </em>
   *
   * @param height the view's new height in pixels
   */
  @AnimatorMethod
  public void setHeightByLayout(int height)
  {
    final ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();

    if (layoutParams != null && layoutParams.height != height)
    {
      layoutParams.height = height;
      this.view.requestLayout();
    }
  }

  /**
   * Initiates a animator animating the view from its current position to {@code boundsRect}. An {@link Animator.AnimatorListener}
   * can be passed as {@code animatorListener} that will get informed on the various events during animation.<br />
   * The animation starts with an optional {@code startDelay} and takes {@code duration} in total to complete.<br />
   * Send {@code animate} equal to {@code false} to force just setting the bounds and no animation.
   *
   * <em>{@code boundsRect} is not allowed to be {@code null}</em>
   *
   * @param boundsRect         the rectangle with the wanted animation target position
   * @param animate           indicator if the animation need to take place at all
   * @param duration          The duration of the animation, in milliseconds.
   * @param startDelay        The amount of time, in milliseconds, to delay starting the animation after {@link Animator#start() start} is called.
   * @param parentRect        if not {@code null} it is a rectangle describing the parent/clipping view bounds (allows calculating if an animation will be visible or not)
   * @param animatorListener  the listener to be called for the various animation events
   *
   * @return a flag indicating if an animator has been used for the animation or bounds were directly set
   */
  @TargetApi(11)
  public boolean animateToBounds(Rect boundsRect, boolean animate, long duration, long startDelay, Rect parentRect, Animator.AnimatorListener animatorListener)
  {
    boolean animatorTriggered = false;
    boolean animating = false;

    // A previous animation is cancelled first so it cannot overwrite the bounds set below.
    cancelAnimation();

    final int width = boundsRect.width();
    final int height = boundsRect.height();
    int currentX = 0, currentY = 0, currentW = 0, currentH = 0, animParams = 0;

    if (animationSupported)
    {
      if (animate)
      {
        // Positions are rounded so that sub-pixel differences from setX/setY do not count as
        // changes.
        currentX = Math.round(this.getX());
        currentY = Math.round(this.getY());
        currentW = this.getWidthByLayout();
        currentH = this.getHeightByLayout();

        // The animation runs only when the view is visible inside the parent either before or
        // after the move. With no parentRect it always counts as visible.
        if (parentRect == null || parentRect.intersects(currentX, currentY, currentX + currentW, currentY + currentH) || Rect.intersects(parentRect, boundsRect))
        {
          // maybe the position is different
          if (currentX != boundsRect.left) { ++animParams; }
          if (currentY != boundsRect.top) { ++animParams; }
          // maybe the size is different
          if (currentW != width) { ++animParams; }
          if (currentH != height) { ++animParams; }

          // animParams counts changed properties, from 0 to 4, and sizes the holder array below.
          // If nothing changed, the bounds are applied directly.
          animating = animParams > 0;
        }
      }
    }


    if (!animating)
    {
      // apply the bounds directly
      boolean layoutTriggered = false;
      int dx = 0, dy = 0;
      // This assumes the view already has layout parameters, because the next line dereferences
      // them.
      ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

      // Width and height are compared before assignment so a layout pass is requested only on a
      // real change.
      if (layoutParams.width != width)
      {
        layoutParams.width = width;
        layoutTriggered = true;
      }

      if (layoutParams.height != height)
      {
        layoutParams.height = height;
        layoutTriggered = true;
      }


      // without animation support the position is kept in the layout parameters
      if (!animationSupported)
      {
        if (layoutParams instanceof RelativeLayout.LayoutParams)
        {
          final RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) layoutParams;

          if (relLayoutParams.leftMargin != boundsRect.left)
          {
            // For example, leftMargin 10 and left 25 give dx 15, which is used below to shift the
            // view without a layout pass.
            dx = boundsRect.left - relLayoutParams.leftMargin;
            relLayoutParams.leftMargin = boundsRect.left;
          }

          if (relLayoutParams.topMargin != boundsRect.top)
          {
            dy = boundsRect.top - relLayoutParams.topMargin;
            relLayoutParams.topMargin = boundsRect.top;
          }
        }
        else if (layoutParams instanceof ViewListObjectsBase.LayoutParams)
        {
          // the view uses the custom layout parameters of ViewListObjectsBase

          final ViewListObjectsBase.LayoutParams mapLayoutParams = (ViewListObjectsBase.LayoutParams) layoutParams;

          if (mapLayoutParams.x != boundsRect.left)
          {
            dx = boundsRect.left - mapLayoutParams.x;
            mapLayoutParams.x = boundsRect.left;
          }

          if (mapLayoutParams.y != boundsRect.top)
          {
            dy = boundsRect.top - mapLayoutParams.y;
            mapLayoutParams.y = boundsRect.top;
          }
        }
      }

      if (layoutTriggered)
      {
        view.requestLayout();
      }

      if (animationSupported)
      {
        // With animation support the size lives in the layout parameters and the position in the
        // X/Y properties.
        this.setX(boundsRect.left);
        this.setY(boundsRect.top);
      }
      else if (!layoutTriggered)
      {
        // The offsets are only needed when no layout pass is coming. A layout pass already places
        // the view from the updated margins.
        if (dx != 0) view.offsetLeftAndRight(dx);
        if (dy != 0) view.offsetTopAndBottom(dy);
      }
    }
    else
    {
      final PropertyValuesHolder[] params = new PropertyValuesHolder[animParams];
      // The count restarts at 0 so it can serve as the write index. The same four tests run again,
      // so exactly animParams slots are filled.
      animParams = 0;

      // set the position animation parameters
      if (currentX != boundsRect.left) { params[animParams++] = PropertyValuesHolder.ofFloat("X", this.getX(), boundsRect.left); }
      if (currentY != boundsRect.top) { params[animParams++] = PropertyValuesHolder.ofFloat("Y", this.getY(), boundsRect.top); }
      // set the width animation parameters
      if (currentW != width) { params[animParams++] = PropertyValuesHolder.ofInt("WidthByLayout", currentW, width); }
      // set the height animation parameters
      if (currentH != height) {params[animParams++] = PropertyValuesHolder.ofInt("HeightByLayout", currentH, height); }

      // create the Animator object
      final Animator anim = ObjectAnimator.ofPropertyValuesHolder(this, params);
      anim.setInterpolator(new AccelerateDecelerateInterpolator());

      anim.setDuration(duration);

      anim.setStartDelay(startDelay);
      // The wrapper clears runningAnimator when the animation ends, then forwards every event to
      // the caller's listener.
      anim.addListener(new BoundsAnimatorListener(this, animatorListener, anim));

      // start the animation
      this.runningAnimator = anim;
      this.runningAnimator.start();

      // inform the caller that we are animating now
      animatorTriggered = true;
    }

    // A false result means the bounds are already applied when this method returns, and the
    // listener gets no events.
    return animatorTriggered;
  }

  /**
   * Initiates animating the alpha of the view from fully opaque to fully transparent.
   *
   * @param animate           indicator if the animation need to take place at all
   * @param duration          The duration of the animation, in milliseconds.
   * @param animatorListener  the listener to be called for the various animation events
   *
   * @return indicator if an animation has been scheduled or not
   */
  @TargetApi(11)
  public boolean animateAlpha(boolean animate, long duration, final Animator.AnimatorListener animatorListener)
  {
    boolean animatorTriggered = false;

    // A running bounds animation is cancelled because both kinds of animation share
    // runningAnimator.
    cancelAnimation();

    // With animate false nothing changes, and the caller must hide the view itself when false is
    // returned.
    if (animationSupported && animate)
    {
      // create the Animator object
      Animator anim = ObjectAnimator.ofFloat(this.view, "Alpha", 1f, 0f);
      anim.setInterpolator(new AccelerateInterpolator());

      anim.setDuration(duration);

      anim.addListener(new AlphaAnimatorListener(this, animatorListener, anim));

      // start the animation
      this.runningAnimator = anim;
      this.runningAnimator.start();

      // inform the caller that we are animating now
      animatorTriggered = true;
    }

    return animatorTriggered;
  }

  /**
   * Cancels the running animation (if any)
   *
   * @return {@code true} if an animation has been cancelled
   */
  @TargetApi(11)
  public boolean cancelAnimation()
  {
    boolean animating = false;

    if (animationSupported && this.runningAnimator != null)
    {
      final Animator animation = this.runningAnimator;

      // The field is cleared before cancel(), so an end callback fired during cancel cannot match
      // it and leaves the field untouched.
      this.runningAnimator = null;
      animation.cancel();

      animating = true;
    }

    return animating;
  }
}
