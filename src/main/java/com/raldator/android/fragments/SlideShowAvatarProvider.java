/*
 * Supplies avatar images for scene item headers in the slide show. requestAvatar finds the owner
 * user of the given object and picks an avatar URL by walking the TLAvatarSize values in
 * declaration order. It then asks the app's data provider to fetch that bitmap from the network
 * with the caller's callback. Providing is enabled only while the slide show is activated.
 */
package com.raldator.android.fragments;

import com.raldator.android.views.SceneItemHeaderStandalone;
import com.raldator.common.protocol.TLAvatarSize;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

class SlideShowAvatarProvider implements SceneItemHeaderStandalone.AvatarProvider {
	final FragmentSlideShow slideShow;
	
	SlideShowAvatarProvider(FragmentSlideShow owner){
		this.slideShow = owner;
	}

	@Override
	public boolean isEnabled() {
		return slideShow.isActivated();
	}

	@Override
	public LoadResult requestAvatar(TLObjectGeneric owner, Sender callback) {
		LoadResult request = null;
		
		// A null object, or an object without an owner user, skips the lookup and falls through to
		// the empty result.
		TLUser user = (owner == null) ? null : owner.getOwner();
		if (user != null) {
			String avatarUri = null;
			
			// takes the first non-empty URL; otherwise the value of the last size is kept
			for (TLAvatarSize size : TLAvatarSize.values()){
				avatarUri = (String) user.mAvatarUrls.get(size);
				if (!CommonUtils.isEmpty(avatarUri)){
					break;
				}
			}
			
			request = (avatarUri == null) ? null : slideShow.getApp().getDataProvider().getBitmapFromNetwork(avatarUri, callback);
		}
		
		// Callers never receive null: when no request was made, a LoadResult built with two null
		// arguments is returned.
		if (request == null){
			request = new LoadResult(null, null);
		}

		return request;
	}
	
}
