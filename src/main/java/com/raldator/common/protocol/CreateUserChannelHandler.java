/*
 * When a channel arrives, builds a new create-user-channel Response on the owning steps provider's
 * request, storing the channel with a SUCCEEDED status.
 */
package com.raldator.common.protocol;

class CreateUserChannelHandler extends ChannelRequestBase {

  final CreateChannelStepsProvider owner;

  @Override
  protected void onChannel(TLChannel channel) {
    // A fresh Response replaces any earlier one, so the casts on the next lines see this type.
    owner.request.response = new TLApiRequestCreateUserChannel.Response();
    ((TLApiRequestCreateUserChannel.Response) owner.request.response).mChannel = channel;
    ((TLApiRequestCreateUserChannel.Response) owner.request.response).mStatus = TLApiRequestCreateUserChannel.Response.Status.SUCCEEDED;
  }

  CreateUserChannelHandler(CreateChannelStepsProvider owner, ProtocolContext context, TLApiTarget target) {
    super(context, target);
    this.owner = owner;
  }

}
