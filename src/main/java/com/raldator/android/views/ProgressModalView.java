package com.raldator.android.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

/**
 * A view helper for managing the progress view (a full screen progressbar + text).<br />
 * Showing the progress view can be delayed, so short running actions do not show it at all.
 */
public class ProgressModalView extends ViewAttacher
{
  /**
   * Below API 11 alpha cannot be animated, so showing and hiding switch visibility at once.
   */
  private static final boolean animationSupported = android.os.Build.VERSION.SDK_INT >= 11;  // 0xB

  // special message IDs
  private static final int MESSAGE_PROGRESS_SHOW = 1;

  private final ProgressDelegate callbacks;
  /**
   * Delayed show messages go through this handler, and its pending messages are what count as a
   * pending show.
   */
  private final Handler handler = new ProgressModalHandler(this);

  // the current progress view text or {@code null} if the view is not showing
  private String currentText;
  // indicator if the progress view is currently showing
  private boolean showing;
  Animator runningAnimator;

  public ProgressModalView(ProgressDelegate callbacks)
  {
    this.callbacks = callbacks;
  }

  /**
   * Indicator if the progress modal is currently shown
   *
   * @param showPending indicator if a pending delayed show counts as showing
   *
   * @return {@code true} if the view is currently showing, {@code false} otherwise
   */
  public boolean isProgressShowing(boolean showPending)
  {
    // A show that is still waiting out its delay counts as showing only when showPending is true.
    return this.hasView() && (this.showing || (showPending && this.handler.hasMessages(MESSAGE_PROGRESS_SHOW)));
  }

  /**
   * Hides the action/system progress view if it is currently shown.
   *
   * @see #showProgress(String, boolean)
   */
  public void dismissProgress()
  {
    this.hideProgress(true);
  }

  /**
   * Hides the action/system progress view if it is currently shown.
   * Send {@code animate} the hiding of the modal is animated on modern devices.
   *
   * @param animate indicator if the modal hide should be animated
   *
   * @see #showProgress(String, boolean)
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void hideProgress(boolean animate)
  {
    if (hasView())
    {
      // cancel any pending events for showing the progress view
      this.handler.removeMessages(MESSAGE_PROGRESS_SHOW);

      // Ending, rather than cancelling, a running fade-in first sets alpha to 1 so the fade-out
      // starts from fully visible.
      this.endAnimation();

      if (showing)
      {
        animate = animationSupported && animate;

        TLALogger.debug("HelperViewProgressModal::hideProgressView: ");

        this.showing = false;

        View blockingView = this.callbacks.getBlockingView();
        if (blockingView != null)
        {
          blockingView.setEnabled(true);
        }

        if (!animate)
        {
          this.view.setVisibility(View.GONE);
        }
        else
        {
          // The view stays visible while it fades out; HideAnimationListener is expected to finish
          // hiding it.
          this.view.setVisibility(View.VISIBLE);

          // animate hiding the modal progress view
          Animator anim = ObjectAnimator.ofFloat(this.view, "Alpha", 0f);
          anim.setDuration(this.view.getResources().getInteger(android.R.integer.config_shortAnimTime));

          anim.addListener(new HideAnimationListener(this, anim));

          anim.start();
          // The animator is stored after start(), so endAnimation can still end it later.
          this.runningAnimator = anim;
        }
      }
    }
  }

  /**
   * Shows the action/system progressView.
   *
   * @param text the text to show in the progressView - can be {@code null} or empty
   * @param animate indicator if showing a not yet shown modal should be delayed
   *
   * @see #dismissProgress()
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void showProgress(String text, boolean animate)
  {
    TLALogger.debug("HelperViewProgressModal::showProgressView: text[" + text + "] l=" + animate);

    if (!this.hasView())
    {
      TLALogger.debug("HelperViewProgressModal::showProgressView: not attached");
    }
    else if (this.showing && TextUtils.equals(this.currentText, text))
    {
      TLALogger.debug("HelperViewProgressModal::showProgressView: - already shown with the same text");
    }
    else if (!this.showing && animate)
    {
      // this is a request for a new modal progress show, used with 1 sec delay

      if (!this.handler.hasMessages(MESSAGE_PROGRESS_SHOW))
      {
        // a handler posted message for showing the window is not active yet => post one
        final Message message = this.handler.obtainMessage(MESSAGE_PROGRESS_SHOW, text);
        // Showing is delayed by 1000 ms so that actions finishing sooner never flash the modal.
        this.handler.sendMessageDelayed(message, 1000L);
      }
    }
    else
    {
      // this is a direct progress show request

      // make sure we remove a pending (delayed) modal messages (it may have been set to be shown with delay)
      this.handler.removeMessages(MESSAGE_PROGRESS_SHOW);
      // stop any old animator
      this.endAnimation();

      final boolean isSpinnerVisible = this.callbacks.isSpinnerVisible();

      // The fade-in is used only when the view was hidden and the spinner is shown. A visible view
      // is refreshed without flicker.
      animate = animationSupported && this.view.getVisibility() != View.VISIBLE && isSpinnerVisible;

      TextView progressText = this.getProgressText();
      View blockingView = this.callbacks.getBlockingView();

      if (progressText != null)
      {
        // An empty text is stored as null so the text view shows nothing.
        progressText.setText(!TextUtils.isEmpty(text) ? text : null);
      }

      if (blockingView != null)
      {
        blockingView.setEnabled(false);
      }

      ViewUtils.hideKeyboard(getView());

      this.view.setVisibility(View.VISIBLE);
      this.getProgressBar().setVisibility(isSpinnerVisible ? View.VISIBLE : View.INVISIBLE);

      if (animate)
      {
        // Alpha is reset to 0 because the earlier fade-out leaves it there and a new fade-in must
        // start from transparent.
        this.view.setAlpha(0f);

        // animate showing the modal progress view
        Animator anim = ObjectAnimator.ofFloat(this.view, "Alpha", 1f);
        anim.setDuration(this.view.getResources().getInteger(android.R.integer.config_shortAnimTime));

        anim.addListener(new ClearAnimationListener(this, anim));
        anim.start();

        this.runningAnimator = anim;
      }
      else if (animationSupported)
      {
        this.view.setAlpha(1f);
      }

      this.showing = true;
      this.currentText = text;
    }
  }

  /**
   * Make sure the progress spinner visibility is handled according to the wanted visible state
   */
  public void updateProgressBarVisibility()
  {
    if (this.hasView())
    {
      View progressBar = this.getProgressBar();

      progressBar.setVisibility(this.callbacks.isSpinnerVisible() ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Overridden to cancel pending actions
   *
   * @param view the view to which this view was attached
   */
  @Override
  protected void onDetached(View view)
  {
    // cancel any pending events
    this.cancelPending();
    // Clearing the text makes the next show after reattaching run in full, even when the text is
    // the same.
    this.currentText = null;
    // mark the modal progress window as not showing
    this.showing = false;

    super.onDetached(view);
  }

  /**
   * Cancels any pending actions relating to the modal
   */
  public void cancelPending()
  {
    // end any running animation
    this.endAnimation();
    // cancel any pending events
    this.handler.removeCallbacksAndMessages(null);
  }

  /**
   * Ends a possible modal expanding animation
   *
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void endAnimation()
  {
    if (animationSupported && this.runningAnimator != null)
    {
      // end() instead of cancel() jumps to the final alpha and runs the end listeners, so the view
      // is not left half faded.
      this.runningAnimator.end();

      this.runningAnimator = null;
    }
  }

  /**
   * Finds the progress view progress spinner {@code R.id.fragment_progress_bar}
   *
   * @return the progress spinner progress or {@code null} if not found
   */
  private View getProgressBar()
  {
    return this.view.findViewById(R.id.fragment_progress_bar);
  }

  /**
   * Finds the progress view text view {@code R.id.fragment_progress_text}
   *
   * @return the progress text {@link android.widget.TextView} (can be {@code null})
   */
  private TextView getProgressText()
  {
    return (TextView) this.view.findViewById(R.id.fragment_progress_text);
  }

  public interface ProgressDelegate
  {
    boolean isSpinnerVisible();

    View getBlockingView();
  }
}
