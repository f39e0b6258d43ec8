/*
 * Parcelable record of one playlist track: title, URI, description, optional tag fields and a
 * TrackType read from the track types array. Tracks are compared two ways. equals needs the exact
 * uri, title, description and type, while same compares only normalized URIs, which AudioService
 * uses to find the playing track in a reloaded playlist. isShareable and isCacheable accept only
 * http and https URIs.
 */
package com.cyvira.jahana;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AudioItem implements Parcelable
{
	/**
	 * empty() hands out this one instance, and its fields are public, so callers must not change
	 * it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String uri;
	public String description;
	// Artist, album and year stay null until tags are read.
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String title, String uri, String description, TrackType type)
	{
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	private AudioItem(Parcel parcel)
	{
		title = parcel.readString();
		uri = parcel.readString();
		description = parcel.readString();
		artist = parcel.readString();
		album = parcel.readString();
		year = parcel.readString();
		String typeName = parcel.readString();
		// A null type written by writeToParcel reads back as null instead of failing in valueOf.
		type = typeName != null ? TrackType.valueOf(typeName) : null;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	// An asset track's uri is a file name under the playlist's asset folder.
	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isShareable()
	{
		return isHttp(uri);
	}

	public boolean isCacheable()
	{
		return isHttp(uri);
	}

	private static boolean isHttp(String uri)
	{
		if(uri == null) return false;
		String lower = uri.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	// Trimmed and percent-decoded, so "a%20b.mp3" and "a b.mp3" name the same track.
	public static String normalize(String uri)
	{
		if(uri == null) return "";
		return Uri.decode(uri.trim());
	}

	public static boolean same(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same; a null never matches an item.
		if(a == null || b == null) return a == b;
		return normalize(a.uri).equals(normalize(b.uri));
	}

	@Override
	public boolean equals(Object object)
	{
		if(this == object) return true;
		if(!(object instanceof AudioItem)) return false;
		AudioItem other = (AudioItem)object;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode()
	{
		// Only uri and title feed the hash, and items that are equal share both of them, so their
		// hashes match.
		return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// Fields are written in the order the Parcel constructor reads them, so the two must
		// change together.
		parcel.writeString(title);
		parcel.writeString(uri);
		parcel.writeString(description);
		parcel.writeString(artist);
		parcel.writeString(album);
		parcel.writeString(year);
		// The type is written by name, so reordering TrackType constants keeps parcels readable
		// but renaming a constant does not.
		parcel.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel parcel)
		{
			return new AudioItem(parcel);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public enum TrackType
	{
		ASSET, URL, LIVE_STREAM, FOLDER;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		// Reads an entry of the track types array: "asset", "url", "stream" or "folder".
		public static TrackType parse(String entry)
		{
			if("url".equalsIgnoreCase(entry)) return URL;
			if("stream".equalsIgnoreCase(entry)) return LIVE_STREAM;
			if("folder".equalsIgnoreCase(entry)) return FOLDER;
			// Anything else, including null or an unknown word, is read as ASSET.
			return ASSET;
		}
	}
}
