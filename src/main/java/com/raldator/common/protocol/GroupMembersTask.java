/*
 * Appends each parsed group user to the request's Response list; the response must already be a
 * TLApiRequestGetGroupMembers.Response, or the cast fails.
 */
package com.raldator.common.protocol;

class GroupMembersTask extends GroupUserRequestBase {

  final GroupMembersCallback owner;

  /**
   * On get user
   */
  @Override
  protected void onGroupUser(TLGroupUser user) {
    ((TLApiRequestGetGroupMembers.Response) owner.request.response).mList.add(user);
  }

  GroupMembersTask(GroupMembersCallback o, ProtocolContext context, TLApiTarget target) {
    super(context, target);
    owner = o;
  }

}
