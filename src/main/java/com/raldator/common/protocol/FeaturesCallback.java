/*
 * Execution step of the features request: it hands the reply's "features" result to a
 * FeaturesParseTask, which fills the owning request's response.
 */
package com.raldator.common.protocol;

/**
 * Get features callback
 */
class FeaturesCallback implements ApiRequest.ExecutionStep {

  /**
   * Owner
   */
  final GetFeaturesRequest owner;

  @Override
  public void execute(ApiRequest.ApiRequestExecution callback) {
    FeaturesParseTask step = new FeaturesParseTask(this);
    callback.setResults(step, "features");
  }

  FeaturesCallback(GetFeaturesRequest g) {
    owner = g;
  }

}
