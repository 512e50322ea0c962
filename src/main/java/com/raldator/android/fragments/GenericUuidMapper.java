/*
 * Key extractor that maps a TLObjectGeneric to the uuid of its brief, or to null when the brief
 * has none, so all items without a uuid share the null key.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.root.CommonUtils;

	class GenericUuidMapper implements CommonUtils.KeyExtractor
	{
		final FragmentUserScenes.ListItemVisualBuilder holder;

		GenericUuidMapper( FragmentUserScenes.ListItemVisualBuilder h )
		{
			holder = h;
		}

		@Override
		public Object extract( Object item )
		{
			return getUuid( (TLObjectGeneric) item );
		}

		public String getUuid( TLObjectGeneric item )
		{
			TLObjectBrief brief = item.getBrief();
			// mUuid is read only when hasUuid() reports that it is set.
			String uuid = brief.hasUuid() ? brief.mUuid : null;
			return uuid;
		}
	}
