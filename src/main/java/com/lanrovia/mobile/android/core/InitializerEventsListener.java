/*
 * Error listener that is also told when initialization succeeds, along with a count supplied by
 * the initializer.
 */
package com.lanrovia.mobile.android.core;

public interface InitializerEventsListener extends ErrorListener {
	void onInitialized(int attemptNumber);
}
