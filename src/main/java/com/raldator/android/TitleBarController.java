/*
 * Sets up a custom title view in the activity's support action bar at construction. Each update
 * call then recomputes the buttons, the drawer indicator and the title from four inputs: the side
 * menu state, the side notifications state, the login state and the navigator. The title's tap and
 * long press listeners reach the current fragment's ActionBarSpec through the activity field. The
 * theme's primary text color, resolved once, is the fallback whenever the fragment supplies no
 * color.
 */
package com.raldator.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.raldator.android.app.ActionBarSpec;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.common.root.views.ViewUtils;

/**
 * Manages the custom title view in the action bar of an activity, along with its home, up and drawer indicators.
 */
public class TitleBarController {

    /** A callback interface provided to TitleBarController at construction time. */
    public interface TitleBarHost {
        /** Gets the activity whose action bar is controlled. */
        public ActivityBase getActivity();

        /** Gets the side menu, if there is one. */
        public SideMenu getSideMenu();

        /** Gets the side notifications, if there are any. */
        public SideNotifications getSideNotifications();

        /**
         * When this returns true, update shows the up and home buttons with the custom title even
         * without navigation history.
         */
        public boolean isLoggedOut();
    }

    private final TitleBarHost host;
    private final ActionBar actionBar;
    private final ColorStateList defaultTextColor;
    /**
     * Field initializers run before the constructor body, so both listeners exist when they are
     * attached below.
     */
    private final View.OnClickListener clickListener = new TitleClickListener(TitleBarController.this);
    private final View titleView;

    private final View.OnLongClickListener longClickListener = new TitleLongClickListener(TitleBarController.this);

    final ActivityBase activity;

    /** Creates an instance that installs the custom title view into the action bar of the host's activity and hooks its click listeners. */
    public TitleBarController(TitleBarHost host) {
        this.host = host;

        activity = this.host.getActivity();

        actionBar = activity.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_title);
        titleView = actionBar.getCustomView();

        // The application also keeps a reference to the title view; clearListeners detaches the
        // listeners but leaves that reference in place.
        activity.getTLAApplication().setTitleView(titleView);

        ViewUtils.setClickListenerCompat(titleView, clickListener);
        titleView.setOnLongClickListener(longClickListener);

        Resources resources = activity.getResources();

        resources.getColorStateList(R.color.tlDarkGray);

        Resources.Theme themeToUse = null;

        // The text color is looked up in the action bar's themed context first, and the activity
        // theme is used when that context or its theme is null.
        Context context = actionBar.getThemedContext();

        if(context != null) {
            themeToUse = context.getTheme();
        }

        if(themeToUse == null) {
            themeToUse = activity.getTheme();
        }

        TypedArray arrayColors = themeToUse.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });

        ColorStateList defColorText;

        // The styled attributes are recycled in finally, so the TypedArray is released even if
        // reading the color throws.
        try {
            defColorText = arrayColors.getColorStateList(0);
        }
        finally {
            arrayColors.recycle();
        }

        defaultTextColor = defColorText;
    }

    /** Removes the click listeners from the title view. */
    public void clearListeners() {
        ViewUtils.setClickListenerCompat(titleView, (View.OnClickListener) null);
        titleView.setOnLongClickListener(null);
    }

    /**
     * Updates the action bar buttons, the drawer indicator and the title for the state of the side menus
     * and the current fragment.
     */
    public void update() {
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = activity.getDrawerToggle();

        SideMenu sideMenu = host.getSideMenu();
        SideNotifications sideNotifications = host.getSideNotifications();

        boolean spinning;
        boolean displayCustomActionBarContent, showButtonUp, showButtonHome;

        // The branches are tried in priority order. An open side menu shows the drawer indicator
        // and hides the title. Open notifications hide everything. An unlocked menu shows all of
        // it. When logged out or with history, up and home show without the indicator. Otherwise
        // only the title shows.
        if(sideMenu != null  && sideMenu.isOpen()) {
            spinning = true;
            showButtonUp = showButtonHome = true;
            displayCustomActionBarContent = false;
        }
        else if(sideNotifications != null && sideNotifications.isOpen()) {
            spinning = displayCustomActionBarContent = showButtonUp = showButtonHome = false;
        }
        else if(sideMenu != null && sideMenu.isUnlocked()) {
            spinning = displayCustomActionBarContent = showButtonUp = showButtonHome = true;
        }
        else if(host.isLoggedOut() || activity.getNavigator().hasHistory()) {
            displayCustomActionBarContent = showButtonUp = showButtonHome = true;
            spinning = false;
        }
        else {
            spinning = showButtonUp = showButtonHome = false;
            displayCustomActionBarContent = true;
        }

        // In every branch above, showButtonUp and showButtonHome are equal, so both calls enable
        // or disable together.
        actionBar.setHomeButtonEnabled(showButtonUp);
        actionBar.setDisplayHomeAsUpEnabled(showButtonHome);

        if(drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(spinning);
        }

        String  titleVal = null;
        boolean marquee = false;
        ColorStateList iconColor = null;

        // With custom content off, the title stays null, so the logo shows in the default color.
        if(displayCustomActionBarContent) {
            BaseFragment current = activity.getNavigator().getCurrentFragment();
            if(current != null) {
                ActionBarSpec spec = current.getActionBar();
                if(spec != null) {
                    titleVal = spec.getTitle();
                    // The spec's isVisible value decides whether a long title scrolls as a marquee
                    // or is cut off with an ellipsis.
                    marquee = spec.isVisible();
                    int iconResId = spec.getIconRes();
                    if(iconResId != 0) {
                        // The icon value is a resource id, resolved to its color state list.
                        iconColor = activity.getResources().getColorStateList(iconResId);
                    }
                }
            }
        }

        if(iconColor == null) {
            iconColor = defaultTextColor;
        }

        TextView textTitle = (TextView) titleView.findViewById(R.id.titlebar_title_text);
        TextView textLogo = (TextView) titleView.findViewById(R.id.titlebar_logo);

        textTitle.setTextColor(iconColor);
        textLogo.setTextColor(iconColor);

        if (titleVal != null) {
            textTitle.setText(titleVal);
            textTitle.setVisibility(View.VISIBLE);
            textLogo.setVisibility(View.GONE);
        } else {
            textTitle.setVisibility(View.GONE);
            textLogo.setVisibility(View.VISIBLE);
        }

        textTitle.setEllipsize(marquee ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        // Marquee scrolling runs only on a selected TextView, so the selection follows the marquee
        // flag.
        textTitle.setSelected(marquee);

        // Disabling the title while custom content is off, for example when the side menu is open,
        // keeps taps from reaching the fragment's actions.
        titleView.setEnabled(displayCustomActionBarContent);
    }
}
