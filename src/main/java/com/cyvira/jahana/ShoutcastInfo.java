/*
 * Holds the numbers and song title parsed from a stream's status line.
 */
package com.cyvira.jahana;

class ShoutcastInfo
{
	/**
	 * Shared by every caller, so it must not be modified.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	// The one instance that stands for no stream info.
	static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}
}
