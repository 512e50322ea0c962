/*
 * Holds one fragment's action-bar title, icon and visibility, and forwards primary and long
 * actions to listeners only while that fragment is activated. A title change reaches the host
 * activity's navigator through notifyFragmentShown, so the navigator can refresh the bar for the
 * fragment on screen.
 */
package com.raldator.android.app;

import android.support.annotation.StringRes;
import android.view.View;

import com.raldator.common.root.CommonUtils;

public class ActionBarController implements ActionBarSpec {
    @Override
        public String getTitle() {
            return this.title;
        }

        @Override
        public boolean isVisible() {
            return this.visible;
        }

        @Override
        public int getIconRes() {
            return this.iconRes;
        }

        public void setTitle(String title) {
            // An equal title, including null to null, is ignored, so repeated calls don't produce
            // redundant navigator notifications.
            if (!CommonUtils.equalsNullSafe(this.title, title)) {
                this.title = title;
                notifyTitleChanged();
            }
        }

        public void setTitleRes(@StringRes int titleRes) {
            // A resource id of zero or below clears the title instead of being looked up; for
            // example 0 leads to setTitle(null).
            setTitle(titleRes > 0 ? fragment.getString(titleRes) : null);
        }

        public void setPrimaryClickListener(View.OnClickListener primaryClickListener) {
            this.primaryClickListener = primaryClickListener;
        }

        @Override
        public void performPrimaryAction() {
            if (fragment.isActivated()) {
                if (this.primaryClickListener != null) {
                    // The listener gets a null view because the action does not come from a view
                    // click.
                    this.primaryClickListener.onClick(null);
                }
            }
        }

        @Override
        public void performLongAction() {
            if (fragment.isActivated()) {
                if (this.longClickListener != null) {
                    this.longClickListener.onLongClick(null);
                }
            }
        }

        public ActionBarController(BaseFragment fragment) {
            this.fragment = fragment;
        }

        private void notifyTitleChanged() {
            // An inactive fragment only stores the new title; the navigator is told only for the
            // activated one.
            if (fragment.isActivated()) {
                fragment.getAppActivity().getNavigator().notifyFragmentShown(fragment);
            }
        }

        private final BaseFragment fragment;
        private String title;
        private int iconRes;
        private boolean visible;
        private View.OnClickListener primaryClickListener;
        private View.OnLongClickListener longClickListener;
    }
