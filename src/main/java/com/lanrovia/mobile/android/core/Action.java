/*
 * Unit of work that reports success by returning true and failure by returning false.
 */
package com.lanrovia.mobile.android.core;

public interface Action {
	boolean execute();
}
