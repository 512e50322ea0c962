/*
 * Invitation parser registered by InviteCodeAcceptCallback; InvitationRequestBase does the
 * parsing, and each parsed invitation replaces the request's response with a new SUCCEEDED accept
 * response that carries it.
 */
package com.raldator.common.protocol;

class DuplicateCheckCallback extends InvitationRequestBase {

    final InviteCodeAcceptCallback callback;

    DuplicateCheckCallback(InviteCodeAcceptCallback callback, ProtocolContext context, TLApiTarget apiScope) {
        super(context, apiScope);
        this.callback = callback;
    }

    @Override
    protected void onInvitation(TLInvitation invitation) {
        // A later invitation overwrites an earlier one, so only the last one parsed remains.
        callback.request.response = new TLApiRequestInviteCodeAccept.Response();
        ((TLApiRequestInviteCodeAccept.Response) callback.request.response).code = TLApiRequestInviteCodeAccept.Response.Code.SUCCEEDED;
        ((TLApiRequestInviteCodeAccept.Response) callback.request.response).invitation = invitation;
    }
}
