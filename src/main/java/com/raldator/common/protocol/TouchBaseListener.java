/*
 * Execution step of a touch request: it sets a TouchedCheckTask to read the reply, which turns the
 * "touched" flag into the request's response.
 */
package com.raldator.common.protocol;

class TouchBaseListener implements ApiRequest.ExecutionStep {

  /**
   * Request
   */
  final TLApiRequestGenericObjectTouchBase request;

  /**
   * c'tor
   */
  TouchBaseListener(TLApiRequestGenericObjectTouchBase c) {
    this.request = c;
  }

  /**
   * On touch response received
   */
  @Override
  public void execute(ApiRequest.ApiRequestExecution callback) {
    TouchedCheckTask step = new TouchedCheckTask(this);
    callback.setResults(step);
  }

}
