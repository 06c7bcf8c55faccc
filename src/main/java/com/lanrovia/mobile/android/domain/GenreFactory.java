/*
 * Keeps one shared Genre per name in a static map. getGenres resolves a list of names in order, so
 * duplicate names yield the same instance twice. Entries stay for the life of the process.
 */
package com.lanrovia.mobile.android.domain;

import com.lanrovia.domain.Genre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenreFactory {
	private static final Map<String, Genre> genres = new HashMap<String, Genre>();
	
	public static List<Genre> getGenres(List<String> names) {
		List<Genre> foundGenres = new ArrayList<Genre>();
		
		for (String name : names) {
			foundGenres.add(getGenre(name));
		}
		
		return foundGenres;
	}
	
	private static Genre getGenre(String name) {
		if (!genres.containsKey(name)) {
			genres.put(name, new Genre(name));
		}
		
		return genres.get(name);
	}
}
