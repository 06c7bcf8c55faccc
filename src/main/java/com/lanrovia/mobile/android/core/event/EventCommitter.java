/*
 * Receives the state an event listener reached after handling an event.
 */
package com.lanrovia.mobile.android.core.event;

public interface EventCommitter {
	void onHandled(EventProcessState state);
}
