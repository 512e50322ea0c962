/*
 * Shows the channel-arrange hint over the first visible item of FragmentArrangeChannel.
 * canShowHint allows it only when there are items and the fragment is not loading, animating, busy
 * or showing a dialog. showHint finds the first item's view and measures it through the provider.
 * It then picks where the arrow and text go: left or right of the target if there is room,
 * otherwise centred, and below the target unless that overflows. A fully built item is handed back
 * with prepareEnd; a view that was created but left unfinished is cancelled.
 */
package com.raldator.android.fragments;

import android.content.res.Resources;
import android.graphics.RectF;

import com.raldator.android.R;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ViewHintTextAndArrow;
import com.raldator.android.views.ViewHintTextAndArrowBase;
import com.raldator.android.views.ViewListScenes;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class ArrangeChannelHintOwner extends BaseFragment.FragmentHintHost {

    ArrangeChannelHintOwner(
            FragmentArrangeChannel aChannel)
    {
        // Qualified superclass call: FragmentHintHost is an inner class of BaseFragment, so it
        // must be bound to this fragment instance.
        aChannel.super();

        channel = aChannel;
    }

    @Override
    public boolean canShowHint() {
        return super.canShowHint() &&
                !CommonUtils.isEmpty(channel.visibleItems) &&
                !channel.isRemoteLoading() &&
                !channel.isItemAnimating() &&
                !channel.hasDialog() &&
                !channel.isBusy();
    }

    @Override
    public void showHint(HintHelper.HintViewProvider_Interface provider) {
        Hint myHint = null;
        ViewHintTextAndArrow myHintView = null;

        // Each nested check below can stop the build; myHint stays null unless every step
        // succeeds.
        if (getHintManager().canShow(Hint.CHANNEL_ARRANGE)) {
            if (channel.canMove()) {
                // Targets the first item only; canShowHint has already ruled out an empty
                // visibleItems, so get(0) is in range.
                TLObjectBrief briefSceneObj = ((FragmentArrangeChannel.ListItemState) channel.visibleItems.get(0)).object.getBrief();

                // A null holder means the item has no view at the moment, so no hint is built.
                ViewListScenes.SceneHolder holderSceneObj = channel.findSceneView(briefSceneObj);

                if (holderSceneObj == null) {
                    TLALogger.debug("FragmentArrangeChannel::mHelperHintOwner::showHint: 1st upload - target view not found for obj: " + CommonUtils.describe(briefSceneObj));
                } else {
                    // The list is scrolled to its top before the target rectangle is requested.
                    channel.getListView().scrollTo(0, 0);

                    RectF
                        rV = provider.getHintRect(holderSceneObj.getView());
                    if (rV == null) {
                        TLALogger.debug("FragmentArrangeChannel::mHelperHintOwner::showHint: 1st upload - no visible rectangle for target view");
                    } else {
                        Resources
                            res = channel.getResources();

                        myHintView = provider.createTextAndArrow();
                        if (myHintView != null) {
                            ViewHintTextAndArrowBase.ArrowTextItem si = myHintView.createItem(channel.getString(R.string.hint_channel_arrange));
                            if (si != null) {
                                float
                                        dPad        = res.getDimension(R.dimen.screen_user_scenes_hint_text_pad),
                                        dSpikePadH  = res.getDimension(R.dimen.screen_user_scenes_hint_spike_pad_horz),
                                        dSpikePadV  = res.getDimension(R.dimen.screen_user_scenes_hint_spike_pad_vert);
                                // dSpikeDX is the horizontal room the arrow needs beside the
                                // target; dSpikeDY is the vertical room for arrow, padding and
                                // spike. E.g. arrowSize.x 20 and dSpikePadH 8 give dSpikeDX 28.
                                float
                                        dSpikeDX = myHintView.style.arrowSize.x + dSpikePadH,
                                        dSpikeX,
                                        dSpikeDY = myHintView.style.arrowSize.y + dPad + si.spike.size.y,
                                        dSpikeY;
                                // Stays null when the arrow fits on neither side, which later
                                // makes the vertical choice decide the arrow side.
                                Boolean
                                        bTop = null;
                                boolean
                                        bBelow = true;

                                // E.g. padding.left 16, dSpikeDX 28 and rV.left 60: 44 <= 60, so
                                // dSpikeX becomes 60 - 8 = 52. Both side cases flip dSpikePadV
                                // negative.
                                if (myHintView.layout.padding.left + dSpikeDX <= rV.left) {                      // text fits left of the target
                                    dSpikePadV = -dSpikePadV;
                                    dSpikeX = rV.left - dSpikePadH;
                                    bTop    = false;
                                }
                                else if (dSpikeDX + rV.right <= myHintView.layout.padding.right) {               // text fits right of the target
                                    dSpikePadV = -dSpikePadV;
                                    dSpikeX = dSpikePadH + rV.right;
                                    bTop    = true;
                                }
                                else {
                                    // When neither side fits, dSpikePadV keeps its positive value.
                                    dSpikeX = rV.centerX();
                                }

                                float
                                        dSpikeFullDY = dSpikeDY + dSpikePadV;

                                // Below is the default; it is rejected only when the target's
                                // bottom plus the full vertical need passes the layout height.
                                if (!(rV.bottom + dSpikeFullDY <= myHintView.layout.size.y)) {
                                    // E.g. dSpikeDY 60 and dSpikePadV -6 give 54; with rV.bottom
                                    // 700 and height 740, 754 overflows, and rV.top 640 >= 54, so
                                    // the hint goes above.
                                    if (rV.top >= dSpikeFullDY) {
                                        bBelow = false;
                                    }
                                    else {                                                                      // no room above either - shrink the target rectangle
                                        // rV is changed in place, so the hole drawn from it below
                                        // is shortened as well.
                                        rV.bottom = myHintView.layout.size.y - dSpikeFullDY;
                                    }
                                }

                                // In the example above, dSpikeY = 640 - (-6) = 646.
                                dSpikeY = bBelow ? dSpikePadV + rV.bottom : rV.top - dSpikePadV;

                                // The side flag comes from the horizontal choice when one was
                                // made, otherwise from whether the hint is below.
                                Boolean
                                        bSide = bTop == null ? Boolean.valueOf(bBelow) : bTop;

                                // The target rectangle becomes the hole cut out of the hint
                                // overlay, with the configured corner radius.
                                si.setRoundRectHole(
                                        rV,
                                        res.getDimension(R.dimen.screen_user_scenes_hint_rect_radius));
                                si.setArrow(
                                        ViewHintTextAndArrowBase.ArrowType.forFlags(bSide.booleanValue(), bBelow),
                                        dSpikeX,
                                        dSpikeY,
                                        myHintView.style);
                                si.layoutSpike(myHintView.layout.padding, dPad);
                                myHintView.addItem(si);

                                myHint = Hint.CHANNEL_ARRANGE;
                            }
                        }
                    }
                }
            }            
        }

        // If a view was created but no item was added, it is cancelled; if no view was created,
        // nothing is sent to the provider.
        if (myHint != null) {
            provider.prepareEnd(myHintView, myHint);
        }
        else if (myHintView != null) {
            provider.prepareCancel(myHintView);
        }
    }

    //[data]
    final FragmentArrangeChannel channel;
}
