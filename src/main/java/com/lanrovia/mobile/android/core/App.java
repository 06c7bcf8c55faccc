/*
 * An item with a name that also reports a version string.
 */
package com.lanrovia.mobile.android.core;

public interface App extends Named {
	String getVersion();
}
