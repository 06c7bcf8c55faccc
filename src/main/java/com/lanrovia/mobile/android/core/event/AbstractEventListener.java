package com.lanrovia.mobile.android.core.event;

/**
 * Runs onRaisedImpl synchronously on the caller's thread and reports the result to the committer.
 */
public abstract class AbstractEventListener<D> implements EventListener<D> {

	@Override
	public void onRaised(D data, EventCommitter committer) {
		EventProcessState onRaised = onRaisedImpl(data);
		onProcessed(onRaised, committer);
	}

	protected void onProcessed(EventProcessState onRaised, EventCommitter committer) {
		// Committer is optional; with null the result is dropped.
		if (committer != null) {
			committer.onHandled(onRaised);
		}
	}

	protected abstract EventProcessState onRaisedImpl(D data);
}
