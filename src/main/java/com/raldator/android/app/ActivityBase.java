/*
 * Base activity whose layout and optional helpers are chosen by bit flags fixed at construction.
 * In onCreate it sets the layout first, then finds the action bar container by searching the decor
 * view. The fixture listener, the menu item and overflow button lookups, the bounds helpers and
 * the background setter all read that container. Back, home, pause, resume, save and dump events
 * go to the fragment navigator when there is one. Menu item and overflow views are found by
 * matching framework and support class names, and menu items are read through reflection. A failed
 * lookup is logged and returned as null or false instead of being thrown.
 */
package com.raldator.android.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.common.root.CommonUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * Base activity whose layout and helpers depend on constructor flags: 1 adds the fragment
 * navigator, 2 the drawer layout (and with it the navigator), 4 the action bar fixture, 8 calls
 * getSupportActionBar().hide() once created.
 */
public class ActivityBase extends BaseActivity {
    // action bar container view, detected dynamically
    View actionBarContainer;

    // current number of active action modes
    int openDrawerCount;

    // setShowHideAnimationEnabled() method of the implementing ActionBar
    private Method showHideAnimationMethod;

    // keeps the action bar container aligned with the content before each draw
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ActionBarFixtureListener(this);

    // cached window background resource
    private int cachedBackgroundResId;

    // our navigator
    private FragmentNavigator navigator;

    // flags (1: navigator, 2: drawer, 4: action bar fixture)
    protected final int flags;

    // the drawer toggle component
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * The flags are normalized once and then read-only, so flag 2 alone becomes 3 and the
     * navigator exists whenever the drawer does.
     */
    protected ActivityBase(int flags) {
        this.flags = normalizeFlags(flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterActivity in onDestroy.
        getTLAApplication().registerActivity(this);

        // The drawer layout wins when both flags are set. With neither flag set, no content view
        // is set here and the subclass must supply its own.
        if ((flags & 2) != 0) {
            setContentView(R.layout.activity_base_with_drawer);
        } else if ((flags & 1) != 0) {
            setContentView(R.layout.activity_base);
        }

        // Runs after setContentView so the search sees the installed layout. The fixture, the menu
        // helpers and setActionBarBackgroundResource need this result and do nothing while it is
        // null.
        determineActionBarContainerView();
        if ((flags & 4) != 0)
            installActionBarFixture();
        // getSupportActionBar() returns null when the theme has no action bar, so flag 8 needs a
        // theme that provides one.
        if ((flags & 8) != 0)
            getSupportActionBar().hide();

        // The saved state is handed over at creation so the navigator can restore its stack;
        // saveState writes it in onSaveInstanceState.
        if ((flags & 1) != 0)
            navigator = new FragmentNavigator(this, savedInstanceState);

        if ((flags & 2) != 0) {
            // getDrawerLayout casts the view with id activity_base_content, so the drawer layout
            // must carry that id.
            final DrawerLayout drawerLayout = getDrawerLayout();
            drawerLayout.setDrawerShadow(R.drawable.android_drawer_shadow, Gravity.START);
            // This activity is passed twice: once as the ActivityBase the toggle calls back, and
            // once as the host Activity for the superclass.
            drawerToggle = new DrawerToggle(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is null unless flag 2 is set. When set, the toggle must see configuration
        // changes so its indicator can adjust.
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after the state is restored, so the indicator matches whether a drawer
        // was left open.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    @TargetApi(11)
    protected void onPostResume() {
        super.onPostResume();
        // The setter found in installActionBarFixture is called on every resume with false,
        // turning off show/hide animations. On any failure the reference is cleared, so later
        // resumes don't try again.
        try {
            if (showHideAnimationMethod != null)
                showHideAnimationMethod.invoke(getSupportActionBar(), Boolean.FALSE);
        } catch (Throwable e) {
            TLALogger.warn("ActivityBase::[" + getClass().getName() + "#" + Integer.toHexString(hashCode()) + "]::onPostResume: disabling action bar animations failed", e);
            showHideAnimationMethod = null;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Trace
        getTLAApplication().getCounters().onResume();

        // The navigator resumes its current fragment only after the superclass has resumed the
        // fragments.
        if (navigator != null) navigator.resumeCurrent();
    }

    @Override
    protected void onPause() {
        // Trace
        getTLAApplication().getCounters().onPause();

        // The navigator pauses before the superclass pause runs.
        if (navigator != null) navigator.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The navigator deactivates its current fragment before the state is saved, then writes its
        // own state after the superclass.
        if (navigator != null) navigator.onSaveInstanceState();
        super.onSaveInstanceState(outState);
        if (navigator != null) navigator.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getTLAApplication().unregisterActivity(this);
        // The fixture is removed only when flag 4 installed it.
        if ((flags & 4) != 0)
            uninstallActionBarFixture();
        super.onDestroy();
    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
        // Decrements before the superclass call and increments after it, so the count tracks
        // active action modes that the fixture listener reads.
        --openDrawerCount;
        super.onSupportActionModeFinished(mode);
    }

    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        ++openDrawerCount;
    }


	/*
     * Drawer
	 */

    public final boolean onDrawerItemSelected(final MenuItem item) {
        // Returns false when there is no drawer. Otherwise the toggle decides whether the tap was
        // its own indicator.
        return drawerToggle == null ? false : drawerToggle.onOptionsItemSelected(item);
    }

	/*
     * Action bar
	 */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledNow = true;
        // Only the home item is handled here. It counts as handled even when there is no navigator
        // or goBack fails, so the superclass is skipped in those cases too.
        if (item != null && item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go back
            if (navigator != null && !navigator.goBack(FragmentNavigator.GoBackSource.BTN_HOME, null, null)) {
                TLALogger.debug("ActivityBase::[" + getClass().getName() + "]::onOptionsItemSelected: home - goBack not succeeded");
            }
        } else {
            handledNow = false;
        }
        // Example: an item with any other id sets handledNow to false and falls through to super.
        // A null item does the same.
        return handledNow ? handledNow : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With a navigator, super is never called, even when goBack fails, so the default back
        // behaviour doesn't run.
        if (navigator != null) {
            if (!navigator.goBack(FragmentNavigator.GoBackSource.KEY_BACK, null, null)) {
                TLALogger.debug("ActivityBase::[" + getClass().getName() + "]::onBackPressed: goBack not succeeded");
            }
        } else super.onBackPressed();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);

        writer.print(prefix);
        writer.print("ActivityBase[" + getClass().getName() + "]");
        writer.print(Integer.toHexString(System.identityHashCode(this)));
        writer.println(" state:");

        // The navigator's dump is indented two more spaces under this header.
        prefix += "  ";

        if (navigator != null) navigator.dump(prefix, fd, writer, args);
    }


    public FragmentNavigator getNavigator() {
        return navigator;
    }

    public TLAApplication getTLAApplication() {
        // Throws ClassCastException if the application class is not a TLAApplication.
        return (TLAApplication) getApplication();
    }

    public int getWindowBackgroundDrawableResId() {
        // Only a positive id is cached. Zero means not yet resolved, so each call tries again
        // until it succeeds, and no lookup happens once the activity is finishing.
        if (cachedBackgroundResId <= 0 && !isFinishing()) {
            final Resources.Theme theme = getTheme();
            if (theme == null) TLALogger.debug("ActivityBase::getWindowBackgroundDrawableResId: no theme");
            else {
                final TypedValue value = new TypedValue();
                // resolveRefs is false, so a reference stays unresolved and value.data holds the
                // drawable resource id. Anything else, such as a plain color, is only logged.
                if (!theme.resolveAttribute(android.R.attr.windowBackground, value, false))
                    TLALogger.debug("ActivityBase::getWindowBackgroundDrawableResId: not found attr");
                else if (value.type != TypedValue.TYPE_REFERENCE)
                    TLALogger.debug("ActivityBase::getWindowBackgroundDrawableResId: not a ref: " + value);
                else {
                    TLALogger.debug("ActivityBase::getWindowBackgroundDrawableResId: ref: " + value);
                    cachedBackgroundResId = value.data;
                }
            }
        }
        return cachedBackgroundResId;
    }


	/*
	 * Action bar fixture
	 */

    private void uninstallActionBarFixture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Clearing the container also makes the menu and overflow helpers return false after
            // destroy.
            actionBarContainer = null;
            try {
                getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            } catch (Exception e) {
                TLALogger.warn("ActivityBase::uninstallActionBarFixture: failed", e);
            }
        }
    }

    @TargetApi(11)
    private void installActionBarFixture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The listener is installed only from API 11 on, because setTranslationY is not
            // available earlier.
            getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);

            // look up the method used to disable the action bar show/hide animations
            try {
                // getDeclaredMethod looks only at the concrete action bar class, not its
                // superclasses. On failure the field stays null and onPostResume skips the call.
                showHideAnimationMethod = getSupportActionBar().getClass().getDeclaredMethod("setShowHideAnimationEnabled", new Class[]{boolean.class});
                showHideAnimationMethod.setAccessible(true);
            } catch (Throwable e) {
                TLALogger.warn("ActivityBase::installActionBarFixture: getting ActionBarImpl.SetShowHideAnimationEnabled method of [" + (getSupportActionBar() == null ? null : getSupportActionBar().getClass()) + "] failed", e);
            }
        }
    }


	/*
	 * Utilities
	 */

    private void determineActionBarContainerView() {
        // the action bar container is the ancestor of the action bar view that is a
        // direct child of the content view's parent
        final View content;
        final View decorView = getWindow().getDecorView();

        ViewUtils.dumpViewHierarchy(decorView, "");

        // Depth-first search for the first view whose class is a known action bar container.
        View tmp = findActionBarContainer(decorView);
        if (tmp == null) TLALogger.debug("ActivityBase::determineActionBarContainerView: no action bar container view");
        else if ((content = decorView.findViewById(android.R.id.content)) == null)
            TLALogger.debug("ActivityBase::determineActionBarContainerView: no content view");
        else {
            final ViewParent contentParentTmp = content.getParent();
            if (contentParentTmp == null)
                TLALogger.debug("ActivityBase::determineActionBarContainerView: no content parent");
            else if (!(contentParentTmp instanceof View))
                TLALogger.debug("ActivityBase::determineActionBarContainerView: content parent is not a view");
            else {
                final View contentParent = (View) contentParentTmp;
                // Walks up from the found container until the parent is the content view's parent.
                // The view reached is the direct child of that parent and becomes the container.
                // If a non-View parent such as the view root is hit first, there is no such
                // ancestor and tmp becomes null.
                while (true) {
                    if (tmp == null) {
                        tmp = null;
                        break;
                    } else {
                        final ViewParent par = tmp.getParent();
                        if (!(par instanceof View)) {
                            tmp = null;
                            break;
                        }
                        if ((View) par == contentParent) break;
                        tmp = (View) par;
                    }
                }
                if (tmp == null)
                    TLALogger.debug("ActivityBase::determineActionBarContainerView: no suitable action bar container found");
                else actionBarContainer = tmp;
            }
        }

        // The result is only logged here. When nothing is found the field is left as it was.
        if (actionBarContainer != null) {
            TLALogger.debug("ActivityBase::determineActionBarContainerView: id="
                    + Integer.toHexString(actionBarContainer.getId())
                    + " class[" + actionBarContainer.getClass() + "]");
        } else
            TLALogger.debug("ActivityBase::determineActionBarContainerView: not found");
    }

    /**
     * Pre-order search in child order. A matching view is returned without searching inside it.
     */
    private static View findActionBarContainer(final View view) {
        final View res;
        if (view == null) res = null;
        else if (isActionBarContainer(view)) res = view;
        else if (view instanceof ViewGroup) {
            res = null;
            final ViewGroup grp = (ViewGroup) view;
            View child;
            int k = 0;
            while (k < grp.getChildCount()) {
                if ((child = findActionBarContainer(grp.getChildAt(k++))) != null)
                    return child;
            }
        } else res = null;
        return res;
    }

    private static boolean isActionBarContainer(final View view) {
        final boolean res;
        if (view == null) res = false;
        else {
            // getCanonicalName gives null for anonymous or local classes, and equals then returns
            // false.
            final String clsName = view.getClass().getCanonicalName();
            res = "com.android.internal.widget.ActionBarContainer".equals(clsName) || "android.support.v7.widget.ActionBarContainer".equals(clsName);
        }
        return res;
    }


    public boolean isRootReady() {
        return stateController.isRootReady();
    }


    // a drawer layout implies the navigator
    private static int normalizeFlags(final int flags) {
        // Examples: 2 becomes 3, 6 becomes 7, and 1 or 4 stay as they are.
        return (flags & 2) != 0 ? (flags | 1) : flags;
    }


	/*
	 * Drawer handling
	 */

    protected void onLeftDrawerOpened() {
    }

    protected void onRightDrawerOpened() {
    }

    protected void onDrawerStateChanged() {
        // Invalidates the options menu so it is rebuilt after a drawer opens or closes.
        supportInvalidateOptionsMenu();
    }

    public final DrawerLayout getDrawerLayout() {
        final DrawerLayout res;
        // Returns null unless flag 2 is set. The two drawer getters below follow the same rule and
        // assume the drawer views are ListViews.
        if ((flags & 2) != 0)
            res = (DrawerLayout) findViewById(R.id.activity_base_content);
        else res = null;
        return res;
    }

    public final ListView getLeftDrawerView() {
        final ListView res;
        if ((flags & 2) != 0)
            res = (ListView) findViewById(R.id.activity_base_left_drawer);
        else res = null;
        return res;
    }

    public final ListView getRightDrawerView() {
        final ListView res;
        if ((flags & 2) != 0)
            res = (ListView) findViewById(R.id.activity_base_right_drawer);
        else res = null;
        return res;
    }

    public final android.support.v7.app.ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }


	/*
	 * Support for extra ui detection
	 */

    public void dismissActionBarPopups() {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Asks the action bar to close its options menu. Does nothing when there is no support
            // action bar.
            ab.closeOptionsMenu();
        }
    }

    public boolean hasActionBarMenuItem(final int id) {
        final boolean res;
        // Non-positive ids are treated as invalid, and without a container there is nothing to
        // search.
        if (id <= 0 || actionBarContainer == null) res = false;
        else res = findActionBarMenuItemView(id) != null;
        return res;
    }

    public boolean getActionBarMenuItemBounds(final int id, final Rect bounds, final boolean includeBasisOffset) {
        final boolean res;
        if (id <= 0 || actionBarContainer == null || bounds == null) res = false;
        else {
            final View view = findActionBarMenuItemView(id);
            if (view == null) res = false;
            else res = computeViewBounds(view, bounds, includeBasisOffset);
        }
        // On every failure path a given rect is emptied, so callers never read stale bounds.
        if (res) return true;
        if (bounds != null) bounds.setEmpty();
        return false;
    }

    public boolean clickOverflowButton() {
        final boolean res;
        if (actionBarContainer == null) res = false;
        else {
            final View v = findOverflowButtonView();
            if (v == null) res = false;
            else {
                // Simulates a user tap on the overflow button, which opens the overflow menu.
                v.performClick();
                res = true;
            }
        }
        return res;
    }

    public boolean getOverflowButtonBounds(final Rect bounds, final boolean includeBasisOffset) {
        final boolean res;
        if (actionBarContainer == null || bounds == null) res = false;
        else {
            final View view = findOverflowButtonView();
            if (view == null) res = false;
            else res = computeViewBounds(view, bounds, includeBasisOffset);
        }
        if (res) return true;
        if (bounds != null) bounds.setEmpty();
        return false;
    }

    /**
     * Takes the item's horizontal position and width with the container's top and height, so the
     * rect spans the whole bar height. includeBasisOffset picks screen coordinates over window
     * coordinates for both views. Example: an item at x 300 with width 48, and a container at top
     * 24 with height 56, give (300, 24, 348, 80).
     */
    private boolean computeViewBounds(final View view, final Rect rect, final boolean includeBasisOffset) {
        final boolean res;
        if (actionBarContainer == null || rect == null || view == null) res = false;
        else {
            final int[] xy = new int[2];
            if (includeBasisOffset) view.getLocationOnScreen(xy);
            else view.getLocationInWindow(xy);

            final int[] capacityXY = new int[2];
            if (includeBasisOffset) actionBarContainer.getLocationOnScreen(capacityXY);
            else actionBarContainer.getLocationInWindow(capacityXY);

            rect.left = xy[0];
            rect.top = capacityXY[1];
            rect.right = rect.left + view.getWidth();
            rect.bottom = rect.top + actionBarContainer.getHeight();

            res = true;
        }
        if (res) return true;
        if (rect != null) rect.setEmpty();
        return false;
    }

    private View findActionBarMenuItemView(final int id) {
        final View res;
        if (id <= 0 || actionBarContainer == null) res = null;
        else {
            View tmp = null;
            try {
                // Any reflection failure in the recursive search ends here and is reported as not
                // found.
                tmp = doFindActionBarMenuItemView(actionBarContainer, id);
            } catch (Throwable e) {
                TLALogger.error("findActionBarMenuItemViewById: failed", e);
            }
            res = tmp;
        }
        return res;
    }

    private View doFindActionBarMenuItemView(final View view, final int id) throws Exception {
        View res = null;
        if (view != null) {

            // fragile way to access the menu item of an ActionMenuItemView through reflection
            final Class<?> cls = view.getClass();
            final String clsName = cls.getCanonicalName();

            // only an ActionMenuItemView holds the menu item
            if (!"com.android.internal.view.menu.ActionMenuItemView".equals(clsName) && !"android.support.v7.view.menu.ActionMenuItemView".equals(clsName)) {
                // Other views are searched recursively through their children, and the first match
                // in child order wins.
                if (view instanceof ViewGroup) {
                    View child;
                    final ViewGroup grp = (ViewGroup) view;
                    int k = 0;
                    while (k < grp.getChildCount()) {
                        if ((child = doFindActionBarMenuItemView(grp.getChildAt(k++), id)) != null) {
                            res = child;
                            break;
                        }
                    }
                }
            } else {
                try {
                    // getItemData is looked up as a public method on the concrete class. The view
                    // matches only when the returned MenuItem has the requested id.
                    final Method m = cls.getMethod("getItemData");
                    Object o = m.invoke(view);
                    if (o instanceof MenuItem) {
                        final MenuItem item = (MenuItem) o;
                        res = item.getItemId() == id ? view : null;
                    } else res = null;
                } catch (Throwable e) {
                    TLALogger.error("doFindActionBarMenuItemViewById: failed", e);
                    // Rethrowing stops the whole search at the first reflection failure instead of
                    // skipping that view.
                    throw new Exception("doFindActionBarMenuItemViewById failed", e);
                }
            }
        }
        return res;
    }

    private View findOverflowButtonView() {
        final View res;
        if (actionBarContainer == null) res = null;
        else {
            View tmp = null;
            try {
                tmp = doFindOverflowButtonView(actionBarContainer);
            } catch (Throwable e) {
                TLALogger.error("doFindActionBarEllipsisButtonView: failed", e);
            }
            res = tmp;
        }
        return res;
    }

    private View doFindOverflowButtonView(final View view) {
        final View res;
        if (view == null) res = null;
        else {
            final String clsName = view.getClass().getCanonicalName();
            // Nested classes show up in canonical names with a dot, so these strings name the
            // inner OverflowMenuButton classes.
            if ("android.widget.ActionMenuPresenter.OverflowMenuButton".equals(clsName) || "android.support.v7.widget.ActionMenuPresenter.OverflowMenuButton".equals(clsName)) res = view;
            else {
                // Other classes whose names contain "Overflow" are only logged as a clue and are
                // never returned.
                if (!CommonUtils.isEmpty(clsName) && clsName.contains("Overflow"))
                    TLALogger.debug("doFindActionBarEllipsisButtonView: cls with overflow[" + clsName + "]");

                if (view instanceof ViewGroup) {
                    View child;
                    final ViewGroup grp = (ViewGroup) view;
                    int k = 0;
                    for (; ; ) {
                        if (k >= grp.getChildCount()) {
                            res = null;
                            break;
                        }
                        if ((child = doFindOverflowButtonView(grp.getChildAt(k++))) != null) {
                            res = child;
                            break;
                        }
                    }
                } else res = null;
            }
        }
        return res;
    }


	/*
	 * Theme
	 */

    public static boolean isLightTheme(final Context context) {
        final TypedValue value = new TypedValue();
        // References are resolved. The result is false when the attribute is missing or its data
        // is zero.
        return context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0;
    }

    public final int getThemeColor(int resId) {
        final TypedArray arr = obtainStyledAttributes(new int[]{resId});
        try {
            // Falls back to 0 when the attribute doesn't resolve to a color. The array is recycled
            // in finally even if getColor throws.
            return arr.getColor(0, 0);
        } finally {
            arr.recycle();
        }
    }

    @SuppressWarnings("deprecation")
    protected final void setActionBarBackgroundResource(final int resId) {
        // Does nothing when no container was found.
        if (actionBarContainer != null)
            ViewUtils.setBackgroundColorCompat(actionBarContainer, resId);
    }
}
