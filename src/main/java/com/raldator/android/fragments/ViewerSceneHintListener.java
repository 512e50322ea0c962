/*
 * Decides whether the viewer fragment may show a hint, which hint to show, and what happens when
 * it finishes. canShowHint gates on the base checks plus the fragment's state. showHint then picks
 * one of three hints by source type, hint manager permission and object attributes, and hands the
 * prepared view to the helper. onHintFinished runs the hinted action when the user tapped the
 * hint, and clears the fragment's showAddToChannelHint flag after that hint.
 */
package com.raldator.android.fragments;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.HelperViewObjectGenericViewerBase;
import com.raldator.android.views.ViewHintGeneric;
import com.raldator.android.views.ViewHintTextAndArrowAction;
import com.raldator.android.views.ViewHintTextAndIcon;

class ViewerSceneHintListener extends BaseFragment.FragmentHintHost
	{
	final ViewerSceneFragment webScene;

	ViewerSceneHintListener(ViewerSceneFragment host)
		{
		// FragmentHintHost is an inner class of BaseFragment, so host.super() makes the host
		// fragment the enclosing instance of this hint host.
		host.super();
		this.webScene = host;
		}

	@Override
	public boolean canShowHint()
		{
		// Every condition must hold: params set, viewer not loading and interactive, no dialog
		// open, root progress idle, and the dimmer visible. showHint reads params.sourceType
		// without a check, so it relies on the non-null params checked here.
		return super.canShowHint() && webScene.params != null && !webScene.objectViewer.isLoading() && !webScene.hasDialog() && !webScene.getRootLayout().getProgress().isRunning()
			&& webScene.objectViewer.isInteractive() && webScene.dimmer.isVisible();
		}

	@Override
	public void showHint(HintHelper.HintViewProvider_Interface helper)
		{
		ViewHintGeneric hintView = null;
		Hint myHint = null;

		// the first applicable hint wins: share, then demo content, then add to channel
			{
			boolean didSetHint = false;

			// Share applies only to OWN sources. If the hint manager refuses it or no view is
			// created, the DEMO and add-to-channel checks still run.
			if (webScene.params.sourceType == ObjectGenericSourceType.OWN)
				{
				if (getHintManager().canShow(Hint.WEB_SCENE_SHARE))
					{
					ViewHintTextAndArrowAction myHintView = helper.createTextAndArrowAction();

					if (myHintView != null)
						{
						hintView = myHintView;

						myHintView.setMenuItemId(R.id.menu_share);

						myHintView.setTexts(
							webScene.getString(R.string.hint_webscene_share),
							webScene.getString(R.string.hint_webscene_share)
						);

						myHint = Hint.WEB_SCENE_SHARE;
						didSetHint = true;
						}
					}
				}

			if (!didSetHint)
				{
				// The content hint is limited to DEMO sources and makes the whole hint fade and
				// pass clicks through to the scene.
				if (webScene.params.sourceType == ObjectGenericSourceType.DEMO)
					{
					if (getHintManager().canShow(Hint.WEB_SCENE_CONTENT))
						{
						ViewHintTextAndIcon myHintView = helper.createTextAndIcon();

						if (myHintView != null)
							{
							hintView = myHintView;

							myHintView.setText(webScene.getString(R.string.hint_webscene_content));
							myHintView.setFadeWhole();
							myHintView.setClickThrough();
							myHint = Hint.WEB_SCENE_CONTENT;
							didSetHint = true;
							}
						}
					}

				if (!didSetHint)
					{
					// Add-to-channel needs three things: permission from the hint manager, the
					// fragment flag still set, and CAN_ADD_TO_CHANNEL in the viewer attributes.
					// For example, an OWN scene whose share hint can no longer show falls through
					// to here.
					if (getHintManager().canShow(Hint.WEB_SCENE_ADD_TO_CHANNEL))
						{
						if (webScene.showAddToChannelHint)
							{
							if (webScene.objectViewer.getAttrs().contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_ADD_TO_CHANNEL))
								{
								final ViewHintTextAndArrowAction myHintView = helper.createTextAndArrowAction();

								if (myHintView != null)
									{
									hintView = myHintView;

									myHintView.setMenuItemId(R.id.menu_addtochannel);

									myHintView.setTexts(webScene.getString(R.string.hint_webscene_addtochannel), webScene.getString(
										R.string.hint_webscene_addtochannel_noaction));

									myHint = Hint.WEB_SCENE_ADD_TO_CHANNEL;
									didSetHint = true;
									}
								}
							}
						}
					}
				}
			}

		// A chosen hint goes to prepareEnd with its view. When nothing qualified, both values are
		// null and the helper is not called.
		if (myHint != null)
			{
			helper.prepareEnd(hintView, myHint);
			}
		else if (hintView != null)
			{
			helper.prepareCancel(hintView);
			}
		}

	@Override
	public void onHintFinished(Hint hint, boolean userInvoked)
		{
		// The base bookkeeping runs first, for every finished hint.
		super.onHintFinished(hint, userInvoked);

		if (hint == Hint.WEB_SCENE_SHARE)
			{
			if (userInvoked)
				{
				final ActivityBase appActivity = webScene.getAppActivity();

				// If the share item sits in the action bar, sharing runs directly; otherwise the
				// overflow button is clicked to open the menu of items that are not shown in the
				// bar.
				if (appActivity.hasActionBarMenuItem(R.id.menu_share))
					{
					webScene.shareScene();
					}
				else
					{
					appActivity.clickOverflowButton();
					}
				}
			}
		else if (hint == Hint.WEB_SCENE_ADD_TO_CHANNEL)
			{
			// The flag is cleared whether or not the user tapped, so showHint never offers
			// add-to-channel again for this fragment until the flag is set elsewhere.
			webScene.showAddToChannelHint = false;

			if (userInvoked)
				{
				final ActivityBase appActivity = webScene.getAppActivity();

				if (appActivity.hasActionBarMenuItem(R.id.menu_addtochannel))
					{
					webScene.goAddToChannel();
					}
				else
					{
					appActivity.clickOverflowButton();
					}
				}
			}
		}
	}
