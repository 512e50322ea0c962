/*
 * Runs the first-run flow: a pager of four pages, with three image pages and a closing sign-up
 * page, plus a Google login. The helper listeners and adapter are built in field initializers and
 * reach back into the fragment through its package-private members, mainly pagerAdapter and
 * maxTextWidth. GoogleLogin follows the lifecycle: it is created in onCreate from saved state,
 * connects in onStart, disconnects in onStop, saves into outState, and gets first pick of activity
 * results. onViewCreated builds the pages once through setupPages, and onConfigurationChanged
 * recomputes maxTextWidth and rebuilds them, keeping the current item.
 */
package com.raldator.android.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.raldator.android.LoginExemptFragment;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.AppFont;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.math.RoundType;
import com.raldator.android.social.google.GoogleLogin;
import com.raldator.android.views.ViewPageIndicator;

public class FirstTimeUserFragment extends BaseFragment implements LoginExemptFragment {

    /**
     * Package-private so the page-change and Get Started listeners can read its count; every "last
     * page" check uses getCount() - 1.
     */
    final android.support.v4.view.PagerAdapter pagerAdapter = new FtuPagerAdapter(this);
    private final ViewPager.OnPageChangeListener pageChangeListener = new FtuPageChangeListener(this);
    private final View.OnClickListener getStartedClickListener = new GetStartedClickListener(this);
    private final GoogleLogin.GoogleLoginHost googleLoginOwner = new GoogleLoginOwner(this);

    private GoogleLogin googleLogin;

    /**
     * Widest subtitle line in whole pixels, computed only in landscape; it stays 0 otherwise, and
     * the adapter applies it as a minimum text width only when it is above 0.
     */
    int maxTextWidth;

    public FirstTimeUserFragment() {
        super(false);
        this.setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved-state bundle lets GoogleLogin restore a login in progress; it must exist
        // before onStart, onActivate and the back handling call into it.
        this.googleLogin = new GoogleLogin(this.googleLoginOwner, savedInstanceState);
        TLALogger.debug("FragmentFtu::onCreate: g:" + this.googleLogin);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reset first so that a switch to portrait leaves no minimum width from an earlier
        // landscape pass.
        this.maxTextWidth = 0;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Resources res = this.getResources();
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(this.getApp().getAppFont(AppFont.NORMAL));
            textPaint.setTextSize(res.getDimension(R.dimen.ftu_subtitle_font_size));

            DisplayMetrics metrics = res.getDisplayMetrics();
            // The longer screen side is used as the layout width, so a subtitle line wraps only
            // where its text is wider than that side.
            int maxRam = Math.max(metrics.widthPixels, metrics.heightPixels);
            for (int stringId : new int[] { R.string.ftu_page_image_1, R.string.ftu_page_image_2, R.string.ftu_page_image_3 }) {
                String str = this.getString(stringId);
                StaticLayout layout = new StaticLayout(str, 0, str.length(), textPaint, maxRam, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false, null, maxRam);
                float maxLinWidth = 0;
                for (int i = 0, imax = layout.getLineCount(); i < imax; ++i) {
                    maxLinWidth = Math.max(maxLinWidth, layout.getLineWidth(i));
                }
                // Rounds the widest line up, so 123.4 px becomes 124; the largest value across the
                // three strings is kept.
                int ciel = RoundType.CEIL.apply(maxLinWidth);
                if (ciel > this.maxTextWidth) {
                    this.maxTextWidth = ciel;
                }
            }
        }
        // Runs in both orientations because the pager keeps its pages alive and sets the minimum
        // width only when a page is instantiated.
        this.rebuildPages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.registerView(inflater.inflate(R.layout.fragment_ftu, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int currentItem = 0;
        // When the connector reports an active brief, the pager opens on the sign-up page, index 3
        // with four pages, instead of the first image page.
        if (this.getApp().getConnector().getBriefIfActive(false) != null) {
            currentItem = this.pagerAdapter.getCount() - 1;
        }
        this.setupPages(currentItem);
    }

    @Override
    public void onStart() {
        TLALogger.debug("FragmentFtu::onStart:");
        super.onStart();
        this.googleLogin.connect();
    }

    @Override
    public void onActivate(Class caller, Object callerTag) {
        super.onActivate(caller, callerTag);
        this.googleLogin.onActivate();
        this.refreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.googleLogin.saveState(outState);
    }

    @Override
    public void onStop() {
        TLALogger.debug("FragmentFtu::onStop:");
        // Disconnects before the base stop, mirroring connect in onStart.
        this.googleLogin.disconnect();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TLALogger.debug("FragmentFtu::onActivityResult: ac=" + this.isActivated() + " req=" + requestCode + " res=" + resultCode + " i=" + data + " i.extars=" + DeviceUtils.describeExtras(data));
        // The base handler only sees results that GoogleLogin reports as not its own.
        boolean handled = this.googleLogin.onActivityResult(requestCode, resultCode, data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void stopAllTasks() {
        // The Google login is stopped before the base class stops its tasks.
        this.googleLogin.stop();
        super.stopAllTasks();
    }

    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
        // Back stops a running Google login and is consumed then, and the progress display is
        // refreshed.
        boolean b = this.googleLogin.stop();
        if (b) {
            this.refreshProgress();
        }
        return b;
    }

    private static ViewPager findViewPager(View v) {
        return (ViewPager) v.findViewById(R.id.viewpager);
    }

    final ViewPager getViewPager() {
        return findViewPager(getView());
    }

    private static ViewPageIndicator findPageIndicator(View v) {
        return (ViewPageIndicator) v.findViewById(R.id.ftu_page_indicator);
    }

    final ViewPageIndicator getPageIndicator() {
        return findPageIndicator(getView());
    }

    private static Button findGetStartedButton(View v) {
        return (Button) v.findViewById(R.id.btn_get_started);
    }

    final Button getGetStartedButton() {
        return findGetStartedButton(getView());
    }

    /**
     * Shows the Google progress message while the login runs, otherwise hides the progress.
     */
    final void refreshProgress() {
        int progressTextId = 0;
        boolean show = false;
        if (this.googleLogin.isRunning()) {
            show = true;
            progressTextId = R.string.progress_logging_in_google;
        }

        if (show) {
            this.setProgressMessage(progressTextId > 0 ? this.getString(progressTextId) : null, false);
        }
        else {
            this.hideProgress();
        }
    }

    final void onGoogleLoginClicked() {
        TLALogger.debug("FragmentFtu::onBtnGplusClicked:");
        // Starts the login against the API target chosen in the app's debug features.
        this.googleLogin.start(this.getApp().getDebugFeatures().api, null, null, null, false, null, null, false);
    }

    private void setupPages(int currentItem) {
        // Each call inflates the content layout into the titled content again, so rebuildPages
        // must empty that container first or the content would be doubled.
        this.registerView(View.inflate(this.getActivity(), R.layout.fragment_ftu_content, (ViewGroup) this.getTitledContent()));

        ViewPager pager = this.getViewPager();
        ViewPageIndicator indicator = this.getPageIndicator();

        pager.setAdapter(this.pagerAdapter);
        // The starting item is set only after the adapter is attached, so it can be applied to the
        // pager's pages.
        pager.setCurrentItem(currentItem);
        // A limit equal to the page count keeps every page instantiated, so all four pages stay in
        // memory while the fragment shows them.
        pager.setOffscreenPageLimit(this.pagerAdapter.getCount());
        pager.addOnPageChangeListener(this.pageChangeListener);

        indicator.setPageCount(this.pagerAdapter.getCount());
        indicator.setPageSelected(pager.getCurrentItem());

        Button getStarted = this.getGetStartedButton();
        ViewUtils.setClickListenerCompat(getStarted, this.getStartedClickListener);
        // With four pages the button shows on items 0 to 2 and is gone on item 3, the sign-up
        // page.
        getStarted.setVisibility(pager.getCurrentItem() < this.pagerAdapter.getCount() - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Detaching the adapter before removing the views lets the old pager drop its pages; the
     * listener is cleared from the old button, and the saved item is restored by setupPages.
     */
    private void rebuildPages() {
        int currentItem = 0;
        ViewPager pager = this.getViewPager();
        if (pager != null) {
            currentItem = pager.getCurrentItem();
            pager.setAdapter(null);
        }
        ViewUtils.setClickListenerCompat(this.getGetStartedButton(), null);
        ((ViewGroup) this.getTitledContent()).removeAllViews();
        this.setupPages(currentItem);
    }
}
