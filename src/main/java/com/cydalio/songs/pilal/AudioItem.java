/*
 * A track as a value: equals and hashCode cover every field, source included, and the parcel form
 * writes the same fields in a fixed order, with source by name. The static helpers give an empty
 * item, a comparison that accepts null, and the cache key that AudioCacheMap uses for URLs.
 */
package com.cydalio.songs.pilal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. The url is a file name in the playlist's asset folder for
 * {@link Source#ASSET} items, and a full address for the other kinds.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names match the entries of the track type arrays.
	 */
	public enum Source {
		ASSET,
		REMOTE_FILE,
		STREAM,
		/**
		 * REMOTE_FILE is the only kind that isCacheable accepts.
		 */
		REMOTE_PLAYLIST; // an M3U list of tracks, replaced by its tracks when the playlist is expanded

		public boolean isStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String url;
	public Source source = Source.ASSET;

	public AudioItem() {
	}

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * Fields are read in the order writeToParcel writes them; any change must be made in both
	 * places.
	 */
	protected AudioItem(Parcel in) {
		this.title = in.readString();
		this.artist = in.readString();
		this.album = in.readString();
		this.year = in.readString();
		this.description = in.readString();
		this.url = in.readString();
		String sourceName = in.readString();
		// A null name gives back a null source; a name not in the enum throws
		// IllegalArgumentException.
		this.source = sourceName != null ? Source.valueOf(sourceName) : null;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	// an item with no track behind it
	public static AudioItem empty() {
		return new AudioItem("", "", "", Source.ASSET);
	}

	// the url without its "?query" and "#fragment", so one file has one key in the cache
	public static String cacheKey(String url) {
		if (url == null) {
			return null;
		}

		// The key ends at whichever of '?' and '#' comes first.
		int end = url.length();
		int query = url.indexOf('?');
		if (query != -1) {
			end = query;
		}

		int fragment = url.indexOf('#');
		if (fragment != -1 && fragment < end) {
			end = fragment;
		}

		return url.substring(0, end);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		// Two nulls are equal; a null and a non-null never are.
		return a == null ? b == null : a.equals(b);
	}

	// only downloaded remote files go into the cache; streams never end and assets are local
	public boolean isCacheable() {
		return this.source == Source.REMOTE_FILE;
	}

	public boolean showsUrl() {
		return this.source != Source.ASSET;
	}

	public boolean isAsset() {
		return this.source == Source.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof AudioItem)) {
			return false;
		}

		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(this.title, other.title)
			&& ObjectUtils.equal(this.artist, other.artist)
			&& ObjectUtils.equal(this.album, other.album)
			&& ObjectUtils.equal(this.year, other.year)
			&& ObjectUtils.equal(this.description, other.description)
			&& ObjectUtils.equal(this.url, other.url)
			&& this.source == other.source;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal items always share a hash.
		return java.util.Arrays.hashCode(new Object[]{title, artist, album, year, description, url, source});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.artist);
		dest.writeString(this.album);
		dest.writeString(this.year);
		dest.writeString(this.description);
		dest.writeString(this.url);
		// A null source is written as null, which the parcel constructor reads back as null.
		dest.writeString(this.source != null ? this.source.name() : null);
	}
}
