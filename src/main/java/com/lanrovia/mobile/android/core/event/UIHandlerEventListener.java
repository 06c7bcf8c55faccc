/*
 * Posts each event to the given Handler, so onRaisedImpl and the committer call run on that
 * handler's thread rather than the caller's.
 */
package com.lanrovia.mobile.android.core.event;

import android.os.Handler;

public abstract class UIHandlerEventListener<D> extends AbstractEventListener<D> {
	private final Handler handler;

	public UIHandlerEventListener(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onRaised(final D data, final EventCommitter committer) {
		// Returns at once; the event is processed later, whenever the handler's queue reaches it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				EventProcessState result = onRaisedImpl(data);
				onProcessed(result, committer);
			}
		});
	}
	
	
}
