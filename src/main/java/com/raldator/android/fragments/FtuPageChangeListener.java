/*
 * Keeps the page indicator and the Get Started button in step with the pager. While pages move,
 * onPageScrolled hides the button or slides it. A selection updates the indicator at once, but the
 * button visibility waits until scrolling is idle, parking the page in pendingPage in the
 * meantime.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.ViewPageIndicator;

class FtuPageChangeListener implements ViewPager.OnPageChangeListener {

    final FirstTimeUserFragment owner;

    /**
     * -1 means no selection is waiting to update the button.
     */
    private int pendingPage = -1;

    FtuPageChangeListener(FirstTimeUserFragment owner) {
        this.owner = owner;
    }

    @Override
    @TargetApi(11)
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        final boolean atLeast11 = Build.VERSION.SDK_INT >= 11;
        boolean animateVisible = false;
        float animateX = 0;
        // lst is the second-to-last index, 2 with four pages; when the position is past it the
        // pager is on the sign-up page and the button is hidden.
        int lst = this.owner.pagerAdapter.getCount() - 2;
        if (position < lst) {
            animateVisible = true;
        }
        else if (position == lst) {
            // On API 11 and above, dragging from page 2 toward the sign-up page by 150 px moves
            // the button to translationX -150, so it slides out with the page; below API 11 it is
            // simply hidden.
            if (positionOffsetPixels == 0) {
                animateVisible = true;
            }
            else if (atLeast11) {
                animateVisible = true;
                animateX = -positionOffsetPixels;
            }
        }

        View getStarted = this.owner.getGetStartedButton();
        getStarted.setVisibility(animateVisible ? View.VISIBLE : View.GONE);
        if (atLeast11 && animateVisible) {
            getStarted.setTranslationX(animateX);
        }
    }

    @Override
    public void onPageSelected(int position) {
        ViewPageIndicator ind = this.owner.getPageIndicator();
        ind.setPageSelected(position);

        int state = ViewUtils.getViewPagerScrollState(this.owner.getViewPager());
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            this.updateButtonVisibility(position);
        }
        else {
            // Mid-scroll, the page is stored so that onPageScrollStateChanged applies it once the
            // pager settles.
            this.pendingPage = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only acts when a selection arrived during the scroll; a plain idle event with nothing
        // pending changes nothing.
        if (state == ViewPager.SCROLL_STATE_IDLE && this.pendingPage >= 0) {
            this.updateButtonVisibility(this.pendingPage);
        }
    }

    private void updateButtonVisibility(int position) {
        // Clears the pending page so that later idle events don't repeat the update.
        this.pendingPage = -1;
        Button getStarted = this.owner.getGetStartedButton();
        getStarted.setVisibility(position < this.owner.pagerAdapter.getCount() - 1 ? View.VISIBLE : View.GONE);
    }
}
