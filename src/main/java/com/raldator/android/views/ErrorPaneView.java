package com.raldator.android.views;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldator.android.R;

/**
 * Every getter reads the attached view directly, so calling one before a view is attached fails on
 * a null view.
 */
public class ErrorPaneView extends ViewAttacher
{
  /**
   * Finds the error pane view {@code R.id.pane_error}
   *
   * @return the error pane {@link android.view.View} or {@code null} if it was not found
   */
  public View getErrorPane()
  {
    return this.view.findViewById(R.id.pane_error);
  }

  /**
   * Finds the error text view {@code R.id.pane_error_text}
   *
   * @return the error text {@link android.widget.TextView} or {@code null} if it was not found
   */
  public TextView getErrorTextView()
  {
    return (TextView) this.view.findViewById(R.id.pane_error_text);
  }

  /**
   * Finds the error text view and sets its style according to {@code error}
   *
   * @param error indicator if the error is not just a message
   */
  public void setErrorStyle(boolean error)
  {
    if (hasView())
    {
      final TextView textView = getErrorTextView();
      // getErrorTextView returns null when the layout has no R.id.pane_error_text, which makes
      // this line fail.
      final Resources.Theme theme = textView.getContext().getTheme();
      final TypedValue type = new TypedValue();

      // When the theme does not define the attribute the text keeps its current color instead of
      // falling back to a default.
      if (theme.resolveAttribute(error ? R.attr.app_error_text_color : R.attr.app_message_text_color, type, true))
      {
        // type.data holds a usable color only when the attribute resolves to a color value.
        textView.setTextColor(type.data);
      }
    }
  }

  /**
   * Finds the retry button {@code R.id.pane_error_retry}
   *
   * @return the retry button {@link android.widget.Button} or {@code null} if it was not found
   */
  public Button getRetryButton()
  {
    return (Button) this.view.findViewById(R.id.pane_error_retry);
  }
}
