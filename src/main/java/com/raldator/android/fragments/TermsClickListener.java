/*
 * Opens the terms web page for the API target chosen in the debug features, in the web-view
 * activity launched from the first-run fragment that owns the adapter.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.WebViewActivity2;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.protocol.TLApi;

class TermsClickListener implements View.OnClickListener {

    final FtuPagerAdapter owner;

    TermsClickListener(FtuPagerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        UrlBuilder b = new UrlBuilder(TLApi.WEBPAGE_TERMS.getUrl(this.owner.owner.getApp().getDebugFeatures().api));
        WebViewActivity2.showUrlFromFragment(this.owner.owner, b.build(), null);
    }
}
