package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Node that returns true without reading its object.
 */
class SkipParser extends JsonBinder.Node {

    final AddObjectToChannelCallback owner;

    SkipParser(AddObjectToChannelCallback owner) {
        this.owner = owner;
    }

    //
    // Node
    //

    @Override
    public boolean isSatisfied() {
        // It reports success without reading its object, so the value is skipped.
        return true;
    }
}
