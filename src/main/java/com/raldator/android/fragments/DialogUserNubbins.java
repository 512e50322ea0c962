/*
 * Builds a picker dialog that shows the logged-in user's nubbins in a grid and reports the chosen
 * one through a callback. createDialog first checks that the fragment is activated and that a
 * brief is active. It then sizes the grid's list view from the screen metrics and sets a
 * controller as the dialog's show listener. The controller owns the HelperViewUserNubbins: it
 * attaches the helper on the first show, serves the helper's load and view requests from the app's
 * data provider and inflater, and detaches it once run is called. A selection calls the callback
 * before the dialog is dismissed.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.HelperViewUserNubbins;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

public class DialogUserNubbins {

    /**
     * Receives the picked nubbin with its bitmap and side size, passed on unchanged from
     * HelperViewUserNubbins through setNubbinBitmap.
     */
    public interface NubbinSelectedCallback {
        void onNubbinChosen(TLNubbin nubbin, Bitmap bitmap, float sideSize);
    }

    /**
     * Returns null when the fragment is not activated or no brief is active. Otherwise the pair
     * holds the created, not yet shown dialog and its controller, whose type is hidden behind the
     * wildcard.
     */
    public static Pair<AlertDialog, ?> createDialog(NubbinSelectedCallback callback,
                                                                       final BaseFragment fragment) {
        Dialog dialog = null;
        DialogUserNubbinsController controller = null;

        if (!fragment.isActivated()) {
            TLALogger.debug("DialogUserNubbins::createDialog: fragment not activated");
        } else {
            TLObjectBrief brief = fragment.getApp().getConnector().getBriefIfActive(false);

            if (brief == null) {
                TLALogger.debug("DialogUserNubbins::createDialog: no user logged in");
            } else {
                controller = new DialogUserNubbinsController(callback, brief, fragment.getAppActivity());

                // calculate optimal layout
                {
                    Resources res = controller.getResources();

                    DisplayMetrics metrics = res.getDisplayMetrics();
                    int minScreenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

                    int padHorz = res.getDimensionPixelOffset(R.dimen.usernubbins_outer_pad_horz);
                    int padVert = res.getDimensionPixelOffset(R.dimen.usernubbins_outer_pad_vert);
                    int itemPadHorz = res.getDimensionPixelOffset(R.dimen.usernubbins_inner_pad_horz);
                    int itemPadVert = res.getDimensionPixelOffset(R.dimen.usernubbins_inner_pad_vert);
                    int itemSize = res.getDimensionPixelOffset(R.dimen.usernubbins_item_size);

                    // Columns are how many items with inner gaps fit the shorter screen side minus
                    // the outer padding, less one, kept within 1..5. For example, side 1080,
                    // padHorz 32, itemPadHorz 16 and itemSize 160 give (1080-64+16)/176 = 5, minus
                    // 1 = 4 columns.
                    int gridColCount = Math.min(Math.max(1, (minScreenWidth - 2 * padHorz + itemPadHorz) / (itemSize + itemPadHorz) - 1), 5);
                    TLALogger.debug("DialogUserNubbins::createDialog: col.cnt=" + gridColCount);

                    RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams) HelperViewUserNubbins.findListView(controller.contentView).getLayoutParams();
                    // The height reserves as many rows as there are columns, plus outer padding
                    // above and below. With 4 columns, padVert 24, itemPadVert 16 and itemSize 160
                    // it is 48 + 640 + 48 = 736 pixels.
                    listViewLayoutParams.height = 2 * padVert + (gridColCount * itemSize + (gridColCount - 1) * itemPadVert);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(controller.fragment);
                builder.setTitle(R.string.usernubbins_title_choose);
                builder.setView(controller.contentView);

                // Kept in the controller so that setNubbinBitmap can dismiss the dialog and run
                // can drop it.
                controller.dialog = dialog = builder.create();

                // The helper is attached only when the dialog first shows, so a dialog that is
                // created but never shown starts no loading.
                controller.dialog.setOnShowListener(controller);
            }
        }

        return (dialog != null) ? new Pair<AlertDialog, Object>((AlertDialog) dialog, controller) : null;
    }

    /**
     * Serves as the dialog's show listener, as the helper's host, and as an Action whose run tears
     * the picker down. The shown and dismissed flags together decide whether the helper counts as
     * attached.
     */
    private static class DialogUserNubbinsController implements DialogInterface.OnShowListener, HelperViewUserNubbins.Host, Action {
        public final NubbinSelectedCallback callback;
        public final TLObjectBrief brief;
        public final ActivityBase fragment;

        public final HelperViewUserNubbins helper;

        public Dialog dialog;
        public View contentView;

        private boolean shown;
        private boolean dismissed;

        /**
         * Inflating with a null parent raises the lint warning suppressed here; the view only gets
         * a parent once the dialog adds it.
         */
        @SuppressLint("InflateParams")
        public DialogUserNubbinsController(NubbinSelectedCallback callback, TLObjectBrief brief, ActivityBase fragment) {
            this.callback = callback;

            this.brief = brief;
            this.fragment = fragment;

            // The helper holds only this host until onShow attaches it to contentView.
            this.helper = new HelperViewUserNubbins(this, null);
            this.contentView = this.fragment.getTLAApplication().applyAppFonts(this.fragment.getLayoutInflater().inflate(R.layout.dialog_user_nubbins, null, false));
        }

        @Override
        public Resources getResources() {
            return fragment.getResources();
        }

        @Override
        public Activity getActivity() {
            return this.fragment;
        }

        @Override
        public LoadResult requestItems(TLObjectBrief brief, Sender sender, boolean withExtras) {
            return this.fragment.getTLAApplication().getDataProvider().getUserNubbins(brief, sender, withExtras);
        }

        @Override
        public LoadResult requestByKey(String itemKey, Sender sender) {
            return this.fragment.getTLAApplication().getDataProvider().getBitmapFromNetwork(itemKey, sender);
        }

        @Override
        public View createView(int resource, ViewGroup parent) {
            return this.fragment.getTLAApplication().applyAppFonts(fragment.getLayoutInflater().inflate(resource, parent, false));
        }

        /**
         * The shown flag limits attach and setParams to the first show, even if the listener fires
         * again.
         */
        @Override
        public void onShow(DialogInterface dialog) {
            if (!this.shown) {
                this.shown = true;

                this.helper.attach(this.contentView);
                this.helper.setParams(this.brief);
            }
        }

        /**
         * Drops the dialog reference and marks the controller dismissed. Loading is stopped and
         * the helper detached only if it was attached, so a second call, or a call before any
         * show, leaves the helper alone.
         */
        @Override
        public void run() {
            this.dialog = null;

            boolean couldDetach = this.shown && !this.dismissed;
            this.dismissed = true;

            // detach from old views
            if (couldDetach) {
                this.helper.stopLoading();
                this.helper.detach();
            }
        }

        /**
         * The callback runs before dismissal. Dismissal is skipped before the first show, after
         * run has cleared the dialog, or after the controller is marked dismissed.
         */
        @Override
        public void setNubbinBitmap(TLNubbin nubbin, Bitmap image, float sideSize) {
            this.callback.onNubbinChosen(nubbin, image, sideSize);
            if ((this.dialog != null) && (this.shown && !this.dismissed)) {
                this.dialog.dismiss();
            }
        }

        /**
         * True only between the first show and the first run call.
         */
        @Override
        public boolean isAttached() {
            return this.shown && !this.dismissed;
        }
    }
}
