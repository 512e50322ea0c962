/*
 * A WebView subclass whose only added behaviour is fixScrollChanged. Its constructors mirror
 * WebView's and call an init hook that does nothing.
 */
package com.raldator.android.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewCustom extends WebView {
    public WebViewCustom(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WebViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WebViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

    }

    // Re-dispatches the current scroll position on API levels 16 to 18
    public void fixScrollChanged() {
        // JELLY_BEAN is API 16. The current position is passed as both the new and the old
        // coordinates, so onScrollChanged overrides see no movement. On other versions the method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= 18) {
            int x = getScrollX(), y = getScrollY();
            super.onScrollChanged(x, y, x, y);
        }
    }
}
