/*
 * Shows an audio playlist screen that binds to AudioService for playback and keeps its controls
 * (play/pause buttons, seek bar, time labels, title, shuffle and repeat indicators) in step with
 * the service through local broadcasts. It also offers per-track actions such as setting a system
 * sound, sharing, caching and showing track info. The playlist is either built directly from
 * resource arrays or, when tracks are expandable, loaded and expanded by
 * Audio584882_PlaylistManager, which reports back through PlaylistManagerReceiver. Binding and the
 * three receivers are set up in onStart and torn down in onStop, so audioService, seekBar and the
 * receivers can be null outside that window. Track info uses managed dialogs: dialog 3 is a
 * progress dialog whose preparation starts a metadata fetch, and showTrackInfo later replaces it
 * with dialog 2. Shuffle and repeat modes are stored in a private preferences file, and when read
 * they take precedence over the modes held by the playlist or the service.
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
 * Acts as the click listener for the transport and mode buttons and as the adapter's track
 * listener. The adapter therefore routes row taps to onTrackSelected and builds row context menus
 * through buildContextMenu.
 */
public class Audio584882 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Root view of the inflated track info layout, created in onCreateDialog(2). onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584882_activity_title);
    }

    /**
     * -1 means not yet resolved; onCreate replaces it with AppUtils.getAppNameIndex. The share
     * actions use the app name looked up from it when they have no track text.
     */
    int sourceId = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance in
     * onServiceConnected when both hold the same list, or by the manager's cached playlist when a
     * load or expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * When true, the next service connection or adapter update plays track 0. Both places clear it
     * afterwards so this happens only once.
     */
    private boolean playFromStart;
    private int lastRotation = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with R.string.no_track to decide whether the shown
     * title may be replaced.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * startProgressPending records that startRefreshing ran before the menu's refresh item
     * existed, so that onCreateOptionsMenu can start the spinner once the item is created.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists
     * with expandable tracks.
     */
    private boolean refreshPending;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting tints used until applyColors derives them from the toolbar theme or from the swatch
     * accent colour.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds if either flag is
     * set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags gate both the context menu entries added in buildContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is shown as a toolbar action with its own icon; otherwise it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;

    private LocalBroadcastManager broadcastManager;

    private boolean blinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that created it. showTrackInfo and
     * onPrepareDialog use it to run dialog changes from metadata callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Track index taken from the "AutoPlayTrack" extra, or -1 when there is none. updateAdapter
     * and onServiceConnected consume it and reset it to -1 so the track is played only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the analytics event name for this activity type.
     *
     * @return String with event name
     */
    private static String getEventName() {
        // Lower-casing "Audio" gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Wires up the controls, restores the saved track-info and refresh state, and then gets a
     * playlist in one of three ways. It asks the manager to load a saved expandable playlist,
     * builds one directly from the resource arrays, or, if the manager is already busy, waits for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584882_activity_title);

        // Replaces the stub with the music_controls layout. View.NO_ID makes the inflated root
        // keep its own id, and the stub is hidden if inflation yields nothing.
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons switches their visibility
        // later. The null checks keep any view that was already looked up.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat only need the shared listener; onClick tells them apart
        // by view id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Not null-checked, so the audio_main layout must contain R.id.recycler; updateAdapter and
        // many handlers rely on recyclerView.
        recyclerView = findViewById(R.id.recycler);
        // some optimization for the list view
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppUtils.getAppNameIndex(this);
        }

        // True while the track info dialog is shown or being prepared
        boolean trackInfoActive;
        // The keys mirror onSaveInstanceState. trackInfoActive ends up true if the info dialog was
        // showing or if an info fetch was still pending, which shows up as a saved trackInfoItem.
        if (state != null) {
            trackInfoActive = state.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoActive;
            lastSource = state.getString("LastBad7Html");
            trackInfoItem = state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Puts the previous title back in the control bar right away, before the service
            // connection arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = state.getBoolean("StartProgressWhenActionReady");
            refreshPending = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        // A negative or missing extra leaves autoPlayTrack at -1, meaning nothing is played
        // automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFromStart = false;

        // While the manager is loading or expanding, a new request is not sent; the running one
        // reports back through PlaylistManagerReceiver.
        boolean loadingOrExpanding = Audio584882_PlaylistManager.isLoadingOrExpanding(this);

        // Expandable playlists go through the manager. The result arrives as PLAYLIST_LOADED, or
        // as PLAYLIST_NOT_LOADED, which then triggers expandPlaylist. All other playlists are
        // built synchronously here.
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio584882_track_types,
                    R.array.Audio584882_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // Only refresh if not showing track info dialog
                long refreshAge = (!trackInfoShowing && !trackInfoActive) ? 86400000L : 0L;

                // Passes an age limit of 86400000 ms normally, or 0 when a track info dialog is
                // shown or being prepared.
                loadPlaylist(refreshAge);
            }
            else {
                // Builds the playlist from four parallel resource arrays, using the same path as
                // expandPlaylist. playlist is still null here, so the modes come from the saved
                // preferences or their defaults.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio584882/playlist_1";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio584882_track_files,
                        R.array.Audio584882_track_titles,
                        R.array.Audio584882_track_descriptions,
                        R.array.Audio584882_track_types);
                expander.expandPathsMethod = Playlist.ExpandPathsMethod.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                // Creating the adapter here also restores the saved scroll position. It starts
                // auto-play too, if the service is already connected.
                updateAdapter();
            }
        }
        else {
            // On a fresh start, expandability is recomputed. After recreation, the saved
            // playlistExpandable and refreshPending values are kept.
            if (state == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio584882_track_types,
                        R.array.Audio584882_track_files);
                refreshPending = playlistExpandable;
            }

            // Only expanding shows the spinner; a plain load in progress does not.
            if (Audio584882_PlaylistManager.isExpanding(this)) {
                // restart refresh animation
                // adapter will be updated when broadcast received
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to derive the tints from the toolbar theme instead of using a given
        // colour.
        applyColors(-1);
    }

    /**
     * A tint of -1 selects the theme's foreground colour as the active tint; any other value is
     * used as-is. The inactive tint starts equal to the active one and becomes the theme's
     * secondary foreground when the toolbar theme attribute resolves. Transport buttons and time
     * labels use the active tint, while the shuffle and repeat indicators start with the inactive
     * one until updateShuffleIcon or updateRepeatIcon recolours them.
     */
    private void applyColors(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme));
            }
        }
        else {
            activeTint = tint;
        }
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), activeTint);
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * A main colour of -1 means no colour, so the control bar background is left alone. The accent
     * colour goes to applyColors, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when the Activity starts or restarts.
     */
    @Override
    public void onStart() {
        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect when the user returns.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0. The receivers below then deliver state
        // changes for as long as the activity stays started.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.peldeRa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.peldeRa.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The fields are cleared in onStop, so each start registers a fresh receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.peldeRa.broadcast.STATE_CHANGED");
            iFilter.addAction("com.peldeRa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.peldeRa.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.peldeRa.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.peldeRa.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.peldeRa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.peldeRa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.peldeRa.Audio584882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.peldeRa.Audio584882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.peldeRa.Audio584882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.peldeRa.Audio584882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.peldeRa.Audio584882.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls at once. If the service is not bound yet, this shows the "no
        // track" state until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. A manager status of EXPANDED starts a new
        // expansion, and SAVED reloads the saved file with the same age limit onCreate uses.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio584882_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the player state before the activity leaves the
        // foreground.
        savePosition();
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

        // Hands the playlist to the manager for saving, unless it is already saving or expanding.
        if (playlistExpandable && !Audio584882_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, so a connection requested in onStart is
        // not left bound after the activity stops.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        // Called before the receivers are unregistered, so the time label is made visible again
        // and no later Paused broadcast can restart the blinking.
        stopBlinking();

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next updatePlaybackUi and setTrackTitle look the views up
        // again. With seekBar null, progressUpdater also stops rescheduling itself.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so its result is not delivered to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Each key matches a read in onCreate; the two places must stay in step.
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastSource);
        state.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is stored only when the info dialog is showing and its view exists;
        // otherwise onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", refreshPending);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Receives the bound AudioService and decides whether the local or the service playlist wins.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceRef, and get() can yield null, so
            // audioService is null-checked below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            logSeekBarState();

            // turn on the "Paused" indicator
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            // The service playlist takes precedence over the local app playlist
            // unless the service playlist is null or its size is zero.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's instance keeps the current index and player state
                    // shared between service and screen. If the service holds a different
                    // non-empty list, both lists are left as they are.
                    if (playlist.isSameList(servicePlaylist)) {
                        // Use the service playlist in place of the local app playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // autoStartEnabled returns false, so the service is told not to restore a
                        // saved position.
                        audioService.setRestorePosition(autoStartEnabled());
                        autoStartEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service playlist not set or empty; use the app playlist instead
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(autoStartEnabled());
                }
                autoStartEnabled();

                // An auto-play request from the intent takes priority over playFromStart. Both are
                // cleared so neither fires again on a later reconnection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                }
                else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }

            // Done after a possible playlist swap, so the indicators reflect the modes of
            // whichever list is now used.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // After connecting, it selects the shared cache file "audio_cache.dat" and calls
            // mergeAndDelete with this activity's own cache file name.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio584882_cache.dat");
            autoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
            autoStartEnabled();
        }
    };

    private AudioCache.StatusCallback cacheStatusListener;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each tick alternates the current-time label between visible and invisible. stopBlinking
     * forces it visible again so the label is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once per 1000 ms and reschedules itself only while the service
     * reports playing. It stops after a pause, after a stop, or once seekBar has been cleared in
     * onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The time then reads "0:00" and
                    // the seek bar is given -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                logSeekBarState();
            }
        }
    };

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty expander with
     * the same path and modes becomes the manager's current playlist, and the intent carries only
     * resource ids and a file name. SAVE_AFTER_EXPANDING makes the manager write the result to the
     * same JSON file that loadPlaylist reads. The spinner started here is stopped by
     * PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.peldeRa.Audio584882.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio584882_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio584882/playlist_1";
        expander.expandPathsMethod = Playlist.ExpandPathsMethod.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio584882_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.peldeRa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio584882_track_files);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio584882_track_titles);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio584882_track_descriptions);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio584882_track_types);

        intent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", "Audio584882_playlist.json");
        intent.putExtra("com.peldeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. With a playlist and a connected service, it starts a requested track
     * only if the service is stopped, or paused on a different list. A playing service, or one
     * paused on this list, is not interrupted. A pending autoPlayTrack is cleared even when it was
     * not played.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio584882));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());

                // Example: if the service is paused on this same list, samePlaylist is true and
                // the condition is false, so the paused track keeps its position.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!playFromStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFromStart = false;
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index, then reads the item through the adapter, which uses the same index
     * space as the playlist. Playback happens only when the item and the service both exist. The
     * service gets this playlist, position restore is turned off so the track starts from the
     * beginning, and a play intent with the index is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.peldeRa.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // Can happen after onServiceDisconnected, when audioService is still set but the
            // binding is gone. The play intent is then reused to bind again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name. This is separate from the
     * per-activity preferences that hold the list index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.peldeRa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored
     * preference, in that order. A toast is shown only for a non-empty message. commit writes the
     * preference synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both the local and the service playlist. Switching to SHUFFLE shuffles the
     * local list. The service list is shuffled only when hasSameOrder reports that its order
     * differs from the local one, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = servicePlaylist.hasSameOrder(playlist) == false;
                }

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. getSavedRepeatMode returns null only when getPrefs does, because
     * getString defaults to OFF, so the playlist and service fallbacks apply only in that case. A
     * stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode requestedMode = getSavedRepeatMode();
        if (requestedMode == null) {
            requestedMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                requestedMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                requestedMode = audioService.getRepeatMode();
            }
        }

        return requestedMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL. Because getString defaults to SEQUENTIAL, the stored value is nearly always
     * used.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode requestedMode = getSavedShuffleMode();
        if (requestedMode == null) {
            requestedMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                requestedMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                requestedMode = audioService.getShuffleMode();
            }
        }

        return requestedMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return playlistMode;
    }

    /**
     * Reads the row index saved by savePosition; it defaults to 0 when nothing has been saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list; that case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction, the share item always appears on the toolbar with its own icon;
        // otherwise it is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be refreshed. If startRefreshing
        // ran before the menu existed, the spinner is started now that the item is available.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current modes. Any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The return expression passes the item to the superclass only while doSuper is true. The
        // shuffle items, and the repeat items when there is no playlist, therefore also reach
        // super.onOptionsItemSelected.
        boolean doSuper = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doSuper = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doSuper = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doSuper = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                doSuper = false;
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text plus its shareable URI
                // while the service is prepared. Otherwise it uses the local current item, and as
                // a last resort the app name.
                String listeningText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // An empty title, or the "no track" text, is not shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used when the service is not prepared but the local list has a current
                    // track.
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(audioItem);
                }

                if (listeningText.length() == 0) {
                    String sourceName = AppUtils.getAppName(this, sourceId);
                    listeningText = getString(R.string.listening_to, sourceName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                doSuper = false;
                break;

            case R.id.goto_current_track:
                // This item always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doSuper = false;
                break;

            case R.id.refresh:
                // Saves the scroll position before expansion replaces the adapter's list, so
                // updateAdapter can scroll back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                doSuper = false;
                break;
        }

        return (doSuper == false) || super.onOptionsItemSelected(item);
    }

    /**
     * False when either side is missing; otherwise true when isSameList matches the service's
     * playlist with the local one. Most playback UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService == null) || (playlist == null)) return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameList(servicePlaylist);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // buildContextMenu uses the track index as the item id, so itemId is a playlist index. The
        // group id selects the action.
        final int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm all take the same path. If the app may
                    // write system settings, it goes on to the storage-permission step; otherwise
                    // the user is first sent to the write-settings screen, which returns through
                    // onActivityResult with code 50.
                    if (ringtoneEnabled) {
                        boolean writeAllowed = canWriteSettings();
                        if (writeAllowed) {
                            requestWritePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        boolean writeAllowed = canWriteSettings();
                        if (writeAllowed) {
                            requestWritePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        boolean writeAllowed = canWriteSettings();
                        if (writeAllowed) {
                            requestWritePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Shares one track's text, with the app name as fallback. A missing item
                        // or playlist shows an error toast and sends nothing.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    String sourceName = AppUtils.getAppName(this, sourceId);
                                    listeningText = getString(R.string.listening_to, sourceName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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

                // Showing dialog 3 calls onPrepareDialog(3), which starts the metadata fetch for
                // trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Cancels a running download for the track, if the cache service is connected.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Downloads a non-live, downloadable track and plays it once the download is done.
                // A play intent wrapped in a PendingIntent goes to the cache service; it carries
                // the playlist id, the manager action prefix, the title and a PendingIntent that
                // reloads the saved playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                            // Separate request codes keep each PendingIntent distinct. The system
                            // treats PendingIntents whose intents differ only in extras as the
                            // same when their request codes match.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.peldeRa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.peldeRa.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.peldeRa.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.peldeRa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.peldeRa.extra.PLAYLIST_MANAGER_PREFIX", Audio584882_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.peldeRa.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio584882_PlaylistManager.createLoadIntent(this,
                                    "Audio584882_playlist.json");
                            playIntent.putExtra("com.peldeRa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent cacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (cacheIntent != null ) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, cacheIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.peldeRa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.peldeRa.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.peldeRa.extra.AUTOPLAY", true);
                                    intent.putExtra("com.peldeRa.extra.AUTOPLAY_INTENT", cacheIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same download path as group 11, but without the follow-up play intent; AUTOPLAY
                // is false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.peldeRa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldeRa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.peldeRa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Deletes the track's cached copy, either directly or by intent when the cache
                // service is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.peldeRa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldeRa.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 15:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Resets a track's stored progress to 0. If it is the service's current track, the
                // service also seeks to 0; otherwise only the cache entry changes. The list is
                // redrawn so the row shows the reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshList = false;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            refreshList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the track that is current in the service's list; any
                // other row is ignored.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Group 0 and unknown groups go to the superclass, as do items with id -1 at the
                // end.
                case 0:
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Keep the sound type code (1 ringtone, 2 notification, 3 alarm) and the track index across
     * the asynchronous permission steps; -1 means nothing is pending. Every path that ends the
     * flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Stores the request, then checks the storage permission. If it is missing, a rationale dialog
     * or a direct request follows, and onRequestPermissionsResult receives the same code. If it is
     * granted, the sound is set immediately.
     */
    private void requestWritePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemId;

        // The permission request below uses the sound type as its request code, which lets
        // onRequestPermissionsResult tell the three cases apart.
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Will get callback to onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio584882.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showPermissionDialog(message, action, cancel);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener action,
                                      DialogInterface.OnCancelListener cancel) {
        // The same listener serves both buttons and tells them apart by the button value. Backing
        // out of the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Applies the stored track index when the first result is granted. A denied or empty result
     * does nothing, and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int [] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Explains why the permission is needed; OK opens the system screen that lets this package
     * write settings. onActivityResult (code 50) then calls requestWritePermission again.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is fixed in the URI, so the settings screen opens for
                        // this app's package.
                        intent.setData(Uri.parse("package:com.peldeRa"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showPermissionDialog(message, action, cancel);
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions report true and skip
     * the settings step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Text shown by dialog 2, filled by applyTrackInfo and saved with the instance state so the
     * dialog survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched; set from the context menu and cleared when the fetch
     * completes or is cancelled.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * Compared by isNewSource to decide whether a live stream's online metadata needs fetching; it
     * is restored from the instance state.
     */
    volatile String lastSource;

    boolean trackInfoShowing;

    LoaderTask metadataTask;

    /**
     * Package-private so the metadata callbacks can reach it. It clears the pending task and item,
     * then on the handler's thread removes progress dialog 3, fills the info fields and shows
     * dialog 2. The scroll offset is reset so new info opens at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Replace the progress dialog with the track info dialog
                    removeDialog(3);
                    applyTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);

                    isNewSource(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the song title goes under the item title after a blank line. For
     * example, "Morning Mix" with song "Track A" gives "Morning Mix", an empty line and "Track A".
     * Five status lines are added: online or offline, listeners, peak, maximum and bitrate.
     * Artist, album and year are always cleared, so those rows stay hidden in dialog 2.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by reference.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String eol = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + eol + eol + streamInfo.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }

            // Any nonzero streamStatus counts as online.
            String status = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = status + eol +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * A null source never counts as new; any other source does unless it equals lastSource.
     */
    private boolean isNewSource(String source) {
        return (source != null) && !source.equals(lastSource);
    }

    private CacheRefreshTask cacheTask;

    /**
     * Runs on a background thread and brings each playlist track's cache entry in line with the
     * files on disk and with playback. It returns whether the list needs redrawing, and
     * onPostExecute redraws it unless the task was cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio584882 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshNeeded = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, pinning, queued downloads and playing status are reconciled.
                // Without one, only pinning is reconciled.
                if (activity.audioService != null) {
                    boolean linkedToService = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // If the service plays another list, AudioItem.empty() is used as the current
                    // item for the comparisons below.
                    AudioItem currentItem = linkedToService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    refreshNeeded = false;
                    // isCancelled is checked on every iteration, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);

                            if (activity.cacheService.containsEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists. A downloaded, unpinned entry is pinned when its
                                // file exists; otherwise it goes back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(fromUri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not live. Entries marked
                                // PLAYING or STREAMING that are not the service's current item are
                                // set to STOPPED.
                                if (autoDownload && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((cacheStatus == CacheItem.Status.PLAYING) ||
                                        (cacheStatus == CacheItem.Status.STREAMING)) &&
                                        (!linkedToService || !isCurrentItem)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED. When
                            // the service is neither playing nor paused, the entry is left
                            // unchanged and no refresh is counted.
                            if (linkedToService && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    refreshNeeded = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.containsEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // Without a service, a pinned entry whose file is still valid is
                                // skipped, and unpinned entries other than DOWNLOADED are skipped.
                                // Every other entry is changed and marks the list for redrawing.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(fromUri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService localCacheService = activity.cacheService;
            }

            return refreshNeeded;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the cast is to Boolean.
            Boolean refreshNeeded = (Boolean)result;
            if (!isCancelled() && refreshNeeded && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so another
     * list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) return;

            if ("com.peldeRa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.peldeRa.extra.STATE");
                intent.getIntExtra("com.peldeRa.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the state extra is missing or not a State name, so the
                // service must always send a valid name.
                AudioService.State audioState = AudioService.State.valueOf(state);

                switch (audioState) {
                // Preparing shows the pause button and resets the progress to 0:00, while the
                // title shows the service's now-playing text.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped clears the title unless it already shows the "no track" text, and shows
                // the play button again.
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();

                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing rebuilds the whole control bar, which also restarts the progress
                // polling.
                case Playing:
                    logStateRefresh();
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so the row highlight follows the current
                // track and state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.peldeRa.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar only when it exists; the text is formatted by
                // TimeFormat.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.peldeRa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                logSeekBarState();
            }
            else if ("com.peldeRa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                logNowPlaying();
                String title = intent.getStringExtra("com.peldeRa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". While the service is stopped, any new text
                // clears the title instead, unless it already reads "no track".
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.peldeRa.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.peldeRa.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.peldeRa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.peldeRa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peldeRa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the local one, and
     * failed loads fall back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldeRa.Audio584882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old local playlist, before it is replaced. It is true when
                // the service holds no playlist or the same list, and false when there is no
                // service or it holds another list. The isPlayingThisPlaylist() call further down
                // is the method, not this variable.
                boolean isPlayingThisPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameList(playlist))) {
                    isPlayingThisPlaylist = false;
                }
                // The modes are read before the swap, so the new list takes over the stored
                // shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio584882_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set playlist for any new item highlight update to occur
                    setPlaylistFromBroadcast(playlist);

                    updateAdapter();
                    updateModeIcons();

                    // Sends the loaded playlist back to the manager for saving.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    logStateRefresh();
                    updatePlaybackUi();
                    logSeekBarState();

                    // Turn on the "Paused" indicator
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                    autoStartEnabled();
                }
            }
            else if ("com.peldeRa.Audio584882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, the tracks are rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.peldeRa.Audio584882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except no save request, since expandPlaylist
                // asked the manager to save after expanding. The spinner is then stopped.
                boolean isPlayingThisPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameList(playlist))) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio584882_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set playlist for any new item highlight update to occur
                    setPlaylistFromBroadcast(playlist);

                    updateAdapter();
                    updateModeIcons();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    autoStartEnabled();
                }

                stopRefreshing();
            }
            else if ("com.peldeRa.Audio584882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to process
            }
            else if ("com.peldeRa.Audio584882.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.peldeRa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            autoStartEnabled();
        }
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs on every
     * show. Id 2 is the track info view and id 3 the "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int Id) {
        Dialog result = null;

        switch (Id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear trackInfoShowing, so the dialog is not
                                // restored or refilled later.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });

                result = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch. removeDialog makes the next showDialog(3) create a
                // fresh dialog, which again triggers the fetch in onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                result = super.onCreateDialog(Id);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int Id, Dialog dialog) {
        super.onPrepareDialog(Id, dialog);

        switch (Id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!trackInfoShowing || (trackInfoView == null)) return;

                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the "track has no title" text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when the text is non-empty; otherwise all three
                // are GONE.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView propertyText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (propertyText != null) {
                        propertyText.setText(trackInfoArtist);
                        propertyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (propertyText != null) {
                        propertyText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                propertyText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (propertyText != null) {
                        propertyText.setText(trackInfoAlbum);
                        propertyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (propertyText != null) {
                        propertyText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                propertyText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (propertyText != null) {
                        propertyText.setText(trackInfoYear);
                        propertyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (propertyText != null) {
                        propertyText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                propertyText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (propertyText != null) {
                        propertyText.setText(trackInfoShoutcast);
                        propertyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (propertyText != null) {
                        propertyText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                propertyText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (propertyText != null) {
                        propertyText.setText(trackInfoDescription);
                        propertyText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // in onSaveInstanceState; it is only done when a description exists.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (propertyText != null) {
                        propertyText.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Starts the fetch that will replace this progress dialog with dialog 2. Live streams
            // fetch online metadata only for a URI that differs from lastSource and otherwise show
            // their info right away without stream data. Other tracks read tags from an asset or
            // over the network.
            case 3: {
                AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewSource(item.uri)) {
                            trackInfoItem = item;

                            Audio584882StreamInfoListener callback = new Audio584882StreamInfoListener(this, item);
                            OnlineMetadataTask task = new OnlineMetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        Audio584882TrackInfoListener callback = new Audio584882TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try {
                                String assetFile = item.uri;
                                // The asset path gets the playlist folder as a prefix when one is
                                // set, for example folder "music" and URI "a.mp3" give
                                // "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd( assetFile );
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio584882TrackInfoWithoutTags(this, item));
                                }
                            }
                        }
                        else {
                            NetworkMetadataTask task = new NetworkMetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so a failure runnable is
                    // posted.
                    if (handler != null) {
                        handler.post(new Audio584882TrackInfoFailure(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen. If permission is now granted and a request is
        // pending, the storage step follows; otherwise the pending request is dropped.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    requestWritePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without a voice
     * radio, returns false.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * and ringtones are refused on devices without a phone radio. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setSystemSound(int position, int soundType) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        CharSequence soundName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.peldeRa.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            CharSequence soundName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the track part and wraps it in the listening_to string. The title gets album, artist
     * and year in parentheses, joined by ", ", followed by the URI when it is shareable. For
     * example, title "Intro", album "Live", no artist and year "1999" give "Intro (Live, 1999)".
     * Without a title, only the URI is used, and a null item gives an empty track part.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = title + " (";
                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }

                boolean combineUri = audioItem.hasShareableUri();
                if (combineUri) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play gives the service this playlist and plays its current index, or 0 when there is no
        // playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.peldeRa.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.peldeRa.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // Previous and next go through the service when it plays this list. Otherwise they
            // only move the local current index and redraw the highlight, or show a toast when
            // there is no playlist.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.ChangeSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the menu's refresh item does not exist yet, only a pending flag is set.
     * onCreateOptionsMenu turns that into a spinner later.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a spinner requested before the menu existed is not started
     * later.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView((View) null);
        }
        startProgressPending = false;
    }

    /**
     * Refreshes the whole control bar from the service. The seek bar is looked up again each time
     * because onStop clears it. Controls are live only while the service plays this playlist;
     * otherwise they reset to 0:00 with the "no track" title.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when it has not been shown yet or
                    // reads "no track", so a custom title such as an error message is kept.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormat.format(position);
                        setCurrentTimeText(positionText);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    if (duration != -1) {
                        String durationText = TimeFormat.format(duration);
                        setTotalTime(durationText);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second polling loop in progressUpdater when playback is
                    // running.
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list. The
                        // time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String progressText = TimeFormat.format(progress);
                            setCurrentTimeText(progressText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.peldeRa.Audio584882.PlaylistManager.action.LOAD", null,
               this, Audio584882_PlaylistManager.class);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", "Audio584882_playlist.json");
        intent.putExtra("com.peldeRa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.peldeRa.Audio584882.PlaylistManager.action.SAVE", null,
                this, Audio584882_PlaylistManager.class);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", "Audio584882_playlist.json");
        // The intent carries only the file name; the playlist itself reaches the manager through
        // setCurrentPlaylist, which must be called before startService.
        Audio584882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // A playing service counts only when it plays this list. Play and pause are always shown
        // one at a time.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint. Every other mode
     * restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the active tint,
     * and OFF uses the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text of the previous one rather
     * than queueing another toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio584882.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String description) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(description);
        }
    }

    private void setCurrentTimeText(String description) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(description);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, because other methods compare it
     * with the "no track" text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Forces the label visible so stopping mid-cycle does not leave the time hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * True only with a connected cache service, a non-empty path, and an existing file at the path
     * the service resolves.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Keeps the service playlist's current track and player state in line with the given playlist
    private void setPlaylistFromBroadcast(Playlist newPlaylist) {
        // If the service holds a different instance of the same list, its current track is carried
        // over. When the service list has no index, or its item there differs from the service's
        // current item, that item is searched in the new list by item and then by URI. A different
        // list stops here without changing the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list's row highlight matches the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean logStateRefresh() {
        return true;
    }

    private static boolean logSeekBarState() {
        return false;
    }

    private static boolean logNowPlaying() {
        return true;
    }

    private static boolean autoStartEnabled() {
        return false;
    }

    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone()) {
                contextMenu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
}
