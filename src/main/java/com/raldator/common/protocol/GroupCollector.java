/*
 * Collects the groups of a user-groups response into the owning request's response list, keyed by
 * each group's brief UUID. A group is added only if its brief accepts the request's context.
 */
package com.raldator.common.protocol;

/**
 * Parse a group response.
 */
class GroupCollector extends GroupRequestBase {
    
    /**
     * Gives access to the request whose context filters groups and whose response receives them.
     */
    final GroupsResponseHandler owner;
    
    //
    // Construction
    //
    
    GroupCollector(GroupsResponseHandler owner, ProtocolContext context, TLApiTarget target) {
        super(context, target);
        this.owner = owner;
    }

    //
    // GroupRequestBase
    //

    @Override
    protected void onGroup(TLGroup group) {
        // A group whose brief rejects the context is dropped without being recorded.
        if (group.mBrief.accepts(owner.request.context)) {
            ((TLApiRequestGetUserGroups.Response) owner.request.response).mList.put(group.mBrief.mUuid, group);
        }
    }
}
