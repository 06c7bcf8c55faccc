/*
 * Anything that exposes a name as a string.
 */
package com.lanrovia.mobile.android.core;

public interface Named {
	String getName();
}
