package com.lanrovia.domain;

/**
 * Music genre; GenreFactory keeps one instance per name.
 */
public class Genre {
	private final String name;

	/**
	 * Keeps the name as given; nothing here refuses a null or empty name.
	 */
	public Genre(String name) {
		this.name = name;
	}
}
