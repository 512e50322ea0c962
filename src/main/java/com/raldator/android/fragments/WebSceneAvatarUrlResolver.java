/*
 * Provides the web scene header with an owner avatar. The first non-empty entry found across the
 * TLAvatarSize values is requested from the data provider as a network bitmap, using the caller's
 * Sender. The provider is enabled only while the fragment is activated.
 */
package com.raldator.android.fragments;

import com.raldator.android.views.SceneItemHeaderStandalone;
import com.raldator.common.protocol.TLAvatarSize;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

class WebSceneAvatarUrlResolver implements SceneItemHeaderStandalone.AvatarProvider
	{
	final FragmentWebScene webScene;

	WebSceneAvatarUrlResolver(FragmentWebScene host)
		{
		this.webScene = host;
		}

	@Override
	public boolean isEnabled()
		{
		return webScene.isActivated();
		}

	@Override
	public LoadResult requestAvatar(TLObjectGeneric intro, Sender chain)
		{
		LoadResult myResult = null;
		// Without an intro, or without an owner on it, no url lookup happens.
		final TLUser user = intro == null ? null : intro.getOwner();

		if (user != null)
			{
			final TLAvatarSize[] sizes = TLAvatarSize.values();

			String avatarUrl = null;

			// take the first size that has a non-empty url
			for (TLAvatarSize size : sizes)
				{
				avatarUrl = (String) user.mAvatarUrls.get(size);

				if (!CommonUtils.isEmpty(avatarUrl))
					{
					break;
					}
				}

			// Only a null url skips the network request; the loop above stops at the first
			// non-empty url.
			if (avatarUrl != null)
				{
				myResult = webScene.getApp().getDataProvider().getBitmapFromNetwork(avatarUrl, chain);
				}
			}

		// Every path returns a LoadResult; an empty one with two nulls stands in when nothing was
		// requested or the provider gave null.
		if (myResult == null)
			{
			myResult = new LoadResult(null, null);
			}

		return myResult;
		}
	}
