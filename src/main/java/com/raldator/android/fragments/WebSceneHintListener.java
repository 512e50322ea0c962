/*
 * Governs hints on the web scene fragment. canShowHint requires the base checks, params with a
 * brief, no touch being fetched, no dialog and an idle root progress. showHint then chooses among
 * share, demo content and add-to-channel and passes the built view to the helper. onHintFinished
 * performs the hinted menu action on a user tap, and for the add-to-channel hint it resets the
 * fragment's addToChannelHint flag.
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

class WebSceneHintListener extends BaseFragment.FragmentHintHost
	{
	final FragmentWebScene webScene;

	WebSceneHintListener(FragmentWebScene host)
		{
		// Because FragmentHintHost is an inner class of BaseFragment, host.super() binds it to the
		// web scene fragment as its enclosing instance.
		host.super();
		this.webScene = host;
		}

	@Override
	public boolean canShowHint()
		{
		// params.brief must also be present; cancelGettingTouch() is evaluated here on every
		// check.
		return super.canShowHint() && webScene.params != null && webScene.params.brief != null && !webScene.sceneViewer.cancelGettingTouch() &&
			!webScene.hasDialog() && !webScene.getRootProgressLayout().getProgress().isRunning();
		}

	@Override
	public void showHint(HintHelper.HintViewProvider_Interface helper)
		{
		ViewHintGeneric hintView = null;
		Hint myHint = null;

		// the first applicable hint wins: share, then demo content, then add to channel
			{
			boolean didSetHint = false;

			// Only OWN sources can get the share hint. A refusal by the hint manager or a null
			// view from the helper leaves didSetHint false, so the later checks still run.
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
				// The content hint is offered only for DEMO sources; it fades as a whole and lets
				// clicks pass through.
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
					// All three must hold: the hint manager allows it, addToChannelHint is still
					// set, and the viewer attributes contain CAN_ADD_TO_CHANNEL.
					if (getHintManager().canShow(Hint.WEB_SCENE_ADD_TO_CHANNEL))
						{
						if (webScene.addToChannelHint)
							{
							if (webScene.sceneViewer.getAttrs().contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_ADD_TO_CHANNEL))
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

		// Only a chosen hint is handed to prepareEnd. When no branch produced a view, both values
		// stay null and the helper receives no call.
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
		// The base class handles every finished hint before the specific actions below.
		super.onHintFinished(hint, userInvoked);

		if (hint == Hint.WEB_SCENE_SHARE)
			{
			if (userInvoked)
				{
				final ActivityBase appActivity = webScene.getAppActivity();

				// The share action runs directly when it is visible in the action bar; otherwise
				// the overflow button is clicked so its menu opens.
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
			// The reset happens on every finish, tapped or not, so showHint stops offering this
			// hint on the fragment.
			webScene.addToChannelHint = false;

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
