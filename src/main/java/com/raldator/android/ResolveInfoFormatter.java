/*
 * Turns a ResolveInfo into a "package/class" key for CommonUtils, or "null" without activityInfo.
 * extract casts, so other object types throw ClassCastException.
 */
package com.raldator.android;

import android.content.pm.ResolveInfo;

import com.raldator.common.root.CommonUtils;

class ResolveInfoFormatter implements CommonUtils.KeyExtractor {
    final TLActivityBase activity;
    ResolveInfoFormatter(TLActivityBase activityBase) { activity = activityBase; }

    @Override
    public Object extract(Object obj) { return toComponentName((ResolveInfo) obj); }

    public String toComponentName(ResolveInfo key) { return key.activityInfo != null ? key.activityInfo.packageName + "/" + key.activityInfo.name : "null"; }
}
