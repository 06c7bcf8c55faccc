package com.lanrovia.mobile.android.domain;

/**
 * Where a track comes from; MediaSourceFactory keeps one instance per name.
 */
public class MediaSource {
	private final String name;

	/**
	 * Keeps the name as given; nothing here refuses a null or empty name.
	 */
	public MediaSource(String name) {
		this.name = name;
	}
}
