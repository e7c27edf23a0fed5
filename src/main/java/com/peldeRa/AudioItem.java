package com.peldeRa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * one track of a playlist: a bundled asset, a remote file, a live stream or a podcast episode
 */
public class AudioItem implements Parcelable {
	/**
	 * the kind of track, as written in a screen's _types array
	 */
	public enum Type {
		FILE("file"),
		LIVE_STREAM("stream"),
		PODCAST_FEED("podcast"),
		PODCAST_EPISODE("episode");

		final String code;

		Type(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isExpandable() {
			return this == PODCAST_FEED;
		}

		static Type fromCode(String code) {
			for (Type type : values()) {
				if (type.code.equalsIgnoreCase(code)) return type;
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE, false);

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String artist = "";
	public String album = "";
	public String year = "";
	private final boolean asset;

	public AudioItem(String uri, String title, String description, Type type, boolean asset) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.asset = asset;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * a file bundled with the app under its playlist's folder
	 */
	public boolean isAsset() {
		return asset;
	}

	/**
	 * a podcast episode, which can be kept in the download cache
	 */
	public boolean isDownloadable() {
		return type == Type.PODCAST_EPISODE;
	}

	/**
	 * a track whose address means something outside the app
	 */
	public boolean hasShareableUri() {
		return !asset && uri != null && uri.length() > 0;
	}

	public boolean isSameItem(AudioItem other) {
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameItem(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeInt(asset ? 1 : 0);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()), in.readInt() != 0);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
