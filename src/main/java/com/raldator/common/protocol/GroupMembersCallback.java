/*
 * Execution step that adds a GroupMembersTask as a result item, so that each group user the task
 * receives is appended to the request's member list.
 */
package com.raldator.common.protocol;

/**
 * Group members callback
 */
class GroupMembersCallback implements ApiRequest.ExecutionStep {

  final TLApiRequestGetGroupMembers request;

  /**
   * On execute
   */
  @Override
  public void execute(ApiRequest.ApiRequestExecution callback) {
    callback.addResultItem(new GroupMembersTask(this, request.protocolContext, request.target));
  }

  GroupMembersCallback(TLApiRequestGetGroupMembers r) {
    request = r;
  }

}
