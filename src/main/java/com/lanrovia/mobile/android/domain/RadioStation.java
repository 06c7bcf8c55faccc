/*
 * Record for a radio station: id, name, links, genres, stream URLs, provider, a relevance score
 * and an optional local image resource. Both lists are stored as passed, so callers share them.
 * shiftStreams is the only method that changes anything, and it rotates the stream list only when
 * that list is a LinkedList.
 */
package com.lanrovia.mobile.android.domain;

import com.lanrovia.domain.Genre;

import java.util.LinkedList;
import java.util.List;

public class RadioStation { 
	private final long id;
	private final String name;
	private final String pageUrl;
	private final String imageUrl;
	private final List<Genre> genres;
	private final List<String> audioUrls;
	private final RadioProvider radioProvider;
	private final double relevance;
	/**
	 * Boxed, so null means the station has no local image resource.
	 */
	private final Integer alternativeImageResourceId;
	
	/**
	 * Same as the full constructor, with no alternative image resource.
	 */
	public RadioStation(long id, String name, String pageUrl, String imageUrl, List<Genre> genres, List<String> audioUrls, RadioProvider radioProvider, double relevance) {
		this(id, name, pageUrl, imageUrl, genres, audioUrls, radioProvider, relevance, null);
	}
	
	public RadioStation(long id, String name, String pageUrl, String imageUrl, List<Genre> genres, List<String> audioUrls, RadioProvider radioProvider, double relevance, Integer alternativeImageResourceId) {
		this.id = id;
		this.name = name;
		this.pageUrl = pageUrl;
		this.imageUrl = imageUrl;
		this.genres = genres;
		this.audioUrls = audioUrls;
		this.radioProvider = radioProvider;
		this.relevance = relevance;
		this.alternativeImageResourceId = alternativeImageResourceId;
	}
	
	/**
	 * Moves the last stream URL to the front of the list
	 */
	public synchronized void shiftStreams() {
		// A null list, an empty list or any list that is not a LinkedList is left unchanged.
		// Example: [a, b, c] becomes [c, a, b], and a one-element list stays the same.
		if (audioUrls != null && !audioUrls.isEmpty()) { 
			if (audioUrls instanceof LinkedList<?>) {
				LinkedList<String> urls = (LinkedList<String>)audioUrls;
				
				String lastUrl = urls.pollLast();
				urls.addFirst(lastUrl);
			}
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public List<Genre> getGenres() {
		return genres;
	}

	/**
	 * Returns the stored list itself, so its order reflects any earlier shiftStreams calls.
	 */
	public List<String> getAudioUrls() {
		return audioUrls;
	}

	public RadioProvider getRadioProvider() {
		return radioProvider;
	}

	public double getRelevance() {
		return relevance;
	}
	
	public Integer getAlternativeImageResourceId() {
		return alternativeImageResourceId;
	}
}
