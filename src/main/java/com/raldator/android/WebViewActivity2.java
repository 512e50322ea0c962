/*
 * Shows web content either as a fragment inside the calling activity or as this separate activity.
 * The static show methods choose the path with the client's matchesFlags(4, 8) check and report
 * the path taken as a ShowType. The activity path carries the params in an intent extra, which
 * onCreate reads back and onContentReady hands to the navigator.
 */
package com.raldator.android;

import android.content.Intent;
import android.os.Bundle;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.FragmentWebView;

public class WebViewActivity2 extends TLActivityBase {

    /** Shows a web page from the activity hosting the given fragment. */
    public static ShowType showFromFragment(BaseFragment client, FragmentWebView.Params params, FragmentNavigator.TransitionAnimation animation) {
        // Whatever activity getActivityFromFragment yields goes through show, so a null there
        // gives a null result.
        return show(getActivityFromFragment(client, "WebViewActivity2::show"), params, animation);
    }

    /** Shows a web page either as a fragment of the client activity or in a new activity; returns null on failure. */
    public static ShowType show(TLActivityBase client, FragmentWebView.Params params, FragmentNavigator.TransitionAnimation animation) {
        ShowType result = null;
        if(client != null) {
            // When the check passes, the fragment is pushed onto the client's own navigator, and a
            // failed go leaves the result null.
            if(client.matchesFlags(4, 8)) {
                if(!client.getNavigator().go(FragmentWebView.class, 0, params, animation)) {
                    TLALogger.debug("WebViewActivity2::show: go failed");
                }
                else {
                    result = ShowType.FRAGMENT;
                }
            }
            else {
                try {
                    Intent intent = new Intent(client, WebViewActivity2.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra(paramsKey, params);
                    client.startActivity(intent);
                }
                catch (Throwable e) {
                    // A failure while building or starting the intent returns null rather than
                    // ACTIVITY.
                    TLALogger.warn("WebViewActivity2::show: startActivity failed", e);
                    return result;
                }
                result = ShowType.ACTIVITY;
            }
        }
        return result;
    }

    /** Shows a web page for a URL from the activity hosting the given fragment. */
    public static ShowType showUrlFromFragment(BaseFragment client, String url, FragmentNavigator.TransitionAnimation animation) {
        return showFromFragment(client, new FragmentWebView.Params(url, null), animation);
    }

    /** Shows a web page for a URL from the client activity. */
    public static ShowType showUrl(TLActivityBase client, String url, FragmentNavigator.TransitionAnimation animation) {
        return show(client, new FragmentWebView.Params(url, null), animation);
    }

    public WebViewActivity2() {
        super(WebViewActivity2.class, 0, MainActivity.class);
    }

    private FragmentWebView.Params params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            params = getIntent().getParcelableExtra(paramsKey);
            // Without the extra, for example when the activity is opened by a plain VIEW intent,
            // the intent's data string becomes the URL.
            if(params == null) {
                params = new FragmentWebView.Params(getIntent().getDataString(), null);
            }
        }
        catch(Throwable e) {
            // If reading the extras throws, params keeps its previous value, null on a fresh
            // instance, and is still passed on in onContentReady.
            TLALogger.warn("WebViewActivity2::onCreate: getParcelableExtra(params) failed", e);
        }
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        // The web view fragment opens only when determineActionBarContainerView returns false,
        // using flag 4 and no transition.
        if(!determineActionBarContainerView()) {
            getNavigator().go(FragmentWebView.class, 4, params, FragmentNavigator.TransitionAnimation.NONE);
        }
    }
}
