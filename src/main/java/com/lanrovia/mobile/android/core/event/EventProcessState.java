/*
 * Outcome a listener reports for an event: success, failure, or still in progress.
 */
package com.lanrovia.mobile.android.core.event;

public enum EventProcessState {
	Success,
	Failure,
	Progress;
}
