/*
 * Key extractor that maps a FragmentUserScenes.SceneItem to the brief of its object and holds a
 * BuilderItemViews reference. extract casts its argument, so it accepts only SceneItem instances.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

	class SceneBriefMapper implements CommonUtils.KeyExtractor
	{
		final FragmentUserScenes.BuilderItemViews holder;

		SceneBriefMapper( FragmentUserScenes.BuilderItemViews h )
		{
			holder = h;
		}

		@Override
		public Object extract( Object item )
		{
			return getBrief( (FragmentUserScenes.SceneItem) item );
		}

		public TLObjectBrief getBrief( FragmentUserScenes.SceneItem item )
		{
			return item.object.getBrief();
		}
	}
