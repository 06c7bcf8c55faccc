/*
 * Source of drawables looked up by integer resource identifier.
 */
package com.lanrovia.mobile.android.core;

import android.graphics.drawable.Drawable;

public interface Resources {
	Drawable getDrawable(int resourceId);
}
