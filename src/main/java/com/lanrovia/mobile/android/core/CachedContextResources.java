/*
 * Wraps the resources of a context and caches each drawable by resource identifier, so later
 * lookups for the same id return the same Drawable instance.
 */
package com.lanrovia.mobile.android.core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class CachedContextResources implements Resources {
	protected final Log log = LogFactory.getLog(getClass());
	
	private final Map<Integer, Drawable> drawables = new HashMap<Integer, Drawable>();
	
	protected final android.content.res.Resources resources;
	
	public CachedContextResources(Context context) {
		this.resources = context.getResources();
	}
	
	@Override
	public Drawable getDrawable(int resourceId) {
		if (!drawables.containsKey(resourceId)) {
			Drawable drawable = resources.getDrawable(resourceId);
			
			// A null result is not stored, so the same identifier is looked up again next time,
			// and the map lookup below returns null.
			if (drawable != null) {
				drawables.put(resourceId, drawable);
			} else {
				log.warn("Drawable identifier is not found: %d", resourceId);
			}
		}
		
		return drawables.get(resourceId);
	}
}
