/*
 * Receives scene stream data for FragmentSlideShow and passes every delivery to setItems. A
 * non-null completion code marks the request as finished: the fragment's request is cleared and
 * the code stored. On success, when more data is available, the next load is scheduled before the
 * pager is refreshed.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SlideShowDataCallback implements Sender {
	final FragmentSlideShow slideShow;
	
	SlideShowDataCallback(FragmentSlideShow slideShow){
		this.slideShow = slideShow;
	}
	
	@Override
	public void send(TLRequestCompletion code, Response info) {
		TLALogger.debug("FragmentSlideShow::doScheduleGettingItems::onData: completed code=" + code);
		
		slideShow.setItems(info);
		// With a null code the items are still set, but the request stays pending and the pager is
		// not refreshed.
		if (code != null) {
			slideShow.request = null;
			slideShow.completion = code;
			
			if (slideShow.completion == TLRequestCompletion.SUCCESS){
				if (slideShow.lastResponse != null){
					// The last response's payload is read as a scene stream response; its mHasMore
					// flag decides whether another load is chained.
					TLApiRequestGetSceneStreamBase.Response gssResponse = (TLApiRequestGetSceneStreamBase.Response) slideShow.lastResponse.payload;
					if (gssResponse.mHasMore){
						slideShow.actionHandler.scheduleLoad();
					}
				}
			}
			
			slideShow.refreshPager();
		}
	}
}
