/*
 * Key extractor that maps a FragmentUserScenes.SceneItem to the brief of its wrapped object.
 * extract casts its argument, so it accepts only SceneItem instances.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

	class ItemBriefMapper implements CommonUtils.KeyExtractor
	{
		final FragmentUserScenes.ListItemVisualBuilder holder;

		ItemBriefMapper( FragmentUserScenes.ListItemVisualBuilder h )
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
