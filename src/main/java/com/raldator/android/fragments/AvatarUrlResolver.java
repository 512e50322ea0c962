/*
 * Supplies a scene header with the avatar of an object's owner. It picks one url from the owner's
 * per-size avatar map and asks the app's data provider to fetch that bitmap, handing on the
 * caller's Sender. isEnabled follows the host fragment's activation state.
 */
package com.raldator.android.fragments;

import com.raldator.android.views.SceneItemHeaderStandalone;
import com.raldator.common.protocol.TLAvatarSize;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

class AvatarUrlResolver implements SceneItemHeaderStandalone.AvatarProvider
	{
	final ViewerSceneFragment viewerScene;

	AvatarUrlResolver(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public boolean isEnabled()
		{
		return viewerScene.isActivated();
		}

	@Override
	public LoadResult requestAvatar(TLObjectGeneric intro, Sender chain)
		{
		LoadResult myResult = null;
		// A null intro and an intro without an owner both skip the lookup and end at the empty
		// result below.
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

			if (avatarUrl != null)
				{
				myResult = viewerScene.getApp().getDataProvider().getBitmapFromNetwork(avatarUrl, chain);
				}
			}

		// Callers never receive null. Without an owner, without a url, or when the provider
		// returns null, they get a LoadResult with both parts null.
		if (myResult == null)
			{
			myResult = new LoadResult(null, null);
			}

		return myResult;
		}
	}
