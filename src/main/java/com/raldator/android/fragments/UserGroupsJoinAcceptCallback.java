/*
 * Handles the server's reply to accepting an invite code for a join task. The completion code, the
 * response type and the server's own result code are checked in turn. Any failure finishes the
 * task at once. Success stores the reply and posts message 2 to the task's handler one second
 * later.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestInviteCodeAccept;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class UserGroupsJoinAcceptCallback implements Sender {
	
	final FragmentUserGroups.JoinTask joinTask;
	
	UserGroupsJoinAcceptCallback(
			FragmentUserGroups.JoinTask joinTask) {
		this.joinTask = joinTask;
	}

	@Override
	public void send(TLRequestCompletion data, Response response) {
        boolean accepted = false;
        // Cleared before any check, so every outcome leaves no join request recorded.
        joinTask.joinRequest = null;
        TLRequestCompletion code = data;
        do {

            // A missing code is treated as an internal error.
            if (code == null) {
                code = TLRequestCompletion.ERROR_INTERNAL;
            }

            if (TLRequestCompletion.SUCCESS != code) {
                TLALogger.debug("FragmentUserGroups::TaskJoinGroup::mHandlerAccept::onData: failed code="+code);
                break;
            }

			Response fullResponse = Response.castTo(TLApiRequestInviteCodeAccept.Response.class, response);

            // A success code with no complete payload of the expected type is downgraded to
            // ERROR_INTERNAL.
            if  (!Response.isComplete(fullResponse)) {
                TLALogger.debug("FragmentUserGroups::TaskJoinGroup::mHandlerAccept::onData: no response data");
                code = TLRequestCompletion.ERROR_INTERNAL;
                break;
            }
            
			joinTask.response = (TLApiRequestInviteCodeAccept.Response) fullResponse.payload;
			// A refusal from the server leaves code at SUCCESS, so the task finishes with SUCCESS
			// while accepted stays false.
			if (joinTask.response.code != TLApiRequestInviteCodeAccept.Response.Code.SUCCEEDED) {
                TLALogger.debug("FragmentUserGroups::TaskJoinGroup::mHandlerAccept::onData: not accepted: "+CommonUtils.describe(joinTask.response));
                TLALogger.info("FragmentUserGroups::TaskJoinGroup::mHandlerAccept::onData: not accepted: "+joinTask.response);
                break;
            }
            accepted = true;

        } while (false);

        // Failure paths finish immediately with null as the second argument; the accepted path
        // leaves finishing to the handler.
        if (! accepted) {
            joinTask.finish(code, null, true);
        } else {
			joinTask.handler.sendEmptyMessageDelayed(2, 1000L);
        }
	}
	
}
