/*
 * Contract for components that take listeners and are then started through initialize.
 */
package com.lanrovia.mobile.android.core;

public interface Initializer {
	void subscribe(InitializerEventsListener listener);
	void initialize();
}
