/*
 * Value object for a playable track, which may be tied to the radio station it came from. The
 * constructor copies the genre list, and getGenres hands out a read-only view of that copy. As a
 * result, the track's genres cannot change after construction.
 */
package com.lanrovia.mobile.android.domain;

import com.lanrovia.domain.Genre;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track { 
	private final long id; 
	private final String audioUrl;
	private final String title; 
	private final MediaSource mediaSource; 
	private final List<Genre> genres; 
	private final String pageUrl; 
	private final String imageUrl; 
	private final RadioStation radioStation;
	
	/**
	 * Passes the source track's genre list to the main constructor, which copies it again.
	 */
	protected Track(Track track) {
		this(	track.id, 
				track.audioUrl, 
				track.title, 
				track.mediaSource, 
				track.genres, 
				track.pageUrl, 
				track.imageUrl, 
				track.radioStation);
	}
	
	public Track(	long id, 
					String audioUrl, 
					String title, 
					MediaSource mediaSource, 
					List<Genre> genres, 
					String pageUrl, 
					String imageUrl,
					RadioStation radioStation) {
		
		this.id = id;
		this.audioUrl = audioUrl;
		this.title = title;
		this.mediaSource = mediaSource;
		// Sized to the input and filled element by element, so a null genres argument throws
		// NullPointerException here.
		this.genres = new ArrayList<Genre>(genres.size());
		
		for (Genre genre : genres) this.genres.add(genre);
		
		this.pageUrl = pageUrl;
		this.imageUrl = imageUrl;
		this.radioStation = radioStation;
	}
	
	public long getId() {
		return id;
	}
	
	public String getAudioUrl() {
		return audioUrl;
	}

	public String getTitle() {
		return title;
	}
	
	public MediaSource getMediaSource() {
		return mediaSource;
	}
	
	public List<Genre> getGenres() {
		// A read-only view of the copy made in the constructor, so callers cannot add or remove
		// genres.
		return Collections.unmodifiableList(genres);
	}
	
	public String getPageUrl() {
		return pageUrl;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public RadioStation getRadioStation() {
		return radioStation;
	}

	/**
	 * Uses only the title as the string form of the track.
	 */
	@Override
	public String toString() {
		return getTitle();
	}
}
