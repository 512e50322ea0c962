/*
 * Key extractor that maps a FragmentUserScenes.SceneItem to the local uuid in its object's brief,
 * or to null when hasLocalUuid() is false. extract casts its argument, so it accepts only
 * SceneItem instances.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

	class SceneLocalUuidMapper implements CommonUtils.KeyExtractor
	{
		final FragmentUserScenes.BuilderItemViews holder;

		SceneLocalUuidMapper( FragmentUserScenes.BuilderItemViews h )
		{
			holder = h;
		}

		@Override
		public Object extract( Object item )
		{
			return getLocalUuid( (FragmentUserScenes.SceneItem) item );
		}

		public String getLocalUuid( FragmentUserScenes.SceneItem item )
		{
			TLObjectBrief brief = item.object.getBrief();
			String uuidLocal = brief.hasLocalUuid() ? brief.mUuidLocal : null;
			return uuidLocal;
		}
	}
