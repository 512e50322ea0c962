/*
 * Builds the image-source hint for FragmentCreateScene. It measures the gallery button, plus the
 * camera button when hasCamera is set and the flickr button when flickrEnabled is set. It then
 * adds one hint item per button to a text-and-arrow view. A missing rectangle or item leaves the
 * hint unfinished, and an already created view is then cancelled through the provider.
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

class CreateSceneHintOwner extends BaseFragment.FragmentHintHost {
    CreateSceneHintOwner(FragmentCreateScene aScene) {
        // Qualified superclass call: FragmentHintHost is an inner class of BaseFragment, so it
        // must be bound to this fragment instance.
        aScene.super();

        scene = aScene;
    }

    @Override
    public void showHint(HintHelper.HintViewProvider_Interface provider) {
        Hint myHint = null;
        ViewHintTextAndArrow myHintView = null;

        if (getHintManager().canShow(Hint.CHOOSE_IMAGE)) {
            RectF
                    rc0 = null,
                    rc1 = null,
                    rc2 = null;

            rc0 = provider.getHintRect(scene.galleryButton());
            if (rc0 == null) {
                TLALogger.debug("FragmentCreateScene::mHelperHintOwner::showHint: choose image - no visible rectangle for gallery");
            } else {
                if (scene.hasCamera) {
                    rc1 = provider.getHintRect(scene.cameraButton());
                    if (rc1 == null) {
                        TLALogger.debug("FragmentCreateScene::mHelperHintOwner::showHint: choose image - no visible rectangle for camera");
                        // Clearing rc0 acts as the failure flag; every later step checks rc0 and
                        // gives up on the whole hint.
                        rc0 = null;
                    }
                }

                if (rc0 != null && scene.flickrEnabled) {
                    rc2 = provider.getHintRect(scene.flickrButton());
                    if (rc2 == null) {
                        TLALogger.debug("FragmentCreateScene::mHelperHintOwner::showHint: choose image - no visible rectangle for flickr");
                        rc0 = null;
                    }
                }

                if (rc0 != null) {
                    Resources res = scene.getResources();

                    float dPadV = res.getDimension(R.dimen.screen_create_scene_hint_rect_pad);
                    float dRadius = res.getDimension(R.dimen.screen_create_scene_hint_rect_radius);

                    // A negative inset grows each rectangle by dPadV on every side, e.g. a 100x40
                    // button with dPadV 8 becomes 116x56.
                    rc0.inset(-dPadV, -dPadV);
                    if (rc1 != null) {
                        rc1.inset(-dPadV, -dPadV);
                    }
                    if (rc2 != null) {
                        rc2.inset(-dPadV, -dPadV);
                    }

                    myHintView = provider.createTextAndArrow();
                    if (myHintView != null) {
                        ViewHintTextAndArrowBase.ArrowTextItem si =
                                myHintView.createItem(scene.getString(R.string.hint_choose_image_gallery));
                        if (si != null) {
                            si.setRoundRectHole(rc0, dRadius);
                            // The gallery arrow is anchored left of and below the gallery
                            // rectangle's top-left corner, offset by arrowPad.
                            si.setArrow(ViewHintTextAndArrowBase.ArrowType.BOTTOM_RIGHT,
                                    rc0.left - myHintView.style.arrowPad.x,
                                    rc0.top + myHintView.style.arrowPad.y,
                                    myHintView.style);
                            si.layoutSpike(myHintView.layout.padding, myHintView.style.spikePad.y);
                            myHintView.addItem(si);

                            if (rc1 != null) {
                                si = myHintView.createItem(scene.getString(R.string.hint_choose_image_camera));
                                // A camera item that cannot be created fails the whole hint, even
                                // though the gallery item was already added.
                                if (si == null) {
                                    rc0 = null;
                                } else {
                                    si.setRoundRectHole(rc1, dRadius);
                                    // The camera arrow is anchored right of and above the camera
                                    // rectangle's bottom-right corner, offset by arrowPad.
                                    si.setArrow(ViewHintTextAndArrowBase.ArrowType.TOP_LEFT,
                                            rc1.right + myHintView.style.arrowPad.x,
                                            rc1.bottom - myHintView.style.arrowPad.y,
                                            myHintView.style);
                                    si.layoutSpike(myHintView.layout.padding, myHintView.style.spikePad.y);
                                    myHintView.addItem(si);
                                }
                            }

                            if (rc0 != null) {
                                if (rc2 != null) {
                                    // The flickr button gets only a highlighted hole, with
                                    // single-space text and no arrow.
                                    si = myHintView.createItem(" ");
                                    if (si != null) {
                                        si.setRoundRectHole(rc2, dRadius);
                                        myHintView.addItem(si);

                                        myHint = Hint.CHOOSE_IMAGE;
                                    }
                                } else {
                                    // Without a flickr button, the hint is complete once the
                                    // gallery item, and the camera item if required, are added.
                                    myHint = Hint.CHOOSE_IMAGE;
                                }
                            }
                        }
                    }
                }
            }
        }

        // If a view was created but the hint was not completed, it is cancelled; if no view was
        // created, nothing is sent to the provider.
        if (myHint != null) {
            provider.prepareEnd(myHintView, myHint);
        }
        else if (myHintView != null) {
            provider.prepareCancel(myHintView);
        }
    }

    final FragmentCreateScene scene;
};
