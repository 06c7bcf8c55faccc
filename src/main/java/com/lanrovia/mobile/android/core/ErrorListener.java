/*
 * Callback that receives an error message as text.
 */
package com.lanrovia.mobile.android.core;

public interface ErrorListener {
	void onErrorOccurred(String message);
}
