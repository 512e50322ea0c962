/*
 * Maps the reply's boolean "touched" field onto the owning touch request's response: TOUCHED when
 * true and NOT_TOUCHED otherwise.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class TouchedCheckTask extends JsonBinder.Node {

  /**
   * Owner
   */
  final TouchBaseListener owner;

  /**
   * Process touch result
   */
  @Override
  public boolean isSatisfied() {
    owner.request.response = getObject().getBoolean("touched") ? TLApiRequestGenericObjectTouchBase.Response.TOUCHED
        : TLApiRequestGenericObjectTouchBase.Response.NOT_TOUCHED;
    return true;
  }

  TouchedCheckTask(TouchBaseListener o) {
    owner = o;
  }

}
