/*
 * Handles an event on the calling thread. The subclass computes a process state from the data, and
 * that state is passed to the committer if one was given.
 */
package com.lanrovia.mobile.android.core.event;

public abstract class AbstractEventListener<D> implements EventListener<D> {

	@Override
	public void onRaised(D data, EventCommitter committer) {
		EventProcessState result = onRaisedImpl(data);
		onProcessed(result, committer);
	}

	protected void onProcessed(EventProcessState result, EventCommitter committer) {
		// With a null committer the result is simply dropped.
		if (committer != null) {
			committer.onHandled(result);
		}
	}

	protected abstract EventProcessState onRaisedImpl(D data);
}
