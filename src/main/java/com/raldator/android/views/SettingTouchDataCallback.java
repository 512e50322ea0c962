package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/**
* {@link Sender} callback class for the {@code scheduleSettingTouchData} method of {@link HelperViewObjectGenericViewerBase}.
* Send the data to the {@link HelperViewObjectGenericViewerBase#setTouchData(Response, boolean) setTouchData} method.
*/
class SettingTouchDataCallback implements Sender
{
  // the {@link HelperViewObjectGenericViewerBase} instance
  final HelperViewObjectGenericViewerBase viewerBase;

  SettingTouchDataCallback(HelperViewObjectGenericViewerBase viewerBase)
  {
    this.viewerBase = viewerBase;
  }

  @Override
  public void send(TLRequestCompletion code, Response response)
  {
    // calls without a completion code are ignored
    if (code != null)
    {
      // Clearing the pending request first lets setTouchData, or anything it triggers, schedule a
      // new request without seeing this one as still running.
      this.viewerBase.setRequest = null;

      TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleSettingTouchData::onData: [" + this.viewerBase.instanceId + "] code=" + code);
      // The response is passed on as received and may carry a failure, as the completion code is
      // only logged here.
      this.viewerBase.setTouchData(response, true);
    }
  }
}
