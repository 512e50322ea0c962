package com.raldator.common.protocol;

/**
 * Get features callback
 */
class FeaturesCallback implements ApiResponseParser.ExecutionStep {

  /**
   * Owner
   */
  final GetFeaturesRequest owner;

  /**
   * Parsing is attached to the "features" key of the response.
   */
  @Override
  public void execute(ApiResponseParser.ApiRequestExecution callback) {
    FeaturesParseTask step = new FeaturesParseTask(this);
    callback.addStep(step, "features");
  }

  FeaturesCallback(GetFeaturesRequest g) {
    owner = g;
  }

}
