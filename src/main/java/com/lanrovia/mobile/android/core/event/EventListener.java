/*
 * Receives event data together with a committer to report the outcome to.
 */
package com.lanrovia.mobile.android.core.event;

public interface EventListener<D> {
	void onRaised(D data, EventCommitter committer);
}
