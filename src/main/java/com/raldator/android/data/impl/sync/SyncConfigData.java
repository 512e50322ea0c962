/*
 * Groups the maps and event counter that describe pending sync work, and finds scenes in such a
 * map. findScene is static and works on any Map whose values are LocalScene. It tries the key
 * first and then scans for a matching remote uuid.
 */
package com.raldator.android.data.impl.sync;

import android.text.TextUtils;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalScene;
import com.raldator.common.root.CommonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CONTAINS config data.
 */
class SyncConfigData {

    public final LinkedHashMap<String, LocalScene> uploadScenes = new LinkedHashMap<>();
    public final LinkedHashMap<String, LocalScene> keepScenes = new LinkedHashMap<>();

    public final LinkedHashMap<String, LocalScene> removeScenes = new LinkedHashMap<>();

    public final LinkedHashMap<String, LocalContent> removedContent = new LinkedHashMap<>();
    public final LinkedHashMap<String, LocalScene> cancelUploadScenes = new LinkedHashMap<>();

    public int eventCount;

    // returns true if there's any pending information
    public boolean hasPending() {
        // Only pending uploads, pending removals or a positive event count make this true.
        // keepScenes, removedContent and cancelUploadScenes are not checked.
        return (!uploadScenes.isEmpty() || !removeScenes.isEmpty() || (eventCount > 0));
    }

    // looks a scene up by uuid first, then by uuid2; a given target scene must be the one found
    public static LocalScene findScene(Map scenes, String uuid, String uuid2, LocalScene scene) {
        LocalScene rv = null;
        if (scenes != null) {
            // The do-while(false) lets a key match break out and skip the uuid2 scan. A null map
            // returns null.
            do {
                // UUID route
                if (!TextUtils.isEmpty(uuid)) {
                    LocalScene found = (LocalScene) scenes.get(uuid);
                    if (found != null) {
                        // A null target accepts whatever the key maps to. If the target is a
                        // different object under the same key, that is logged and the search falls
                        // through to the uuid2 scan.
                        if ((scene == null) || (found == scene)) {
                            rv = found;
                            break;
                        } else {
                            TLALogger.debug("SyncConfigData::getSceneByUuids: two objects with the same uuid: uuid[" + uuid + "] target: " + CommonUtils.describe(scene) + " found: " + CommonUtils.describe(found));
                            TLALogger.debugSensitive("SyncConfigData::getSceneByUuids: two objects with the same uuid: uuid[" + uuid + "] target: " + scene + " found: " + found);
                        }
                    }
                }
                // UUID2 route
                if (!TextUtils.isEmpty(uuid2)) {
                    for (Object entry : scenes.entrySet()) {
                        LocalScene check = (LocalScene) ((Map.Entry) entry).getValue();
                        // Takes the first scene in map order whose remoteUuid equals uuid2 and
                        // that passes the target test. This break leaves only the for loop, and
                        // the do-while then ends anyway.
                        if (CommonUtils.equalsNullSafe(uuid2, check.remoteUuid) && ((scene == null) || (check == scene))) {
                            rv = check;
                            break;
                        }
                    }
                }
            } while (false);
        }
        return rv;
    }
}
