/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it start-service intents.
 * The service reports back through local broadcasts handled by AudioServiceReceiver, which keeps
 * the seek bar, title and buttons in step. A playlist with no expandable tracks is built at once
 * from resource arrays; otherwise Audio530834_PlaylistManager loads, expands and saves it in the
 * background and answers through PlaylistManagerReceiver. The service binding and all three
 * receivers are set up in onStart and released in onStop, where an expandable playlist is also
 * saved. Row context menus set ringtones after a write-settings and storage permission chain,
 * share tracks, drive cache downloads and show a track info dialog whose state is kept in fields
 * and carried through the saved-instance bundle.
 */
package com.peldeRa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and the adapter's row-tap and context-menu
 * listener, so every control and row action lands in a method of this class.
 */
public class Audio530834 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
	/**
	 * One checker is shared by all instances of this activity; isParentReachable asks it about the
	 * "material" parent on each call.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	/**
	 * Names the private preference file that holds shuffle and repeat modes through getPrefs; list
	 * position and player state go to getPreferences instead, a separate file.
	 */
	private static final String PREFERENCES_FILENAME = "com.peldeRa.AudioActivity";
	/**
	 * Passed as the file name in every load, save and expand request to the playlist manager, so
	 * all three act on the same stored playlist.
	 */
	private static final String playlistFileName = "Audio530834_playlist.json";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String LIST_POSITION_PREF = "listIndex";
	/**
	 * These keys name entries of the saved-instance bundle; onSaveInstanceState writes them and
	 * onCreate reads them back, so a key changed in one place must change in both.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_METADATA_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String START_PROGRESS_ON_RESUME = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Background color of the music controls, set only when the toolbar swatch arrives.
	 */
	private int toolbarColor;
	/**
	 * Starting tint for controls; applyTheme overwrites it from the theme or from the toolbar
	 * callback.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * True from a bindService call until onStop; together with serviceBound it keeps onStart and
	 * playTrack from binding a second time while a connection is pending.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	/**
	 * Feature switches read by buildContextMenu and onContextItemSelected; all start true and
	 * nothing in this class clears them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils, and share text falls back to the
	 * app name it selects.
	 */
	int sourceIndex = -1;
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * One toast object is reused by showToast, so quick repeated taps on shuffle or repeat replace
	 * the message instead of queueing several.
	 */
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Current phase of the blinking elapsed-time text, flipped by titleBlinker on each tick.
	 */
	private boolean titleVisible = false;
	private final Handler handler = new Handler();

	/**
	 * True when the playlist goes through the playlist manager service; it decides whether
	 * onRestart reloads and onStop saves, and survives recreation through the bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next refreshPlaylistAdapter or service connection plays track 0 if the
	 * service is idle; onCreate starts it false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is being kept for a configuration change and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private AudioCache pendingLoader;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is reset to -1
	 * once used so it plays at most once per creation.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private int lastRotation = -1;

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio530834_activity_title); }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set when the track info dialog was showing or still loading
		boolean trackInfoRestored = false;

		setToolbarTitle(R.string.Audio530834_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id,
		// and a failed inflate hides the stub instead of leaving an empty slot.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in fields so updatePlayPauseButtons can toggle their visibility
		// without looking them up again.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// Row size does not depend on adapter content, which lets RecyclerView skip relayout of
		// itself on item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceIndex == -1) sourceIndex = AppUtils.getAppNameIndex(this);

		if (savedInstanceState != null) {
			// showingTrackInfo comes back from the bundle; trackInfoRestored also turns true when
			// a metadata fetch was under way, so either case counts as an info dialog in progress.
			trackInfoRestored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoRestored;
			lastHtml = savedInstanceState.getString(LAST_METADATA_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) trackInfoRestored = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The last title shown before recreation is put back so the screen does not flash the
			// placeholder while the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ON_RESUME);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A negative or absent extra leaves autoPlayTrack at -1, which disables auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		if (Audio530834_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist manager will call refreshPlaylistAdapter
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is computed from the resource arrays; after
				// recreation the bundle value is kept.
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio530834_track_types, R.array.Audio530834_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only for an expansion, not for a plain load.
			if (Audio530834_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio530834_track_types, R.array.Audio530834_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a stored playlist up to a day old is requested; when
				// an info dialog is shown or restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
			} else {
				// Without expandable tracks the playlist is built synchronously from the resource
				// arrays with the saved shuffle and repeat modes, and the adapter is filled at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio530834/playlist_0";
				expander = expander.addTracks(this, R.array.Audio530834_track_files,
						R.array.Audio530834_track_titles, R.array.Audio530834_track_descriptions, R.array.Audio530834_track_types);
				expander.expandPathsMethod = Playlist.ExpandPathsMethod.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adMobContainer = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adMobContainer);

		// The rotation at creation time is kept in lastRotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyTheme to derive the colors from the theme rather than from a toolbar
		// swatch.
		applyTheme(-1);
	}

	/**
	 * Tints the controls in two roles: play, pause, previous, next and the time and title texts
	 * take primaryColor, while shuffle and repeat take accentColor; an argument of -1 derives
	 * primaryColor from the theme's toolbar attribute, any other value is used as given.
	 */
	private void applyTheme(int primaryColorFromTransition) {
		if (primaryColorFromTransition == -1) {
			int resolvedAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resolvedAttr != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, resolvedAttr));
			}
		} else {
			primaryColor = primaryColorFromTransition;
		}

		// accentColor equals primaryColor unless the toolbar_theme attribute resolves, in which
		// case a secondary foreground is derived from the theme color and primaryColor.
		accentColor = primaryColor;
		int resolvedAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resolvedAttr != 0) {
			accentColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemePrimaryColor(this, resolvedAttr), primaryColor);
		}

		// Play button
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		// Previous button
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Next button
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle button
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat button
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(primaryColor);
	}

	/**
	 * Produces "audio_event" by lower-casing "Audio" and adding the suffix.
	 */
	private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	public void onStart() {
		// The player type from PodcastPreferences is read before binding, so each start picks up a
		// change made while the activity was stopped.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Bind to the audio player service.
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 travel in the bind intent, and playerConnection receives the binder.
			Intent intent = new Intent("com.peldeRa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.peldeRa.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Catch broadcasts from the player service
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.peldeRa.broadcast.STATE_CHANGED");
			filter.addAction("com.peldeRa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.peldeRa.broadcast.POSITION_CHANGED");
			filter.addAction("com.peldeRa.broadcast.TRACK_CHANGED");
			filter.addAction("com.peldeRa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				localBroadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

		// Catch broadcasts from the SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.peldeRa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.peldeRa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Catch broadcasts from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.peldeRa.Audio530834.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.peldeRa.Audio530834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.peldeRa.Audio530834.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.peldeRa.Audio530834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.peldeRa.Audio530834.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the connection completes, so with no service yet it shows the disabled,
		// no-track state until onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio530834_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio530834_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio player service.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Stops the paused-time blinking and leaves the time visible while the screen is hidden.
		showTitleBlink();

		// Stop listening for broadcasts from the player service
		if (serviceReceiver != null) {
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		// Stop listening for broadcasts from SetRingtoneService
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for playlist changes
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references to views that may have changed
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_METADATA_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_ON_RESUME, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void expandPlaylist() {
		// Builds a playlist that carries only the path, expansion method, modes and owner class,
		// registers it with the manager, and asks the manager to fill it from the resource arrays
		// and save it afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast.
		Intent expandIntent =
				new Intent("com.peldeRa.Audio530834.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio530834_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio530834/playlist_0";
		expander.expandPathsMethod = Playlist.ExpandPathsMethod.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Audio530834_PlaylistManager.setCurrentPlaylist(playlist);
		expandIntent.putExtra("com.peldeRa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530834_track_files);
		expandIntent.putExtra("com.peldeRa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530834_track_titles);
		expandIntent.putExtra("com.peldeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530834_track_descriptions);
		expandIntent.putExtra("com.peldeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530834_track_types);
		expandIntent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", playlistFileName);
		expandIntent.putExtra("com.peldeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshPlaylistAdapter() {
		// Creates the adapter once and later only swaps its playlist, so scroll state and view
		// holders survive reloads; then it restores the saved scroll row and handles any pending
		// auto-play.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530834));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Auto-play needs both a playlist and a bound service; without them the pending flags stay
		// set for onServiceConnected.
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			boolean sameList = playlist.isSameList(currentServicePlaylist);
			// Playback starts only if the service is stopped, or paused on another list; a service
			// already playing, or paused on this same list, is left alone so the user's position
			// is kept.
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(autoPlayTrack);
			}
			// The requested track is consumed even when nothing was played; for example
			// autoPlayTrack 2 with the service paused on this list plays nothing and autoPlayTrack
			// becomes -1.
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			boolean sameList = playlist.isSameList(currentServicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(0);
			}
		} else {
			// With nothing pending, this return also skips clearing autoPlayPending below.
			return;
		}
		autoPlayPending = false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Implement PlaylistAdapter.OnTrackClickListener
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void playTrack(int position) {
		// The playlist index is moved first so the adapter and service agree on the current track;
		// nothing is sent unless the adapter has an item at that position and the service is
		// bound.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Zeroing the start position and turning off restore makes the chosen track start from
			// its beginning rather than a remembered offset.
			audioService.startPosition = 0;
			audioService.setRestorePosition(false);
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.peldeRa.extra.TRACK_INDEX", position);
			startService(playerIntent);
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// If the service is not yet bound, the same play intent is used to bind, and
			// onServiceConnected refreshes the UI when it arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Private file named by PREFERENCES_FILENAME, shared by both mode setters and getters.
		return getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String displayString) {
		// The mode is applied to the service, the local playlist, the indicator and the preference
		// file; commit writes synchronously, so getRepeatMode sees the new value at once.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		// Menu choices pass null here, so only the indicator button shows a toast.
		if (displayString != null && displayString.length() > 0) {
			showToast(displayString);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String displayString) {
		// Shuffling the local list first matters for the service copy: when both are the same
		// instance, hasSameOrder is then true and the list is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (displayString != null && displayString.length() > 0) {
			showToast(displayString);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins; getSavedRepeatMode supplies OFF when nothing is stored, so
		// the playlist and service fallbacks are reached only when getPrefs returns null.
		// Enum.valueOf throws IllegalArgumentException on an unknown stored name.
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: saved preference, then playlist, then service, then
		// SEQUENTIAL, with the stored SEQUENTIAL default ending the search whenever preferences
		// are available.
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void restoreListPosition() {
		// Uses the activity's own preference file, which Android names after the activity class,
		// not the PREFERENCES_FILENAME file; a missing entry scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_POSITION_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1) is returned when no row is fully visible, for example an empty
			// list, and is stored as 0 so restoreListPosition never gets a negative row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION_PREF, listIndex);
					// Player state and current index are stored only when a playlist exists; the
					// list position is stored regardless.
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the toolbar when enabled and removed otherwise; the refresh item is
		// kept only for expandable playlists, and its reference is stored so showRefreshAction can
		// put a spinner in it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner asked for before the menu existed is shown now that the item is available.
			if (startProgressWhenReady) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, checking the radio entry that matches the current shuffle
		// mode: SEQUENTIAL checks the off entry and any other mode checks on.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					// default sits with OFF so any unlisted repeat mode marks the off entry.
					default:
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// The list position is saved before expanding so the scroll row survives the adapter
			// refresh that follows.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share: {
				AudioItem currentTrack = null;
				String shareString = "";
				// When the service is prepared, its now-playing text is shared unless it is empty
				// or the no_track placeholder, followed by the track URI when shareable; for a
				// title "Song A" with a shareable URI U the text is listening_to("Song A") then a
				// space and U.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, trackTitle);
					}
					currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri()) {
						if (shareString.length() > 0) shareString += " ";
						shareString += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = buildListeningText(playlist.getCurrentItem());
				}
				// An empty result falls back to "listening to" plus the app name chosen by
				// sourceIndex.
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppUtils.getAppName(this, sourceIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(sendIntent);
				result = true;
				break;
			}
			// The shuffle entries leave result false, so the item is also passed on to the
			// superclass after the mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat entries act only when a playlist is loaded; with none, result stays false and
			// the superclass gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// This entry shows the no-current-track message in every case.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}
		if (result) return result;
		return super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the bound service's playlist is the same list as this screen's, whether it
		// is playing, paused or stopped.
		return audioService != null && playlist != null
				&& playlist.isSameList(audioService.getPlaylist());
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Implement PlaylistAdapter.OnTrackContextListener
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		// Invalid positions produce an empty menu. Each entry's item id is the row position and
		// its group id the action, so onContextItemSelected recovers both: 6 info, 1 ringtone, 2
		// notification sound, 3 alarm, 4 share.
		boolean validItem = playlist != null && playlist.isValidIndex(position);
		if (!validItem) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires a phone radio; notification and alarm entries do not.
		if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id the action; an id of -1 belongs to
		// another menu and goes to the superclass.
		boolean result = true;
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// When system settings are writable the flow goes straight to the storage
					// permission step; otherwise the write-settings screen comes first and
					// onActivityResult continues. The group number doubles as the pending type and
					// the permission request code.
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareString = buildListeningText(audioItem);
							// A zero-length result falls back to the app-name share text, as on
							// the toolbar share action.
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to, AppUtils.getAppName(this, sourceIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is kept in pendingItem because onPrepareDialog for the progress
						// dialog reads it to start the metadata fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: {
				// Download a podcast, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable items that are not live streams are fetched.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator so a new
						// download's play intent does not match, and so replace, an earlier one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String podcastTitle = audioItem.title;
						Intent playerIntent = new Intent("com.peldeRa.audio.action.PLAY",
								null, this, AudioService.class);
						playerIntent.putExtra("com.peldeRa.extra.TRACK_INDEX", position);
						playerIntent.putExtra("com.peldeRa.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playerIntent.putExtra("com.peldeRa.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playerIntent.putExtra("com.peldeRa.extra.PLAYLIST_MANAGER_PREFIX",
								Audio530834_PlaylistManager.getActionPrefix());
						if (podcastTitle != null && !podcastTitle.isEmpty()) {
							playerIntent.putExtra("com.peldeRa.extra.TITLE", podcastTitle);
						}
						// A second PendingIntent carries a playlist load request, passed along
						// with the play intent so the playlist can be loaded when playback starts
						// after the download.
						Intent loadIntent = Audio530834_PlaylistManager.createLoadIntent(this, playlistFileName);
						playerIntent.putExtra("com.peldeRa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playerPendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
						if (playerPendingIntent != null) {
							// A bound cache service takes the play intent directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts the service.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playerPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.peldeRa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.peldeRa.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.peldeRa.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.peldeRa.extra.AUTOPLAY_INTENT", playerPendingIntent);
								startService(cacheIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download a podcast without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.peldeRa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.peldeRa.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.peldeRa.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service; there is no intent fallback for it.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause is sent only when this row is the service's current track on the same
				// list, so pausing a different row never affects what is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: {
				// Start the track over
				boolean didSomething = false;
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
					boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
					// For the track being played the service seeks to 0 and any cached progress is
					// reset; for another track only the cache service's stored progress is reset,
					// and only if that service is bound.
					if (sameTrack) {
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						didSomething = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						didSomething = true;
					}
					// Rows are refreshed only when something changed, so progress indicators in
					// the list show the reset.
					if (didSomething) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent to the
						// cache service does it.
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.peldeRa.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.peldeRa.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private int pendingRingtoneType = -1;
	/**
	 * Hold the requested sound type and row across permission dialogs and the settings screen; -1
	 * in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Stores the request, then asks for storage permission, with a rationale dialog first when
	 * Android says one should be shown; the type is the request code, so
	 * onRequestPermissionsResult maps 1, 2, 3 back to ringtone, notification and alarm. With
	 * permission already granted the sound is set at once.
	 */
	private void requestStoragePermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both buttons share this listener; anything but the positive
								// button drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when the button
										// is pressed, since the dialog outlives this call.
										ActivityCompat.requestPermissions(Audio530834.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The pending request is cleared after a direct set so a later permission result does
			// not set the sound again.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener is attached to OK and Cancel; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener okListener,
										  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult picks up the stored type and row when the user returns.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.peldeRa"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) write-settings needs no runtime grant, so the result is
		// true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Callers may be on a background thread, so the dialog work is posted to the main thread
		// through handler.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed so the next
					// showDialog(3) builds a fresh one and reruns onPrepareDialog.
					removeDialog(3);

					if (info != null && info != StreamInfo.empty()) {
						String NL = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, two line
						// separators, then the song; for "Radio X" and "Tune" it reads "Radio X",
						// a blank line, "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + NL + NL + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero streamStatus shows the online text, zero the offline text,
						// followed by listener counts, peak, maximum and bitrate lines.
						trackInfoShoutcast = getString(info.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ NL + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ NL + getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ NL + getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ NL + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description comes from the playlist item, not from the fetched metadata.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null URL or one equal to lastHtml; onError stores the failed source
	 * there, so a later request for that URL skips the network fetch and shows empty stream info.
	 */
	private boolean isDifferentFromLast(String url) {
		return url != null && !url.equals(lastHtml);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the managed dialogs: 2 is the track info dialog, whose inflated view is kept in
		// trackInfoView for onPrepareDialog to fill, and 3 is the indeterminate progress dialog
		// shown while metadata loads.
		Dialog dialog;

		switch(id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int whichButton) {
								// Both closing paths clear showingTrackInfo so a later rotation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling the progress dialog stops the running fetch and forgets the
						// item, so no info dialog appears later.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show: for dialog 2 it fills the view from the trackInfo fields, and for
		// dialog 3 it starts the fetch for pendingItem.
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View headingView, hrView;
		AudioItem item;

		switch(id) {
			case 2:
				// The view is filled only while showingTrackInfo is set, so a dialog reshown after
				// being closed keeps its old text.
				if (showingTrackInfo && trackInfoView != null) {
					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					hrView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					// Each section hides its heading, divider and text together when its value is
					// empty, so no empty heading is left in the dialog.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					hrView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					hrView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					hrView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					hrView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the text
								// height is known; restoring before layout would clamp the offset
								// to 0.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (hrView != null) {
							hrView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				item = pendingItem;
				if (item != null) {
					// Live streams use OnlineMetadataTask unless the URL is the last failed
					// source; other items use AssetMetadataTask for packaged files and
					// NetworkMetadataTask for the rest.
					if (item.type.isLiveStream()) {
						if (isDifferentFromLast(item.uri)) {
							OnlineMetadataTask task;
							// pendingItem stays set while the task runs so onSaveInstanceState
							// keeps it and a recreated activity restarts the fetch.
							pendingItem = item;
							task = new OnlineMetadataTask(new OnlineMetadataTask.Listener() {
								@Override
								public final void onStreamInfo(StreamInfo info) {
									pendingTask = null;
									pendingItem = null;
									showTrackInfo(item, info);
								}

								@Override
								public final void onError(String source, int code) {
									// Codes -3 and -1 record the source in lastHtml, so
									// isDifferentFromLast blocks a repeat of that request.
									if (code == -3 || code == -1) lastHtml = source;
								}
							});
							pendingTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						// The shared listener serves both asset and network loads; it posts its
						// work to the main thread because the loader may call back from a
						// background thread.
						TrackInfoListener listener =
								new TrackInfoListener() {
									@Override
									public final void onTrackInfo(TrackInfo info) {
										pendingTask = null;
										pendingItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(3);

													if (info != null && info != TrackInfo.empty()) {
														String NL = System.getProperty("line.separator");
														// With a fetched title, the dialog title is the item
														// title, a blank line, then that title; otherwise
														// only the item title is shown.
														if (info.title.length() > 0) {
															trackInfoTitle = item.title + NL + NL + info.title;
														} else {
															trackInfoTitle = item.title;
														}
													} else {
														trackInfoTitle = item.title;
													}
													trackInfoArtist = "";
													trackInfoAlbum = "";
													trackInfoYear = "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(2);
												}
											});
										}
									}
								};
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							pendingTask = task;
							try {
								String fileUri = item.uri;
								String folderRelativePath = playlist != null ? playlist.folder : null;
								// A nonempty playlist folder prefixes the asset path; folder
								// "tracks" and uri "a.mp3" give "tracks/a.mp3".
								if (folderRelativePath != null && !"".equals(folderRelativePath)) {
									fileUri = folderRelativePath + "/" + fileUri;
								}
								// AssetManager.openFd throws an IOException when the asset is
								// missing or stored compressed, which leads to the error toast
								// below.
								task.execute(getAssets().openFd(fileUri));
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Audio530834.this,
													R.string.error_getting_file_metadata, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							NetworkMetadataTask task = new NetworkMetadataTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed and an error shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								Toast.makeText(Audio530834.this,
										R.string.error_getting_file_metadata, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Continues only if the request was not dropped meanwhile, handing over to the
					// storage permission step.
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Track info dialog state, saved in onSaveInstanceState and restored in onCreate so the dialog
	 * can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Written by a metadata task's error callback and read on the main thread, hence volatile.
	 */
	volatile String lastHtml;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null means the progress dialog is in use.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata loader, cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	LoaderTask pendingTask;
	/**
	 * View inflated for dialog 2, filled in onPrepareDialog and read for its scroll offset in
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean isPhoneCapable() {
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE reports no
		// phone radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage, a valid row and a playlist; live streams are refused, and
	 * a ringtone is refused on devices without a phone radio. The item, folder and type go to
	 * SetRingtoneService, whose result arrives on SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		boolean tryDirect = isExternalStorageMounted();
		if (tryDirect) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.peldeRa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types are mapped; any other type throws, and callers pass
		// only these three.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only mounted storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Formats "title (artist, album, year)" with only the parts present; title "T", artist "A" and
	 * year "Y" give "T (A, Y)". A shareable URI is appended after a space, an item without a title
	 * uses its URI, and the text is always wrapped in listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String shareString = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean haveArtist = item.artist != null && item.artist.length() > 0;
				boolean haveAlbum = item.album != null && item.album.length() > 0;
				boolean haveYear = item.year != null && item.year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					shareString = title + " (";
					if (haveArtist) {
						shareString += item.artist;
						if (haveAlbum) shareString += ", " + item.album;
						if (haveYear) shareString += ", " + item.year;
					} else if (haveAlbum) {
						shareString += item.album;
						if (haveYear) shareString += ", " + item.year;
					} else if (haveYear) {
						shareString += item.year;
					}
					shareString += ")";
				} else {
					shareString = title;
				}
				if (item.hasShareableUri()) {
					if (shareString.length() > 0) shareString += " ";
					shareString += item.uri;
				}
			} else if ((title = item.uri) != null && title.length() > 0) {
				shareString = item.uri;
			}
		}
		shareString = getString(R.string.listening_to, shareString);
		return shareString;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		// Play hands this screen's playlist to the service and starts at the playlist's current
		// index, or 0 with no playlist; previous and next go to the service only when it is on
		// this list, otherwise they just move the local index.
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.peldeRa.extra.TRACK_INDEX", playlist != null
						? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.peldeRa.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.ChangeSource.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// at each step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void showRefreshAction() {
		// When the refresh item exists the spinner replaces it now; otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void hideRefreshAction() {
		// Also clears any remembered spinner request so a later menu creation does not show it.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView((View) null);
		}
		startProgressWhenReady = false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshPlayerUi() {
		// Find the seek bar
		seekBar = findViewById(R.id.seekbar);
		// The seek bar is looked up on every call because onStop clears the field; with no seek
		// bar in the layout nothing is updated.
		if (seekBar == null) return;
		// When the service is not on this list, the controls show a disabled seek bar, zero times
		// and the placeholder title.
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			// Disable the seekbar
			seekBar.setEnabled(false);

			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the shown one only when none is shown or it is the
				// placeholder, so a status or error message already shown is kept.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				// -1 from the service means no position yet, shown as 0:00; the same holds for a
				// duration of -1.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormat.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				// Starts the one-second progress loop only while playing; progressUpdater reposts
				// itself for as long as that lasts.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Add listeners for the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when the service is on this list; otherwise
					// just the time text follows the thumb.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the stored playlist if it is no older than maxAge milliseconds;
		// success comes back as PLAYLIST_LOADED, failure as PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent loadIntent =
				new Intent("com.peldeRa.Audio530834.PlaylistManager.action.LOAD", null,
						Audio530834.this, Audio530834_PlaylistManager.class);
		loadIntent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", playlistFileName);
		loadIntent.putExtra("com.peldeRa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		Audio530834.this.startService(loadIntent);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void savePlaylist() {
		Intent saveIntent =
				new Intent("com.peldeRa.Audio530834.PlaylistManager.action.SAVE", null,
						Audio530834.this, Audio530834_PlaylistManager.class);
		saveIntent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", playlistFileName);
		// The manager is handed this playlist before SAVE so it writes this instance rather than
		// an older one.
		Audio530834_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void updatePlayPauseButtons(boolean start) {
		// Exactly one of play and pause is visible: pause shows only when start is true and the
		// service is on this list.
		final boolean showPlayingNow = start && isCurrentPlaylistPlaying();
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPlayingNow) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlayingNow) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// default sits with SEQUENTIAL so an unknown mode shows the inactive icon; an active
			// shuffle switches to primaryColor to stand out.
			switch(shuffleMode) {
				default:
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF uses the accent tint and the repeat icon, ONE_TRACK the single-repeat icon in
			// primaryColor, and ALL_TRACKS the repeat icon whose lasting tint is primaryColor,
			// since the second setColorFilter replaces the first.
			switch(repeatMode) {
				default:
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void showToast(String displayString) {
		// Null or empty text shows nothing; the toast is created once and its text replaced on
		// later calls.
		if (displayString == null || displayString.length() <= 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(displayString);
			toast.show();
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	private void setTotalTimeText(String timeText) {
		// The view is looked up only until found and then kept.
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	/**
	 * Last text given to setTrackTitle; compared with the no_track placeholder to decide whether a
	 * real title is on screen, and saved in the bundle.
	 */
	private String statusText;

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void setTrackTitle(String message) {
		// The text is recorded even when the view is not yet found, so it can be restored after
		// recreation.
		statusText = message;
		if (titleView == null) titleView = findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(message);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private void showTitleBlink() {
		// Stops the blinker and leaves the time visible; this does nothing until currentTimeView
		// has been looked up.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the elapsed-time text between visible and invisible, so a paused track's
	 * time flashes.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time text, then reposts itself after 1000 ms
	 * while the service plays; a null service or seek bar ends the chain. A position of -1 shows
	 * 0:00, and ProgressBar clamps the negative progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connection the service reference is taken from the binder, the UI refreshed and
		// blinking started if this list is paused. An empty service queue receives this playlist;
		// the same list is adopted from the service so both share one instance and current index,
		// then any pending auto-play runs.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			// Blink the time while paused.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == AudioService.State.Paused) {
				if (titleBlinker != null) titleBlinker.start();
			}

			// Make sure either the service or the UI has a complete playlist
			if (playlist != null && audioService != null) {
				Playlist serviceQueue = audioService.getPlaylist();
				if (serviceQueue == null || serviceQueue.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				} else if (playlist.isSameList(serviceQueue)) {
					playlist = serviceQueue;
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					// Playlist has changed, update adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceQueue);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache service is told which cache file to use and given the activity-specific cache
		// file for mergeAndDelete.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio530834_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;

			// Cancel any pending loader.
			pendingLoader = null;
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's results: a load or expansion replaces the playlist, keeps
		 * the current modes, syncs the service and refreshes the list; a failed load starts an
		 * expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.peldeRa.Audio530834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced; it is also true when the service has
				// no playlist yet, so such a service adopts the loaded list.
				boolean sameList = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newlist = Audio530834_PlaylistManager.getCurrentPlaylist();
				if (newlist != null) {
					playlist = newlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back at once; after an expansion this is not
					// needed because the expansion intent asks the manager to save.
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.State.Paused) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			} else if ("com.peldeRa.Audio530834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.peldeRa.Audio530834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newlist = Audio530834_PlaylistManager.getCurrentPlaylist();
				if (newlist != null) {
					playlist = newlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when the manager has no current playlist, so the spinner never stays
				// after an expansion broadcast.
				hideRefreshAction();
			} else if ("com.peldeRa.Audio530834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.peldeRa.Audio530834.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.peldeRa.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for an unknown status name;
					// only an expansion error changes the screen, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and player state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers set playlist to the new list first, so the instance test asks whether the
		// service already holds it; if the service holds a different list, it is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// The service's current index is kept when its item matches the service's
					// current item; otherwise the item is looked up in the new list, first by item
					// and then by URI, so a track moved from index 4 to 6 is found at 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's player state, then becomes the service's
				// playlist with start position 0.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for the ringtone service's result and error actions; neither
		 * branch changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.peldeRa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.peldeRa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service is on this screen's list. A state change
		 * updates the title, buttons, seek bar and blinking, then refreshes the rows; position,
		 * now-playing text and error broadcasts update the seek bar or title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) return;

			if ("com.peldeRa.broadcast.STATE_CHANGED".equals(action)) {
				// Enum.valueOf throws NullPointerException when the state extra is missing and
				// IllegalArgumentException for an unknown name.
				AudioService.State playerState =
						AudioService.State.valueOf(intent.getStringExtra("com.peldeRa.extra.STATE"));
				intent.getIntExtra("com.peldeRa.extra.PLAYER_TYPE", 0);

				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Playing goes through refreshPlayerUi, which also starts the one-second
						// progress loop.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						showTitleBlink();
						break;
					case Stopped:
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTitleBlink();
						// A real title is cleared when playback stops; the placeholder is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.peldeRa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.peldeRa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.peldeRa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.peldeRa.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder, and a real title arriving while the service
				// is stopped is blanked unless the placeholder is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.peldeRa.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.peldeRa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.peldeRa.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background; activity must be set before
	 * execute. Pinned entries lose their pin when caching is off or the file is gone, downloaded
	 * entries are pinned or reset to NONE, and with a service bound queued tracks are downloaded
	 * and playing statuses are corrected.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio530834 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean dataChanged = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				final boolean replaceRemoteCache = CacheSettings.isCacheEnabled();
				final boolean autoDownloadTracks = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is on another list, the current item is AudioItem.empty(),
					// which is compared against each row.
					final boolean samePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
					final AudioItem currentItem = samePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean sameItem = item.isSameItem(currentItem);
						if (activity.cacheService.containsEntry(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (!replaceRemoteCache || !cachedFileExists(activity, cacheItem.fileName)) {
									activity.cacheService.setPinned(uri, false);
									dataChanged = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (replaceRemoteCache && cachedFileExists(activity, cacheItem.fileName)) {
									activity.cacheService.setPinned(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
								dataChanged = true;
							}
							CacheItem.Status status = cacheItem.status;
							if (autoDownloadTracks && status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if (status == CacheItem.Status.PLAYING ||
									status == CacheItem.Status.STREAMING) {
								// A row marked playing or streaming that is not the service's
								// current track is set to STOPPED.
								if (!samePlaylist || !sameItem) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									dataChanged = true;
								}
							}
						}
						// The current track's status follows the service: streaming or playing
						// while it plays, paused while it is paused.
						if (samePlaylist && sameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
							} else {
								// A stopped service leaves the status alone and does not count as
								// a change.
								continue;
							}
							dataChanged = true;
						}
					}
				} else {
					final int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.cacheService.containsEntry(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.pinned) {
								// Without a service only pinning is reconciled; entries in any
								// other state are skipped without counting a change.
								if (!replaceRemoteCache || !cachedFileExists(activity, cacheItem.fileName)) {
									activity.cacheService.setPinned(uri, false);
								} else {
									continue;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (replaceRemoteCache && cachedFileExists(activity, cacheItem.fileName)) {
									activity.cacheService.setPinned(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
							} else {
								continue;
							}
							dataChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService playlistCacheService = activity.cacheService;
			}
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is whether any cache entry changed; cancelled tasks and runs without
			// changes leave the list as is.
			boolean syncDone = (Boolean) result;
			if (!isCancelled() && syncDone) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only with a bound cache service and a nonempty name whose file, as resolved by the
	 * cache service, exists; callers pass a cache file name.
	 */
	static boolean cachedFileExists(Audio530834 activity, String uri) {
		boolean result = activity.cacheService != null && uri != null && uri.length() > 0 &&
				new File(activity.cacheService.getFilePath(uri)).exists();
		return result;
	}

	/**
	 * Overridden with an empty body and no super call, so any superclass handling of this hint
	 * does not run.
	 */
	@Override
	protected void onUserLeaveHint() {}

}
