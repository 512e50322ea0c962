/*
 * Reads the permissions array into the user that UserBaseParser is building. Each non-empty code
 * is kept in mPermissionsRaw in array order, and codes that map to a TLUserRole are also added to
 * mRoles. Unknown codes are logged and kept only in raw form.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.JsonBinder.Node;
import com.raldator.common.root.TLReaderJson.JsonArray;

import java.util.EnumSet;
import java.util.LinkedHashSet;

/**
 * Parses TLUserRole wrapped by {@link UserBaseParser}
 */
class PermissionsParser extends Node
{
	final UserBaseParser					parent;

	PermissionsParser(final UserBaseParser parent)
	{
		this.parent = parent;
	}

	@Override
	public boolean isSatisfied()
	{
		final JsonArray array = getArray();
		for (int i = 0, count = array.size(); i < count; i++)
		{
			final String rawPermissionCode = array.getString(i);
			if (!CommonUtils.isEmpty(rawPermissionCode))
			{
				if (this.parent.user.mPermissionsRaw == null)
					this.parent.user.mPermissionsRaw = new LinkedHashSet<String>(count - i);
				this.parent.user.mPermissionsRaw.add(rawPermissionCode);

				final TLUserRole role = TLUserRole.fromCode(rawPermissionCode);
				if (role == null)
				{
					((UserBaseParser)this.parent).context.logger.debug("TLParserJsonUser::TLParserJsonUser::avatar::permissions: unsupported role[" + rawPermissionCode + "]");
					continue;
				}
	
				if (this.parent.user.mRoles == null)
					this.parent.user.mRoles = EnumSet.of(role);
				else
					this.parent.user.mRoles.add(role);
			}
		}

		return false;
	}
}
