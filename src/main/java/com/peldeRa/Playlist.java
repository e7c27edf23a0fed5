/*
 * Holds one screen's tracks with the index being played, and moves that index by the repeat and
 * shuffle modes. next() and previous() walk playOrder(), which is either the plain index order or
 * a stored shuffle that is redrawn whenever its size stops matching the tracks. PlaylistExpander
 * builds a playlist from a screen's string arrays, fetching each podcast feed over HTTP and
 * turning its enclosures into episodes. PlaylistLoader saves a playlist as JSON in the app's files
 * dir and turns that JSON back into a playlist.
 */
package com.peldeRa;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * a screen's list of tracks, with the track being played and the order tracks follow
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * how a track's path is told apart: AUTOMATIC takes a path with a scheme as remote, any other as an asset
	 */
	public enum ExpandPathsMethod { AUTOMATIC }

	/**
	 * who moves to another track: the listener, or the end of the track being played
	 */
	public enum ChangeSource { MANUAL, END_OF_TRACK }

	public String id;
	public String title;
	public String folder;
	public String ownerClassName;
	public String source, updated, format, options, description, author, category, artwork, artist, language;
	public String baseUrl, imagesUrl, thumbsUrl, cacheDir;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * A copy of the constructor's list, so later changes to the caller's list don't reach it.
	 */
	private final List<AudioItem> items;
	/**
	 * A permutation of track indices, null until first drawn. PlaylistLoader does not save it, so
	 * a loaded playlist draws a new one.
	 */
	private List<Integer> shuffleOrder;
	/**
	 * -1 means no track. setCurrentIndex only takes a valid index, and next() and previous() take
	 * theirs from the order, so it never goes back to -1 once set.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = new ArrayList<>(items);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check stops index -1 from matching when no track is current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by address and title through isSameItem, so the first of two equal tracks
			// wins.
			if (items.get(i).isSameItem(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/**
	 * the same list of tracks, perhaps in another copy
	 */
	public boolean isSameList(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/**
	 * tracks follow one another in the same order in both lists
	 */
	public boolean hasSameOrder(Playlist other) {
		// In shuffle mode playOrder() may draw a new order here, so this check can change the
		// state it compares.
		return other != null && playOrder().equals(other.playOrder());
	}

	/**
	 * draws a new random order, the current track first
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			// With 4 tracks and current 2, the indices 0, 1 and 3 are shuffled, say to 3, 0, 1,
			// and then 2 is put in front, giving 2, 3, 0, 1. With no valid current track, all
			// indices are shuffled and none is put first.
			if (i != currentIndex) order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) order.add(0, currentIndex);
		shuffleOrder = order;
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A new order is drawn when none exists or the track count changed. Sequential mode
			// builds a fresh list on each call.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) order.add(i);
		return order;
	}

	/**
	 * moves to the track after the current one; false when there is none to move to
	 */
	public boolean next(ChangeSource changeSource) {
		if (items.isEmpty()) return false;
		// At a track's natural end with ONE_TRACK the index stays, so the same track plays again.
		// A manual next still moves on.
		if (changeSource == ChangeSource.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// This is -1 when the current index is not in the order, so the step below lands on the
		// first track.
		int position = order.indexOf(currentIndex);
		if (position + 1 < order.size()) {
			currentIndex = order.get(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * moves to the track before the current one; false when there is none to move to
	 */
	public boolean previous() {
		if (items.isEmpty()) return false;
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = order.get(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS || position < 0) {
			currentIndex = order.get(position < 0 ? 0 : order.size() - 1);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * whether a screen's arrays hold a track that must be expanded (a podcast feed)
	 */
	public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Pairs are read only as far as the shorter array, and a feed entry with an empty path
		// does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromCode(types[i]).isExpandable() && files[i].length() > 0) return true;
		}
		return false;
	}

	/**
	 * builds a playlist from a screen's four track arrays, expanding each podcast feed into its episodes
	 */
	public static class PlaylistExpander {
		public String path;
		public String title;
		public String ownerClassName;
		public ExpandPathsMethod expandPathsMethod = ExpandPathsMethod.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String source, updated, format, options, description, author, category, artwork, artist, language;
		public String baseUrl, imagesUrl, thumbsUrl, cacheFolder;

		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		private volatile boolean cancelled;
		private volatile boolean pending;
		private volatile boolean running;

		/**
		 * The context is not used.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			// pending marks tracks given but not yet built. build() clears it and sets running
			// until it returns.
			pending = true;
			return this;
		}

		/**
		 * cancelled is never cleared, so once it is set every later build() of this expander
		 * returns null.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * the playlist, or null when a feed could not be had or the build was cancelled
		 */
		public Playlist build() {
			pending = false;
			running = true;
			try {
				List<AudioItem> items = new ArrayList<>();
				// Cancellation is checked before each track and also inside each feed read.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.fromCode(at(types, i));
					if (type.isExpandable()) {
						// A feed that can't be fetched or isn't RSS throws, and the catch below
						// turns the whole build into null, not just that feed.
						items.addAll(readFeed(files[i]));
					} else {
						// A missing title, description or type gives the empty string from at(),
						// and an empty type reads as FILE.
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type, isAssetPath(files[i])));
					}
				}
				// A cancel during a feed read leaves partial episodes, which are thrown away here.
				if (cancelled) return null;
				Playlist playlist = new Playlist(items);
				playlist.id = path;
				playlist.folder = path;
				playlist.title = title;
				playlist.ownerClassName = ownerClassName;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.source = source;
				playlist.updated = updated;
				playlist.format = format;
				playlist.options = options;
				playlist.description = description;
				playlist.author = author;
				playlist.category = category;
				playlist.artwork = artwork;
				playlist.artist = artist;
				playlist.language = language;
				playlist.baseUrl = baseUrl;
				playlist.imagesUrl = imagesUrl;
				playlist.thumbsUrl = thumbsUrl;
				playlist.cacheDir = cacheFolder;
				return playlist;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} finally {
				running = false;
			}
		}

		private boolean isAssetPath(String file) {
			switch (expandPathsMethod) {
				case AUTOMATIC:
				default:
					return !file.contains("://");
			}
		}

		private static String at(String[] values, int index) {
			return values != null && index < values.length ? values[index] : "";
		}

		/**
		 * the episodes of an RSS feed: each item with an enclosure
		 */
		private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Feed " + feedUrl + " answered " + connection.getResponseCode());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String itemTitle = null, itemDescription = null, enclosure = null;
				boolean inItem = false;
				// Each pass handles one parser event. The loop also stops when cancelled, keeping
				// the episodes read so far.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						// The root element, at depth 1, must be rss, or parsing stops with an
						// exception.
						if (parser.getDepth() == 1 && !"rss".equals(name)) {
							throw new XmlPullParserException("Not an RSS feed: " + feedUrl);
						} else if ("item".equals(name)) {
							inItem = true;
							itemTitle = itemDescription = enclosure = null;
						} else if (inItem && "title".equals(name)) {
							// Title and description are taken only inside an item, so the
							// channel's own title and description are skipped. nextText() reads
							// the element's text up to its end tag.
							itemTitle = parser.nextText().trim();
						} else if (inItem && "description".equals(name)) {
							itemDescription = parser.nextText().trim();
						} else if (inItem && "enclosure".equals(name)) {
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						// An item with no enclosure url is skipped. A missing title falls back to
						// the enclosure url and a missing description to the empty string.
						if (enclosure != null && enclosure.length() > 0) {
							episodes.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : enclosure,
									itemDescription != null ? itemDescription : "", AudioItem.Type.PODCAST_EPISODE, false));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}
	}

	/**
	 * reads and writes a playlist file (JSON, with the time it was written) in the app's files dir
	 */
	public static class PlaylistLoader {
		public enum State { IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

		/**
		 * Volatile so another thread can set CANCELLED to stop read() between chunks.
		 */
		public volatile State state = State.IDLE;
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return state == State.READING;
		}

		public boolean isWriting() {
			return state == State.WRITING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * reads the file; a missing one is FileNotFoundException
		 */
		public void read(Context context, String filename) throws IOException {
			state = State.READING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The cancel check runs after each chunk. A cancelled read returns without
				// throwing and keeps any json from an earlier read.
				for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				if (state == State.CANCELLED) return;
				json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				// A missing timestamp is a JSONException, so the read fails.
				timestamp = json.getLong("timestamp");
				state = State.READ;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
		}

		/**
		 * the playlist that read() found
		 */
		public Playlist buildPlaylist(Context context) throws IOException {
			try {
				// json is set only by read(), so this must follow a read() that reached READ.
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
							AudioItem.Type.valueOf(o.getString("type")), o.optBoolean("asset"));
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.year = o.optString("year");
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = text(json, "id");
				p.title = text(json, "title");
				p.folder = text(json, "folder");
				p.ownerClassName = text(json, "ownerClassName");
				p.source = text(json, "source");
				p.updated = text(json, "updated");
				p.format = text(json, "format");
				p.options = text(json, "options");
				p.description = text(json, "description");
				p.author = text(json, "author");
				p.category = text(json, "category");
				p.artwork = text(json, "artwork");
				p.artist = text(json, "artist");
				p.language = text(json, "language");
				p.baseUrl = text(json, "baseUrl");
				p.imagesUrl = text(json, "imagesUrl");
				p.thumbsUrl = text(json, "thumbsUrl");
				p.cacheDir = text(json, "cacheDir");
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// setCurrentIndex ignores an index out of range, so a saved -1 leaves the new
				// playlist with no current track.
				p.setCurrentIndex(json.getInt("currentIndex"));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist", e);
			}
		}

		private static String text(JSONObject o, String name) {
			// A key that is absent or JSON null reads back as null, not as the empty string
			// optString would give. JSONObject.put with a null value leaves the key out, so null
			// fields come back as null.
			return o.isNull(name) ? null : o.optString(name);
		}

		public void write(Context context, String filename) throws IOException {
			state = State.WRITING;
			try {
				JSONObject o = new JSONObject();
				// The write time is saved for read() to give back as timestamp.
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("folder", playlist.folder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("source", playlist.source);
				o.put("updated", playlist.updated);
				o.put("format", playlist.format);
				o.put("options", playlist.options);
				o.put("description", playlist.description);
				o.put("author", playlist.author);
				o.put("category", playlist.category);
				o.put("artwork", playlist.artwork);
				o.put("artist", playlist.artist);
				o.put("language", playlist.language);
				o.put("baseUrl", playlist.baseUrl);
				o.put("imagesUrl", playlist.imagesUrl);
				o.put("thumbsUrl", playlist.thumbsUrl);
				o.put("cacheDir", playlist.cacheDir);
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				// items and currentIndex are read straight from the playlist's private fields;
				// shuffleOrder and playerState are not saved.
				for (AudioItem item : playlist.items) {
					JSONObject i = new JSONObject();
					i.put("uri", item.uri);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("type", item.type.name());
					i.put("asset", item.isAsset());
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					array.put(i);
				}
				o.put("items", array);
				// MODE_PRIVATE replaces any earlier file of the same name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = State.WRITTEN;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Playlist not written", e);
			}
		}
	}
}
