/*
 * Key extractor that maps a FragmentUserScenes.SceneItem to its brief's mUuid when hasUuid() is
 * true and to null otherwise, so all items without a uuid share the null key.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

	class SceneUuidMapper implements CommonUtils.KeyExtractor
	{
		final FragmentUserScenes.BuilderItemViews holder;

		SceneUuidMapper( FragmentUserScenes.BuilderItemViews h )
		{
			holder = h;
		}

		@Override
		public Object extract( Object item )
		{
			return getUuid( (FragmentUserScenes.SceneItem) item );
		}

		public String getUuid( FragmentUserScenes.SceneItem item )
		{
			TLObjectBrief brief = item.object.getBrief();
			String uuid = brief.hasUuid() ? brief.mUuid : null;
			return uuid;
		}
	}
