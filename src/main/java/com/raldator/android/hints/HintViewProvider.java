/*
 * Turns HintHelper's owner into concrete hint views. Each create method picks a creator and calls
 * createView, which checks the container and activity, builds the view, attaches the helper's
 * listener and runs the in-container or dialog preparation. prepareEnd finishes the view, shows
 * its dialog if it has one and records the hint as current in the helper. prepareCancel drops a
 * view, and getHintRect places an anchor inside the container's padded area.
 */
package com.raldator.android.hints;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.ViewHintGeneric;
import com.raldator.android.views.ViewHintTextAndArrow;
import com.raldator.android.views.ViewHintTextAndArrowAction;
import com.raldator.android.views.ViewHintTextAndIcon;
import com.raldator.android.views.ViewHintUpgradeNews;

class HintViewProvider implements HintHelper.HintViewProvider_Interface {
    final HintHelper helper;

    HintViewProvider(HintHelper helper) {
        this.helper = helper;
    }

    @Override
    public ViewHintTextAndArrow createTextAndArrow() {
        // The cast holds because each creator returns its matching view type.
        return (ViewHintTextAndArrow) createView(arrowCreator, false);
    }

    @Override
    public ViewHintTextAndArrowAction createTextAndArrowAction() {
        // Always prepared in dialog mode, so this view type needs no container.
        return (ViewHintTextAndArrowAction) createView(arrowActionCreator, true);
    }

    @Override
    public ViewHintTextAndIcon createTextAndIcon() {
        return (ViewHintTextAndIcon) createView(iconCreator, false);
    }

    @Override
    public ViewHintUpgradeNews createUpgradeNews(boolean forDialog) {
        return (ViewHintUpgradeNews) createView(newsCreator, forDialog);
    }

    /**
     * The do/while(false) block works as a breakable block: any failure leaves v null and the
     * method returns null. Only a view that was created and then failed preparation is dismissed;
     * earlier failures create nothing.
     */
    private ViewHintGeneric createView(HintHelper.HintViewCreator creator, boolean forDialog) {
        ViewHintGeneric.Listener listener = helper.mListenerView;
        ViewHintGeneric v = null;
        ViewHintGeneric err = null;

        do {
            if (creator == null) {
                TLALogger.debug("HintHelper::mCreator::prepareBegin: no hint view creator");
                break;
            }

            ViewGroup vgroup = null;
            // Dialog-mode views skip this check, so they can be built without a container.
            if (!forDialog) {
                View fc = helper.owner.getContainerView();
                if (fc == null) {
                    TLALogger.debug("HintHelper::mCreator::prepareBegin: no container");
                    break;
                } else if (!(fc instanceof ViewGroup)) {
                    TLALogger.debug("HintHelper::mCreator::prepareBegin: container is not a group");
                    break;
                }
                vgroup = (ViewGroup) fc;
            }

            final Activity activity = helper.owner.getActivity();
            if (activity == null) {
                TLALogger.debug("HintHelper::mCreator::prepareBegin: no activity");
                break;
            }

            v = creator.create(activity);
            // Set before preparation, so events raised during prepareBegin already reach the
            // helper.
            v.setListener(listener);

            if (!forDialog) {
                if (!v.prepareBegin(vgroup)) {
                    TLALogger.debug("HintHelper::mCreator::prepareBegin: prepareBegin failed");
                    err = v;
                    v = null;
                }
            } else {
                if (!v.prepareBeginForDialog()) {
                    TLALogger.debug("HintHelper::mCreator::prepareBegin: prepareBeginForDialog failed");
                    err = v;
                    v = null;
                }
            }
        } while (false);

        if (err != null) {
            err.dismiss();
        }
        return v;
    }

    @Override
    public boolean prepareEnd(ViewHintGeneric v, Hint hint) {
        TLALogger.debug("HintHelper::mCreator::prepareEnd: hint=" + hint + " has.v=" + (v != null));

        boolean result = false;
        do {
            if (hint == null) {
                TLALogger.debug("HintHelper::mCreator::prepareEnd: no hint");
                break;
            };
            if (v == null) {
                TLALogger.debug("HintHelper::mCreator::prepareEnd: no view");
                break;
            }

            if (!v.prepareEnd()) {
                TLALogger.debug("HintHelper::mCreator::prepareEnd: view.prepareEnd failed");
                break;
            }

            // A dialog-based view also needs the owner to show its dialog; if that fails, the hint
            // is not recorded.
            if (v.isForDialog()) {
                if (!helper.owner.showDialog(v.getDialog())) {
                    TLALogger.debug("HintHelper::mCreator::prepareEnd: owner.showDialog failed");
                    break;
                }
            }

            // This is the only place that marks a hint as current; it also restarts the spam
            // interval.
            helper.mCurrentHint = hint;
            helper.mLastShownAt = HintHelper.now();
            result = true;
        } while (false);
        if (!result && v != null) {
            v.dismiss();
        }
        return result;
    }

    @Override
    public void prepareCancel(ViewHintGeneric v) {
        TLALogger.debug("HintHelper::mCreator::prepareCancel: has.v=" + (v != null));
        if (v != null) {
            v.dismiss();
        }
    }

    @Override
    public RectF getHintRect(View v) {
        RectF rect = null;
        Rect r = new Rect();
        final View container = helper.owner.getContainerView();
        if (ViewUtils.computeVisibleRect(v, container, r)) {
            Rect rc = new Rect();
            rc.left = container.getPaddingLeft();
            rc.top = container.getPaddingTop();
            rc.right = container.getWidth() - container.getPaddingRight();
            rc.bottom = container.getHeight() - container.getPaddingBottom();

            // intersect() replaces r with the overlap only when the two rectangles overlap.
            if (r.intersect(rc)) {
                r.offset(-rc.left, -rc.top);
                rect = new RectF(r);
            }
        }
        return rect;
    }

    private final HintHelper.HintViewCreator arrowCreator;
    private final HintHelper.HintViewCreator arrowActionCreator;
    private final HintHelper.HintViewCreator iconCreator;
    private final HintHelper.HintViewCreator newsCreator;

    {
        // Instance initializers run before the constructor body assigns helper, so the creators
        // receive only this provider and must not reach helper while it is being constructed.
        arrowCreator = new HintTextAndArrowCreator(this);
        arrowActionCreator = new HintTextAndArrowActionCreator(this);
        iconCreator = new HintTextAndIconCreator(this);
        newsCreator = new HintUpgradeNewsCreator(this);
    }
}
