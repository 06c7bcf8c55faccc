/*
 * Returns one shared MediaSource per name, creating it on first request and keeping it in a static
 * map for the life of the process.
 */
package com.lanrovia.mobile.android.domain;

import java.util.HashMap;
import java.util.Map;

public class MediaSourceFactory {
	private final static Map<String, MediaSource> mediaSources = new HashMap<String, MediaSource>();
	
	public static MediaSource getMediaSource(String name) {
		if (!mediaSources.containsKey(name)) {
			mediaSources.put(name, new MediaSource(name));
		}
		
		return mediaSources.get(name);
	}
}
