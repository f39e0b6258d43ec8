/*
 * Plain holder of a track's artist, album and year, any of which may be null.
 */
package com.cyvira.jahana;

class TrackTags
{
	String artist;
	String album;
	String year;
}
