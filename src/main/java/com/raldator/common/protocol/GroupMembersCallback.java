package com.raldator.common.protocol;

/**
 * Group members callback
 */
class GroupMembersCallback implements ApiResponseParser.ExecutionStep {

  final TLApiRequestGetGroupMembers request;

  /**
   * On execute
   */
  @Override
  public void execute(ApiResponseParser.ApiRequestExecution callback) {
    // One task is added per group, and each user it yields is appended to the response list.
    callback.addGroupStep(new GroupMembersTask(this, request.protocolContext, request.apiTarget));
  }

  GroupMembersCallback(TLApiRequestGetGroupMembers r) {
    request = r;
  }

}
