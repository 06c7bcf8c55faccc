/*
 * Runs onRaisedImpl in the background through an AsyncTask. The before hook runs first, in
 * onPreExecute, and the result reaches the committer in onPostExecute.
 */
package com.lanrovia.mobile.android.core.event;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AsyncEventListener<D> extends AbstractEventListener<D> {
	/**
	 * Each listener instance has its own cached pool, so several events on one listener can be
	 * processed at the same time.
	 */
	private final Executor executor = Executors.newCachedThreadPool();

	/**
	 * Does nothing by default; subclasses override it to prepare before the background work
	 * starts.
	 */
	protected void before(D data) {

	}

	@Override
	public void onRaised(final D data, final EventCommitter committer) {
		new AsyncTask<D, Object, EventProcessState>() {

			@Override
			protected void onPreExecute() {
				AsyncEventListener.this.before(data);
			}

			@Override
			protected EventProcessState doInBackground(D... params) {
				return AsyncEventListener.this.onRaisedImpl(data);
			}

			@Override
			protected void onPostExecute(EventProcessState result) {
				onProcessed(result, committer);
			}
		}.executeOnExecutor(executor);
	}

}
