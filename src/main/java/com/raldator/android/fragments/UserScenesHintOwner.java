/*
 * Chooses and lays out at most one onboarding hint for the user-scenes fragment, and reacts when a
 * hint ends. canShowHint allows a hint only while the fragment is idle: current user, a non-empty
 * visible list, and no loading, animation, pending image check, upload, dialog, modal task or
 * refresh. showHint tries, in order, the scene-sample arrow in sample mode, the create-scene
 * action hint, and then, outside sample mode, the first-upload arrow followed by the news banner.
 * It reports its pick through provider.prepareEnd, or through prepareCancel for a view it built
 * but could not use. onHintFinished reloads content, queues a delayed message or opens scene
 * creation, depending on the hint and the answer.
 */
package com.raldator.android.fragments;

import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.AppCounters;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ViewHintGeneric;
import com.raldator.android.views.ViewHintTextAndArrow;
import com.raldator.android.views.ViewHintTextAndArrowAction;
import com.raldator.android.views.ViewHintTextAndArrowBase;
import com.raldator.android.views.ViewHintUpgradeNews;
import com.raldator.android.views.ViewListScenes;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class UserScenesHintOwner extends BaseFragment.FragmentHintHost
{
    final FragmentUserScenes scenes;

    /**
     * Qualified super call: FragmentHintHost is an inner class of BaseFragment, so the fragment is
     * passed as its enclosing instance.
     */
    UserScenesHintOwner(FragmentUserScenes scenes) { scenes.super(); this.scenes = scenes; }

    @Override
    public boolean canShowHint()
    {
        // Every condition must hold, and a non-empty visibleItems is what lets showHint read index
        // 0 without a bounds check. scheduleImagesCheck is called each time this is evaluated, and
        // a true result blocks the hint.
        return super.canShowHint() && scenes.currentUser && !CommonUtils.isEmpty(scenes.visibleItems) && !scenes.isLoadingItems() && !scenes.isItemAnimating() && !FragmentUserScenes.scheduleImagesCheck(scenes, false, true) && !scenes.isUploadScheduled() && !scenes.hasDialog() && !scenes.hasModalTask() && !scenes.contentView.isRefreshing();
    }

    @Override
    public void showHint(HintHelper.HintViewProvider_Interface provider)
    {
        // view holds any hint view the provider built, and hint is set only once that view is
        // fully configured. At the end a non-null hint goes to prepareEnd, while a view left
        // without a hint goes to prepareCancel.
        ViewHintGeneric view = null;
        Hint hint = null;
        // Labeled block, so the first-upload branch can skip the news hint with break findHint.
        findHint:
        {
            // Once this branch is entered, a failure at any step ends with no hint. If sample mode
            // is off or SCENE_SAMPLE cannot be shown, GO_CREATE is tried next.
            if(scenes.sampleMode && getHintManager().canShow(Hint.SCENE_SAMPLE))
            {
                // Targets the first visible item, which canShowHint guarantees exists.
                TLObjectBrief brief = ((FragmentUserScenes.SceneItem)scenes.visibleItems.get(0)).object.getBrief();
                ViewListScenes.SceneHolder holder = FragmentUserScenes.findSceneView(scenes, brief);
                if(holder == null)
                {
                    TLALogger.debug((new StringBuilder()).append("FragmentUserScenes::mHelperHintOwner::showHint: scene sample - target view not found for scene: ").append(CommonUtils.describe(brief)).toString());
                    view = null;
                } else
                {
                    // Scrolls the list to the top before asking for the target's rectangle, so the
                    // measured position matches the scrolled list.
                    scenes.getListView().scrollTo(0, 0);
                    RectF rect = provider.getHintRect(holder.getContentView());
                    if(rect == null)
                    {
                        TLALogger.debug("FragmentUserScenes::mHelperHintOwner::showHint: scene sample - no visible rectangle for target view");
                        view = null;
                    } else
                    {
                        Resources resources = scenes.getResources();
                        ViewHintTextAndArrow arrowHint = provider.createTextAndArrow();
                        // If the provider returns no view, view stays null and nothing needs
                        // cancelling; a view created without an item is cancelled at the end.
                        if(arrowHint == null)
                        {
                            view = arrowHint;
                        } else
                        {
                            ViewHintTextAndArrowBase.ArrowTextItem item = arrowHint.createItem(scenes.getString(R.string.hint_scene_sample));
                            if(item == null)
                            {
                                view = arrowHint;
                            } else
                            {
                                float textPad = resources.getDimension(R.dimen.screen_user_scenes_hint_text_pad);
                                float spikePadHorz = resources.getDimension(R.dimen.screen_user_scenes_hint_spike_pad_horz);
                                float spikePadVert = resources.getDimension(R.dimen.screen_user_scenes_hint_spike_pad_vert);
                                // sideSpace is the horizontal room an arrow needs beside the
                                // target, and textHeight is the vertical room for the arrow,
                                // padding and text. Example with arrowSize (40, 30), spikePadHorz
                                // 8, textPad 10 and spike height 50: sideSpace = 48 and textHeight
                                // = 90.
                                float sideSpace = arrowHint.style.arrowSize.x + spikePadHorz;
                                float textHeight = arrowHint.style.arrowSize.y + textPad + item.spike.size.y;
                                float arrowX;
                                Boolean sideDirection;
                                // Side placement is tried first, left then right, with
                                // padding.left and padding.right used as the outer usable x
                                // bounds. A side arrow negates spikePadVert, which shrinks the
                                // vertical space needed. Continuing the example with padding.left
                                // 16 and rect.left 100: 64 <= 100, so the arrow goes on the left
                                // at arrowX 92, and spikePadVert 12 becomes -12.
                                if(arrowHint.layout.padding.left + sideSpace <= rect.left)
                                {
                                    spikePadVert = -spikePadVert;
                                    sideDirection = Boolean.valueOf(false);
                                    arrowX = rect.left - spikePadHorz;
                                } else
                                if(sideSpace + rect.right <= arrowHint.layout.padding.right)
                                {
                                    spikePadVert = -spikePadVert;
                                    sideDirection = Boolean.valueOf(true);
                                    arrowX = rect.right + spikePadHorz;
                                } else
                                {
                                    // No room at either side, so the arrow is centred horizontally
                                    // on the target and its direction comes from the vertical
                                    // choice below.
                                    arrowX = rect.centerX();
                                    sideDirection = null;
                                }
                                // Example: 90 + (-12) = 78 for a side arrow, or 90 + 12 = 102 for
                                // a centred one.
                                float verticalSpace = textHeight + spikePadVert;
                                boolean below;
                                float arrowY;
                                Boolean direction;
                                // Prefer text below the target, then above; padding.bottom is the lowest
                                // usable coordinate.
                                if(rect.bottom + verticalSpace <= arrowHint.layout.padding.bottom)
                                    below = true;
                                else
                                if(rect.top >= verticalSpace)
                                {
                                    below = false;
                                } else
                                {
                                    // not enough room either way: shrink the target rectangle so the text fits below
                                    rect.bottom = arrowHint.layout.padding.bottom - verticalSpace;
                                    below = true;
                                }
                                // arrowY sits spikePadVert past the chosen edge. In the example,
                                // with rect.bottom 500 and padding.bottom 600, 578 <= 600 picks
                                // below, and arrowY = 500 - 12 = 488.
                                if(below)
                                    arrowY = spikePadVert + rect.bottom;
                                else
                                    arrowY = rect.top - spikePadVert;
                                // A side arrow keeps its side flag, so the example gives
                                // forFlags(false, true); a centred arrow uses the below flag, so
                                // forFlags receives the same value twice.
                                if(sideDirection == null)
                                    direction = Boolean.valueOf(below);
                                else
                                    direction = sideDirection;
                                // Uses rect after any bottom adjustment made above.
                                item.setRoundRectHole(rect, resources.getDimension(R.dimen.screen_user_scenes_hint_rect_radius));
                                item.setArrow(ViewHintTextAndArrowBase.ArrowType.forFlags(direction.booleanValue(), below), arrowX, arrowY, arrowHint.style);
                                item.layoutSpike(arrowHint.layout.padding, textPad);
                                arrowHint.addItem(item);
                                // Cleared only once a hint is fully built, so a failed attempt
                                // leaves the pending state as it was.
                                setHintPending(false);
                                hint = Hint.SCENE_SAMPLE;
                                view = arrowHint;
                            }
                        }
                    }
                }
            } else
            if(getHintManager().canShow(Hint.GO_CREATE))
            {
                // A null provider result leaves both view and hint null, so nothing is prepared.
                ViewHintTextAndArrowAction actionHint = provider.createTextAndArrowAction();
                view = actionHint;
                if(view != null)
                {
                    // Binds the hint to the create-scene menu item; onHintFinished checks the same
                    // id to decide how to act on acceptance.
                    actionHint.setMenuItemId(R.id.menu_create_scene);
                    actionHint.setTexts(scenes.getString(R.string.hint_gocreate), scenes.getString(R.string.hint_gocreate_noaction));
                    setHintPending(false);
                    hint = Hint.GO_CREATE;
                }
            } else
            {
                // Checked only outside sample mode; in sample mode only the news hint remains.
                if(!scenes.sampleMode && getHintManager().canShow(Hint.SCENE_FIRST_UPLOAD))
                {
                    boolean firstUploadHandled = false;
                    AppCounters stats = scenes.getApp().getCounters();
                    // The arrow is considered only when getNumUpload() and getCntUploaded() are
                    // both 1. A getNumUpload() above 1, or a getCntUploaded() above 1 when
                    // getNumUpload() is 1, marks the hint shown. Values of 0 or below leave it
                    // unmarked.
                    int sceneCount = stats.getNumUpload();
                    if(sceneCount == 1)
                    {
                        int uploadCount = stats.getCntUploaded();
                        if(uploadCount == 1)
                        {
                            // Set as soon as both counts are 1, so the news hint is skipped even
                            // if the first-upload arrow cannot be built on this call.
                            firstUploadHandled = true;
                            TLObjectBrief firstBrief = ((FragmentUserScenes.SceneItem)scenes.visibleItems.get(0)).object.getBrief();
                            ViewListScenes.SceneHolder firstHolder = FragmentUserScenes.findSceneView(scenes, firstBrief);
                            if(firstHolder == null)
                            {
                                TLALogger.debug((new StringBuilder()).append("FragmentUserScenes::mHelperHintOwner::showHint: 1st upload - target view not found for obj: ").append(CommonUtils.describe(firstBrief)).toString());
                                view = null;
                            } else
                            if(firstHolder.isUploadIndicatorShown())
                            {
                                TLALogger.debug((new StringBuilder()).append("FragmentUserScenes::mHelperHintOwner::showHint: 1st upload - indicator is still visible for obj: ").append(CommonUtils.describe(firstBrief)).toString());
                                view = null;
                            } else
                            {
                                // Reached only after the upload indicator has gone. From here the
                                // placement follows the scene-sample branch, with the first-upload
                                // text.
                                scenes.getListView().scrollTo(0, 0);
                                RectF firstRect = provider.getHintRect(firstHolder.getContentView());
                                if(firstRect == null)
                                {
                                    TLALogger.debug("FragmentUserScenes::mHelperHintOwner::showHint: 1st upload - no visible rectangle for target view");
                                    view = null;
                                } else
                                {
                                    Resources firstResources = scenes.getResources();
                                    ViewHintTextAndArrow firstArrowHint = provider.createTextAndArrow();
                                    if(firstArrowHint == null)
                                    {
                                        view = firstArrowHint;
                                    } else
                                    {
                                        ViewHintTextAndArrowBase.ArrowTextItem firstItem = firstArrowHint.createItem(scenes.getString(R.string.hint_scene_first_upload));
                                        if(firstItem == null)
                                        {
                                            view = firstArrowHint;
                                        } else
                                        {
                                            float textPad = firstResources.getDimension(R.dimen.screen_user_scenes_hint_text_pad);
                                            float spikePadHorz = firstResources.getDimension(R.dimen.screen_user_scenes_hint_spike_pad_horz);
                                            float spikePadVert = firstResources.getDimension(R.dimen.screen_user_scenes_hint_spike_pad_vert);
                                            float sideSpace = firstArrowHint.style.arrowSize.x + spikePadHorz;
                                            float textHeight = firstArrowHint.style.arrowSize.y + textPad + firstItem.spike.size.y;
                                            float arrowX;
                                            Boolean sideDirection;
                                            if(firstArrowHint.layout.padding.left + sideSpace <= firstRect.left)
                                            {
                                                spikePadVert = -spikePadVert;
                                                sideDirection = Boolean.valueOf(false);
                                                arrowX = firstRect.left - spikePadHorz;
                                            } else
                                            if(sideSpace + firstRect.right <= firstArrowHint.layout.padding.right)
                                            {
                                                spikePadVert = -spikePadVert;
                                                sideDirection = Boolean.valueOf(true);
                                                arrowX = firstRect.right + spikePadHorz;
                                            } else
                                            {
                                                arrowX = firstRect.centerX();
                                                sideDirection = null;
                                            }
                                            float verticalSpace = textHeight + spikePadVert;
                                            boolean below;
                                            float arrowY;
                                            Boolean direction;
                                            if(firstRect.bottom + verticalSpace <= firstArrowHint.layout.padding.bottom)
                                            {
                                                below = true;
                                            } else
                                            if(firstRect.top >= verticalSpace)
                                            {
                                                below = false;
                                            } else
                                            {
                                                // With no room above or below, firstRect.bottom is
                                                // moved so the text fits under it, and the hole set
                                                // below uses that shortened rectangle.
                                                firstRect.bottom = firstArrowHint.layout.padding.bottom - verticalSpace;
                                                below = true;
                                            }
                                            if(below)
                                                arrowY = spikePadVert + firstRect.bottom;
                                            else
                                                arrowY = firstRect.top - spikePadVert;
                                            if(sideDirection == null)
                                                direction = Boolean.valueOf(below);
                                            else
                                                direction = sideDirection;
                                            firstItem.setRoundRectHole(firstRect, firstResources.getDimension(R.dimen.screen_user_scenes_hint_rect_radius));
                                            firstItem.setArrow(ViewHintTextAndArrowBase.ArrowType.forFlags(direction.booleanValue(), below), arrowX, arrowY, firstArrowHint.style);
                                            firstItem.layoutSpike(firstArrowHint.layout.padding, textPad);
                                            firstArrowHint.addItem(firstItem);
                                            setHintPending(false);
                                            hint = Hint.SCENE_FIRST_UPLOAD;
                                            view = firstArrowHint;
                                        }
                                    }
                                }
                            }
                        } else
                        if(uploadCount > 1)
                        {
                            // Reached only with getNumUpload() at 1; more than one counted upload
                            // marks the hint shown without displaying it.
                            getHintManager().markShown(Hint.SCENE_FIRST_UPLOAD);
                            view = null;
                        } else
                        {
                            view = null;
                        }
                    } else
                    if(sceneCount > 1)
                    {
                        getHintManager().markShown(Hint.SCENE_FIRST_UPLOAD);
                        view = null;
                    } else
                    {
                        view = null;
                    }
                    // The labeled break skips the news hint only when the first-upload case
                    // applied; every other outcome above falls through to it.
                    if(firstUploadHandled)
                        break findHint;
                } else
                {
                    view = null;
                }
                if(getHintManager().canShow(Hint.NEWS_TL4V))
                {
                    ViewHintUpgradeNews newsHint = provider.createUpgradeNews(true);
                    // The setters run in order and stop at the first false. hint is set only if
                    // all succeed, and a partly set-up view is cancelled through prepareCancel.
                    if(newsHint != null
                            && newsHint.setTitle(scenes.getString(R.string.hint_news_title))
                            && newsHint.setMessage(scenes.getString(R.string.hint_news_tl4v))
                            && newsHint.setButtonText(scenes.getString(R.string.hint_news_btn))
                            && newsHint.setImage(((BitmapDrawable)ViewUtils.getDrawableCompat(R.drawable.news_banner, scenes.getAppActivity())).getBitmap()))
                        hint = Hint.NEWS_TL4V;
                    // Assigned even when setup failed, so the view reaches prepareCancel.
                    view = newsHint;
                }
            }
        }
        // prepareEnd gets the chosen hint. Otherwise any view that was built is cancelled, and
        // with no view nothing is called.
        if(hint != null)
        {
            provider.prepareEnd(view, hint);
            return;
        }
        if(view != null)
            provider.prepareCancel(view);
    }

    @Override
    public void onHintFinished(Hint hint, boolean accepted)
    {
        // Only SCENE_SAMPLE and an accepted GO_CREATE have follow-up work; other hints and a
        // declined GO_CREATE are ignored.
        if(hint == Hint.SCENE_SAMPLE)
        {
            // A declined sample hint reloads the content at once.
            if(!accepted)
            {
                scenes.reloadContent(true);
            } else
            {
                Handler handler = scenes.getHandler();
                // Removes any queued message 5 first, so repeated acceptances leave a single one
                // due 2000 ms later.
                handler.removeMessages(5);
                handler.sendEmptyMessageDelayed(5, 2000L);
            }
        } else
        if(hint == Hint.GO_CREATE && accepted)
        {
            ActivityBase activity = scenes.getAppActivity();
            // When the create item is on the action bar, scene creation starts directly; otherwise
            // the overflow button is clicked instead.
            if(activity.hasActionBarMenuItem(R.id.menu_create_scene))
                scenes.goCreateScene();
            else
                activity.clickOverflowButton();
        }
    }
}
