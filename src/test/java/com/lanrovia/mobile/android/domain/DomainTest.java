/*
 * Runs plain JVM checks on the domain types. Factories must return one shared instance per name,
 * RadioStation rotates its streams only when they are in a LinkedList, and Track keeps its own
 * read-only copy of the genres.
 */
package com.lanrovia.mobile.android.domain;

import com.lanrovia.domain.Genre;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class DomainTest {

	@Test
	public void factoriesInternByName() {
		// "Jazz" appears twice and must map to the same object, while "Funk" must map to a
		// different one.
		List<Genre> genres = GenreFactory.getGenres(Arrays.asList("Jazz", "Funk", "Jazz"));
		assertSame(genres.get(0), genres.get(2));
		assertNotSame(genres.get(0), genres.get(1));
		assertSame(MediaSourceFactory.getMediaSource("KFJC"), MediaSourceFactory.getMediaSource("KFJC"));
		assertNotSame(MediaSourceFactory.getMediaSource("KFJC"), MediaSourceFactory.getMediaSource("KDFC"));
	}

	@Test
	public void radioStationRotatesOnlyALinkedListOfStreams() {
		List<String> linked = new LinkedList<>(Arrays.asList("a", "b", "c"));
		new RadioStation(1L, "KFJC", null, null, null, linked, null, 0.0).shiftStreams();
		// With [a, b, c], the last stream moves to the front, which gives [c, a, b].
		assertEquals(Arrays.asList("c", "a", "b"), linked);

		List<String> fixed = Arrays.asList("a", "b", "c");
		// Arrays.asList gives a fixed-size list; the test expects it unchanged and no exception.
		new RadioStation(2L, "KDFC", null, null, null, fixed, null, 0.0).shiftStreams();
		assertEquals(Arrays.asList("a", "b", "c"), fixed);
	}

	@Test
	public void trackCopiesItsGenresAndExposesThemReadOnly() {
		List<Genre> genres = new ArrayList<>(GenreFactory.getGenres(Arrays.asList("Jazz")));
		Track track = new Track(1L, "http://radio.test/", "Night Drive", null, genres, null, null, null);
		// Clearing the caller's list leaves the track's genres at size 1, so the constructor must
		// have copied them.
		genres.clear();
		assertEquals(1, track.getGenres().size());
		assertThrows(UnsupportedOperationException.class, () -> track.getGenres().clear());
	}
}
