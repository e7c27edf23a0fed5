/*
 * Holds a track's five tags as final strings set once in the constructor; empty() always returns
 * one shared instance whose tags are all empty strings.
 */
package com.peldeRa;

/**
 * the tags of a track file
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "");

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	public TrackInfo(String title, String artist, String album, String year, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	public static TrackInfo empty() {
		return EMPTY;
	}
}
