/*
 * Result node for SceneObjectResults: it matches the "removed" array in the results object against
 * the item ids that were requested.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.JsonBinder;
import com.raldator.common.root.TLReaderJson;

class ParamsCreator extends JsonBinder.Node {

    final RemoveObjectsCallback callback;

    ParamsCreator(RemoveObjectsCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isSatisfied() {
        TLReaderJson.JsonArray removed = getObject().getArray("removed");

        // Without a "removed" array no response is built; only a debug line is written.
        if (null == removed) {
            callback.request.context.debug("TLApiRequestRemoveObjectFromChannel::processResponse: no data");

        } else {
            // requested starts as a copy of all item ids, and each confirmed id moves to removed.
            // Example: ids {a,b,c} with removed ["a","x"] leave removed {a} and requested {b,c},
            // and "x" is only logged.
            callback.request.response = new SceneObjectResults.SceneObjectResult();
            ((SceneObjectResults.SceneObjectResult) callback.request.response).requested.addAll(callback.request.itemIds);
            for (int i = 0, c = removed.size(); i < c; ++i) {
                String uuid = removed.getString(i);
                if (CommonUtils.isEmpty(uuid)) {
                    callback.request.context.debug("TLApiRequestRemoveObjectFromChannel::processResponse: removed - empty value");

                } else if (((SceneObjectResults.SceneObjectResult) callback.request.response).requested.remove(uuid)) {
                    ((SceneObjectResults.SceneObjectResult) callback.request.response).removed.add(uuid);

                } else {
                    callback.request.context.debug("TLApiRequestRemoveObjectFromChannel::processResponse: removed - unknown scene uuid[" + uuid + "]");
                }
            }
        }
        return true;
    }
}
