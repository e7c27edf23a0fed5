package com.peldeRa;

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

public class Audio587993 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils.getAppNameIndex, and it is later
     * handed to AppUtils.getAppName to build the fallback share text.
     */
    int appColor = -1;
    // Pending permission request
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this remembers one sound request while a permission
     * prompt or the system write-settings screen is open; -1 in both means nothing is pending. The
     * type is 1, 2 or 3, mapped in saveToStorage to ringtone, notification and alarm, and the
     * target is a playlist index.
     */
    private int pendingPermissionTarget = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One toast object is reused by showToast, so quick successive shuffle or repeat toggles
     * replace the visible text instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Active tint for control icons and text; applyToolbarTheme overwrites this default from the
     * theme or from the toolbar swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyToolbarTheme derives it
     * from toolbarColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    // Service binding
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so a second onStart does not bind again while the first connection is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set only through cacheConnection; while it is null, download and delete requests fall back
     * to explicit startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // Class variables
    private boolean playlistLoadPending;
    /**
     * The list shown in the RecyclerView. It can be a different object from the service's playlist
     * even when isSameList reports the same list; onServiceConnected adopts the service's object
     * in that case so both share one current index.
     */
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    // Context menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates both adding its entry in buildContextMenu and acting on it in
     * onContextItemSelected; all of them start out true.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    // Share action in toolbar
    private boolean showShareAction = true;
    // Widgets
    private TextView trackTitleView;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCache.StatusCallback cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase: the next blinker tick shows the time when this is true and hides it when false,
     * then flips it.
     */
    private boolean blinkVisible = false;
    // Blinker
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current-time label between visible and invisible, so the time flashes
     * while the blinker runs; it is started when the player is paused on this list, and
     * startBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second: it copies the position into the seek bar and time label,
     * then reposts itself only while isPlaying is still true, so the loop ends by itself after a
     * pause or stop. updatePlayerUi posts the first round.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat after a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // Toolbar color handling
    private int toolbarBackgroundColor;
    // Connection to the AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceRef, which gives the activity
            // direct method calls on the service in addition to intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Restore the user interface
            updatePlayerUi();

            // If the player is paused on this playlist, blink the time
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                // Resumes the flashing time when reconnecting to a player that is paused on this
                // list.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If a playlist is loaded, ensure that it is loaded in the audio
            // service as well
            if (playlist != null && audioService != null) {
                // Reconciles the two playlists: a missing or empty service list is replaced by
                // this activity's list, while a matching service list is adopted here so both
                // sides share one object and one current index.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // If the audio service already has a playlist loaded,
                    // use it if it matches this activity's playlist
                    if (playlist.isSameList(servicePlaylist)) {
                        // Adopting the service's object keeps the highlighted row in step with
                        // what the player actually plays.
                        playlist = servicePlaylist;
                        // Clears the service's start position and position-restore flag, as each
                        // playlist hand-off in this class does before playback.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        // Tell the adapter about the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // If the audio service doesn't have a playlist, store
                    // a reference to this activity's playlist in it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // Start the requested track
                if (autoPlayTrack >= 0) {
                    // A specific track from the launch intent takes priority over a first-track
                    // start; both flags are cleared so each request starts playback only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // Sync user interface icons with player state
            updateShuffleIcon(currentPlaylistMode());
            // The icons are synced even when there is no playlist, because the modes come from
            // preferences first.
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Text sections for the track info dialog; they live in fields so onSaveInstanceState can
     * rebuild an open dialog after recreation.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Connection for AudioCacheService; on connect it selects the shared ledger file and then
     * hands over this screen's own ledger file name for merging and deletion.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load the cache ledgers
            audioCacheService.selectCache("audio_cache.dat");
            // Called after selectCache, with the per-activity ledger file name.
            audioCacheService.mergeAndDelete("Audio587993_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The status listener is dropped together with the connection.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };
    // Playlist display
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll back to the saved row and to read the first fully visible row when
     * saving.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the built options menu contains the refresh item; startRefreshAnimation
     * swaps its action view for a progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * replay the request; it is also carried across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources contain expandable entries, which routes loading through the
     * playlist manager instead of building the list in onCreate.
     */
    private boolean playlistExpandable;
    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved so a dialog reopened after recreation returns
     * to the same spot.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog; it is cleared when results arrive, when the fetch is cancelled or fails to open, and
     * in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Background metadata task currently running, cancelled by the progress dialog's cancel
     * listener and by onDestroy.
     */
    LoaderTask pendingTask;
    /**
     * Compared with an item URI in isNewBadHtml; a live stream whose URI equals this value skips
     * the online metadata fetch. It is carried across recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Empty override, so leaving the screen through the home key triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Analytics type and title for this screen; the title is the same string used for the toolbar.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587993_activity_title);
    }

    /**
     * Supplies the audio_main layout that holds the controls stub, the recycler and the ad
     * container looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls and click listeners, the RecyclerView, saved
     * state, launch extras, then the playlist. The playlist step has three outcomes: the manager
     * is already loading or expanding, so only flags and the spinner are set; the list is
     * expandable, so a load is requested and the result arrives by broadcast; or the list is built
     * from resources right away and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set dynamic title for toolbar
        setToolbarTitle(R.string.Audio587993_activity_title);

        // Configure the controls
        int controlsId = -1;
        // The control strip is a ViewStub; passing -1 (View.NO_ID) as the inflated id leaves the
        // inflated view with whatever id the music_controls layout gives it.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(controlsId);
            View controlsView = controlsStub.inflate();
            // A failed inflation hides the stub so it takes no space.
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayPauseVisible swaps their
        // visibility on every state change.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Configure the playlist view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip resizing itself when its content changes; rows are
        // refreshed with notifyDataSetChanged throughout this class.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance; -1 is the not-yet-set marker.
        if (appColor == -1) {
            appColor = AppUtils.getAppNameIndex(this);
        }

        // Get saved state, if any
        boolean isLocalShowingTrackInfo = false;
        // Restores the dialog and menu state written by onSaveInstanceState. A saved pendingItem
        // means an info fetch was running, so the local flag treats the dialog as showing even
        // when ShowingTrackInfo was false.
        if (savedInstanceState != null) {
            isLocalShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isLocalShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isLocalShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist
        playlistLoadPending = false;
        // If the manager is already loading or expanding, its result arrives by broadcast. On a
        // fresh start the flags are computed here; after recreation they came from the bundle.
        if (Audio587993_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio587993_track_types,
                        R.array.Audio587993_track_files);
                // The refresh action is offered exactly when the list is expandable.
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio587993_PlaylistManager.isExpanding(this)) {
                // Show progress while the playlist manager is working
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio587993_track_types,
                    R.array.Audio587993_track_files);

            // An expandable playlist is loaded by the playlist manager,
            // otherwise it is built here
            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age sent to the manager is 24 hours, 1000 × 60 × 60 × 24 = 86,400,000
                // ms, unless a track info dialog was showing or loading, in which case 0 is sent.
                long maxAge = (!showingTrackInfo && !isLocalShowingTrackInfo) ? 1000L * 60L * 60L * 24L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built right here from four parallel string arrays
                // (files, titles, descriptions, types) with the current shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio587993/playlist_4";
                expander = expander.addTracks(this,
                        R.array.Audio587993_track_files,
                        R.array.Audio587993_track_titles,
                        R.array.Audio587993_track_descriptions,
                        R.array.Audio587993_track_types);
                expander.expandPathsMethod = Playlist.ExpandPathsMethod.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = currentRepeatMode();
                // The owning class name is stored in the playlist.
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Shows the new list at once; audioService is usually still null this early, so
                // any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Save the rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize the toolbar theme colors to defaults
        applyToolbarTheme(-1);
    }

    /**
     * Sets toolbarColor and inactiveColor and tints each control. An argument of -1 means derive
     * the active color from the toolbar theme's primary color; any other value is used as given,
     * and opaque white also equals -1, so it too selects the theme default. If the theme attribute
     * is absent, the active color keeps its previous value and the inactive color equals it.
     * Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon later
     * apply the active tint where a mode is on.
     */
    private void applyToolbarTheme(int toolbarColor) {

        // Start with defaults
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // The foreground color is computed from the theme's primary color.
                this.toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, themeId));
            }
        }

        // Use passed in toolbar color
        else {
            this.toolbarColor = toolbarColor;
        }

        // Default the inactive color to the active color
        this.inactiveColor = this.toolbarColor;

        // Set the inactive color to a variant of the active color
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // The inactive color is derived from both the theme's primary color and the active color.
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemePrimaryColor(this, themeId), this.toolbarColor);
        }

        // Update the player controls to use this new color
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // One TextView variable is reused for the title and the two time labels.
        TextView toolbarChild = findViewById(R.id.track_title);
        if (toolbarChild != null) {
            toolbarChild.setTextColor(this.toolbarColor);
        }
        toolbarChild = findViewById(R.id.time_current);
        if (toolbarChild != null) {
            toolbarChild.setTextColor(this.toolbarColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarChild = findViewById(R.id.time_total);
        if (toolbarChild != null) {
            toolbarChild.setTextColor(this.toolbarColor);
        }
    }

    /**
     * Base-class callback with colors chosen for the toolbar. A background of -1 is ignored, so
     * opaque white is never applied as the strip background; the overlay color is passed on to
     * applyToolbarTheme, where -1 again selects the theme defaults.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int overlayColor) {

        // Only use a valid background color
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            // The strip is looked up as a LinearLayout under the music_controls id.
            LinearLayout music_controls = findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarTheme(overlayColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        String eventName = "Audio".toLowerCase();
        return eventName + "_event";
    }

    /**
     * Binds the player service, registers the three local receivers and refreshes the controls.
     * Each step is guarded, so a second onStart without an onStop between them neither binds nor
     * registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Player Service
        if (!serviceBound && !bindRequested) {
            // Indicate that we're binding
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel in the bind intent.
            Intent intent = new Intent("com.peldeRa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.peldeRa.extra.PLAYER_TYPE", 0);
            boolean bindingStatus = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive updates from the Player Service
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.peldeRa.broadcast.STATE_CHANGED");
            filter.addAction("com.peldeRa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peldeRa.broadcast.POSITION_CHANGED");
            filter.addAction("com.peldeRa.broadcast.TRACK_CHANGED");
            filter.addAction("com.peldeRa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive updates from the Ringtone Service
        if (ringtoneReceiver == null) {
            // Result broadcasts from the ringtone service that setRingtone starts.
            IntentFilter filter = new IntentFilter("com.peldeRa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peldeRa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive updates from the Playlist Manager
        if (playlistManagerReceiver == null) {
            // Every playlist manager outcome is routed to PlaylistManagerReceiver, including
            // errors.
            IntentFilter filter = new IntentFilter("com.peldeRa.Audio587993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peldeRa.Audio587993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peldeRa.Audio587993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peldeRa.Audio587993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peldeRa.Audio587993.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the user interface
        updatePlayerUi();

    }

    /**
     * On return from the stopped state, an expandable list picks up work the manager finished
     * meanwhile: an EXPANDED status runs expansion again, and a SAVED status reloads the saved
     * file with a 24-hour max age. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.onActivityRestart();

            // The status is read from the manager's stored state, not from a broadcast, because
            // the receivers were unregistered while stopped.
            PlaylistStatus status = Audio587993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load refreshed playlist
                long maxAge = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxAge);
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

    /**
     * Saves the scroll row and playback index each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the playlist state
        savePlaylistState();

        // The configuration-change flag is cleared on every pause.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Display ad
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds, unregisters the receivers, drops cached views and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist for future use
        if (playlistExpandable) {
            // Skipping the save while the manager is busy avoids starting a second save or
            // overlapping an expansion that will save on its own.
            if (!Audio587993_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the Player Service if it's bound or being bound
        if (serviceBound || bindRequested) {
            // A bind still in progress is unbound too, which is why bindRequested counts as well.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Stop blinking the time and show it
        startBlinking();

        // Unregister service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes setTrackTitle and updatePlayerUi look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Stop any progress bar that might be showing
        stopRefreshAnimation();

    }

    /**
     * Cancels an info fetch that is still running and drops references before the base teardown.
     */
    @Override
    public void onDestroy() {

        // If a task was started, cancel it
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks the activity as changing configuration and returns the base class's retained object
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Mark that the activity is going through a configuration change
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes each key that onCreate reads back, so the key strings must match on both sides. The
     * dialog scroll offset is refreshed from the live ScrollView only while the dialog is showing;
     * otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being loaded
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether or not the dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the dialog if it is showing
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll view is looked up inside the dialog's own view, not the activity layout.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Nothing extra happens here because onCreate reads the bundle itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // State is restored in onCreate()
    }

    /**
     * Starts a background expansion. A default playlist with path, modes and owner but no tracks
     * is stored as the manager's current playlist, and the intent carries the four resource array
     * ids and the file name so the manager can fill, expand and save it. The result returns as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {

        // Ask the playlist manager to expand the playlist
        Intent intent = new Intent("com.peldeRa.Audio587993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587993_PlaylistManager.class);

        // Build the default playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio587993/playlist_4";
        expander.expandPathsMethod = Playlist.ExpandPathsMethod.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the intent is sent.
        Audio587993_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.peldeRa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587993_track_files);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587993_track_titles);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587993_track_descriptions);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587993_track_types);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", "Audio587993_playlist.json");
        // Asks the manager to write the expanded list to the JSON file once it is done.
        intent.putExtra("com.peldeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start an indefinite progress bar
        startRefreshAnimation();
    }

    /**
     * Pushes the current playlist into the adapter, creating one on first use, scrolls to the
     * saved row, then serves a pending auto-play. A requested or first track starts only when the
     * player is stopped, or paused on a different list; a player that is playing, or paused on
     * this list, is left alone. Example: autoPlayTrack 3 while the service plays another list
     * starts nothing, yet autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Refresh the playlist view
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (recyclerView.getAdapter() == null) {
            // This activity is passed as both the track-click and the context-menu listener.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587993);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the playlist position
        restoreListPosition();

        // Without a service reference the requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // If we are supposed to auto-play a specific track...
            if (autoPlayTrack >= 0) {

                // Compares with the service's list before anything is changed.
                boolean playlistChanged = !playlist.isSameList(audioService.getPlaylist());

                // If the player is stopped, or paused on another playlist,
                // start the requested track immediately.
                if (audioService.isStopped()
                        || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }

                // Note that we have used up the auto-play track request
                autoPlayTrack = -1;
            }

            // If we still need to play the first track...
            else {
                // No first-track start was requested, so nothing else needs doing.
                if (!playlistLoadPending) {
                    return;
                }
                boolean playlistChanged = !playlist.isSameList(audioService.getPlaylist());

                // If the player is stopped, or paused on another playlist,
                // start the first track immediately.
                if (audioService.isStopped()
                        || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
            }

            // Note that we have used up the playlist load request
            playlistLoadPending = false;
        }

    }

    /**
     * Adapter callback for a row tap; negative positions, such as RecyclerView.NO_POSITION (-1),
     * are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        // Start playing it
        playTrack(position);

        // Track a user selection event
        eventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Makes the index current in the local playlist, hands the whole playlist to the service, and
     * asks it by intent to play that index. The item is looked up through the adapter, so nothing
     * is sent when the adapter is missing, the index yields no item, or there is no service
     * reference; the local current index is changed regardless. Example: playTrack(2) sets index 2
     * and sends the play action with TRACK_INDEX 2.
     */
    private void playTrack(int index) {

        // Get the selected item
        AudioItem selectedItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }

        // Tell the player service to play the selected item
        if ((selectedItem != null) && (audioService != null)) {

            // Pass the playlist to the player service in case it has changed
            audioService.setPlaylist(playlist);
            // Clears the start position and the restore flag so playback follows this hand-off
            // rather than earlier service state.
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            // The action string and the target class both come from the service object itself.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.peldeRa.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached view makes the next updatePlayerUi take the service's
            // now-playing text once the track is prepared.
            trackTitleView = null;

            // Bind to the player service if necessary
            if (!serviceBound) {
                // When not bound, the same play intent is used for binding, and the controls are
                // refreshed later in onServiceConnected.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Private preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.peldeRa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, retints the icon, stores it
     * under REPEAT_MODE and shows the message when it is not empty. From then on the stored value
     * wins in currentRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String repeatMessage) {

        // Pass the mode to the player
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the UI
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the mode
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }

        // Display Toast.
        if ((repeatMessage != null) && (repeatMessage.length() > 0)) {
            showToast(repeatMessage);
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, which can be separate
     * objects. Turning shuffle on reshuffles the local list, and the service list only if its
     * order no longer matches the local one, so a shared object is not shuffled twice. Turning it
     * off only changes the mode field; neither list is reordered here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String shuffleMessage) {

        // Save the mode locally since the local playlist could be separate from the
        // player playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Save the mode to the player playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // If we just turned shuffle on, randomize the player playlist
                // unless it is the same as the playlist attached to the UI.
                if (playlist != null) {
                    // After the local shuffle, a service list that is the same object, or already
                    // in the same order, reports the same order and is left as it is.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI to reflect the change
        updateShuffleIcon(mode);

        // Save the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display Toast.
        if ((shuffleMessage != null) && (shuffleMessage.length() > 0)) {
            showToast(shuffleMessage);
        }
    }

    /**
     * The stored preference comes first; the playlist, then the service, then OFF are used only
     * when no preferences object exists. Because savedRepeatMode defaults to OFF, the result is
     * not null whenever preferences are available.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode playlistMode = savedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Returns OFF when nothing has been stored yet and null only when the preferences object is
     * missing; valueOf needs an exact enum name, as written by setRepeatMode.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String repeatModeText = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when nothing has been stored yet; the text must be an exact ShuffleMode
     * name, as written by setPlaylistMode.
     */
    private Playlist.ShuffleMode savedPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        String playlistModeText = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            playlistModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeText);
        }
        return playlistMode;
    }

    /**
     * Scrolls back to the row recorded by savePlaylistState, or row 0 when none was recorded.
     */
    private void restoreListPosition() {

        SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
        if (p != null) {

            // Retrieve saved list position
            int iFirstVisibleItem = p.getInt("listIndex", 0);

            // Scroll to saved position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(iFirstVisibleItem);
            }
        }
    }

    /**
     * Stores the top fully visible row and, when a playlist exists, its player state and current
     * index, all in the activity's own preferences.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            // Get the position of the first completely visible item
            int iFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned for an empty list or when no row is fully visible, is stored
            // as row 0.
            if (iFirstVisibleItem == RecyclerView.NO_POSITION) {
                iFirstVisibleItem = 0;
            }

            // Save position and player state
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", iFirstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }

    }

    /**
     * Inflates the options menu and trims it: share is forced into the toolbar or removed, and
     * refresh is kept only when needRefreshAction is set. A spinner requested before the menu
     * existed is started now that the refresh item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action in the action bar, or remove it
        if (showShareAction) {
            // The share item is shown as a toolbar action with the share icon.
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If the refresh action is supposed to be active, find it now.
        // Otherwise, delete it from the menu.
        if (needRefreshAction) {
            // The item is kept in refreshMenuItem so the spinner can later be attached to it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes every time the menu is about to
     * show, so it reflects changes made through the indicator buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Find the shuffle action and check the matching sub-item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                boolean isSequentialMode = (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem shuffleMode = null;
                if (isSequentialMode) {
                    shuffleMode = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleMode = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        // Find the repeat action and check the matching sub-item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // OFF, and any value the switch does not list, checks the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatsMode = repeatSubMenu.findItem(itemId);
                if (repeatsMode != null) {
                    repeatsMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle choices return false, as do the repeat choices when
     * there is no playlist, so the base class also sees those items; the other handled items
     * return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            // Handle the refresh options
            case R.id.refresh: {
                // The scroll row is stored before the list is rebuilt, so refreshPlaylistView can
                // scroll back to it afterwards.
                savePlaylistState();

                // Update the playlist
                expandPlaylist();

                // Track a user refresh event
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // Share the currently active track
            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text plus the current
                // item's shareable URI when the service is prepared; otherwise the local current
                // item through buildListeningText; otherwise a generic line with the app name.
                String sharedText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String trackText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (sharedText.length() > 0) {
                                sharedText = sharedText + " ";
                            }
                            // Example: now-playing text "Song A" with a shareable URI gives the
                            // listening_to sentence for "Song A", a space, then the URI.
                            sharedText = sharedText + currentItem.uri;
                        }
                    }
                } else {
                    AudioItem currentItem = null;
                    // A current index of -1 means no track is current, so the text stays empty and
                    // the app-name fallback is used.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        currentItem = playlist.getCurrentItem();
                        sharedText = buildListeningText(currentItem);
                    }
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            // Shuffle mode options
            case R.id.shuffle_mode_off: {
                // Each menu choice passes no toast message, unlike the indicator button.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            // Repeat mode options
            case R.id.repeat_mode_off: {
                // Repeat choices take effect only when a local playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Stop goes through the service's own stop action and does nothing without a service
            // reference, yet the item still counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
        }

        // Return true if we handled the selection, or let the superclass act.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and a local playlist exist and the service holds the same
     * list. AudioServiceReceiver drops every broadcast while this is false.
     */
    private boolean isPlayingPlaylist() {

        // True if the player service is using this activity's playlist
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return (playlist.isSameList(servicePlaylist));
        } else {
            return false;
        }
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. A missing playlist or an invalid index leaves the menu
     * empty.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int targetMenuPosition) {
        int menuId = targetMenuPosition;

        // Construct the context menu appropriately
        if ((playlist != null) && playlist.isValidIndex(targetMenuPosition)) {

            // Attempt to get the selected item
            AudioItem selectedItem = playlist.getItem(targetMenuPosition);

            // Set the menu title
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the row has an item.
                menu.add(6, menuId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry needs telephony, but notification and alarm entries do not.
                if (hasTelephony()) {
                    menu.add(1, targetMenuPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, targetMenuPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, targetMenuPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, targetMenuPosition, Menu.NONE, R.string.audio_context_menu_share);
            }

        }

    }

    /**
     * Dispatches on the group id, using the item id as the playlist index. Groups listed here are
     * consumed and return true; other groups, and an item id of -1, go to the base class. For the
     * three sound groups the write-settings grant is checked first, and saveToStorage then checks
     * storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int targetId = item.getItemId();
        // Item id -1 never carries a row index, so it goes straight to the base class.
        if (targetId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                default: {
                    return super.onContextItemSelected(item);
                }
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(targetId);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            // Showing dialog 3, the progress dialog, runs onPrepareDialog, which
                            // starts the background fetch for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the grant, the request is remembered and the user is sent to the
                        // system settings screen first.
                        if (canWriteSettings()) {
                            saveToStorage(1, targetId);
                        } else {
                            requestWriteSettings(1, targetId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(2, targetId);
                        } else {
                            requestWriteSettings(2, targetId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(3, targetId);
                        } else {
                            requestWriteSettings(3, targetId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Shares the row's text from buildListeningText, falling back to the
                        // app-name line; toasts report a missing playlist or item.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(targetId);
                            if (selectedItem != null) {
                                String sharedText = buildListeningText(selectedItem);

                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live item and arranges playback afterwards: a
                // pending play intent carries the row index, player type 0, the playlist id, the
                // manager's action prefix, the title when present, and a second pending intent
                // that asks the manager to load the saved playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(targetId);
                        if (clickedItem != null) {
                            boolean startDownload = false;

                            if (clickedItem.isDownloadable()) {
                                if (!clickedItem.type.isLiveStream()) {
                                    startDownload = true;
                                }
                            }

                            if (startDownload) {
                                // Request codes come from IdGenerator.next(); PendingIntents with
                                // equal intents and equal request codes are the same
                                // PendingIntent, so distinct codes keep them apart.
                                int requestCode = IdGenerator.next();

                                Playlist p = playlist;

                                int playerType = 0;
                                String trackTitle = clickedItem.title;

                                // Intent that plays the track once it is downloaded
                                Intent notifyIntent = new Intent("com.peldeRa.audio.action.PLAY", null, this, AudioService.class);
                                notifyIntent.putExtra("com.peldeRa.extra.TRACK_INDEX", targetId);
                                notifyIntent.putExtra("com.peldeRa.extra.PLAYER_TYPE", playerType);
                                if (p != null) {
                                    notifyIntent.putExtra("com.peldeRa.extra.PLAYLIST_ID", p.id);
                                }
                                notifyIntent.putExtra("com.peldeRa.extra.PLAYLIST_MANAGER_PREFIX", Audio587993_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    notifyIntent.putExtra("com.peldeRa.extra.TITLE", trackTitle);
                                }

                                Intent intent = Audio587993_PlaylistManager.createLoadIntent(this, "Audio587993_playlist.json");
                                PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                                notifyIntent.putExtra("com.peldeRa.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, notifyIntent, 0);
                                if (pendingIntent != null) {

                                    // With the cache service bound the download starts directly;
                                    // otherwise an explicit DOWNLOAD intent with AUTOPLAY true
                                    // carries the pending play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(clickedItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.peldeRa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.peldeRa.extra.FROM_URI", clickedItem.uri);
                                        downloadIntent.putExtra("com.peldeRa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.peldeRa.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    // Track a user selection event
                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                // Same eligibility as the download-and-play group, but without a play intent; the
                // fallback intent sends AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(targetId);
                        if (selectedItem != null) {
                            boolean startDownload = false;

                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    startDownload = true;
                                }
                            }

                            if (startDownload) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.peldeRa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.peldeRa.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.peldeRa.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(targetId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // This group and the next one both start the row through playTrack.
                case 14:
                    playTrack(targetId);

                    // Track a user selection event
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(targetId);

                    // Track a user selection event
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service holds; otherwise the choice is consumed without effect.
                case 16:
                    // Pause if the item is the current track of the playing playlist
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(targetId)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Stop follows the same rule as pause, using the service's stop action.
                case 17:
                    // Stop if the item is the current track of the playing playlist
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(targetId)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets a track's progress to zero. If the row is the service's current track,
                // the player is also sought to 0; the cached progress is reset whenever the cache
                // service is bound, and the list is redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;

                        // Rewind the item to the start
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(targetId)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(targetId), 0);
                            }

                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(targetId), 0);

                            playlistChanged = true;
                        }

                        // If we changed the playlist, refresh the view
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly through the bound service or by a DELETE
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(targetId);
                        if (deleteItem != null) {

                            // Remove the item from the cache
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.peldeRa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldeRa.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second permission step for the sound actions, which need WRITE_EXTERNAL_STORAGE. The
     * ringtone type doubles as the permission request code, so onRequestPermissionsResult maps 1,
     * 2 and 3 back to RingtoneManager types. If permission is already granted the sound is set at
     * once and the pending pair is cleared; otherwise the pair stays set until the result arrives.
     */
    private void saveToStorage(int ringtoneType, int targetId) {

        // Save the action to be attempted
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTarget = targetId;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        // If we need permission...
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the user confirms first; declining or
            // cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // pendingPermissionType still holds the type stored above, so the
                                // request code matches a case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio587993.this, new String[]{permission}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });
            } else {

                // Request the permission. The result will be received in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
            }
        } else {

            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    setRingtone(targetId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(targetId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(targetId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Since the action is complete, reset the state
            this.pendingPermissionType = -1;
            this.pendingPermissionTarget = -1;
        }
    }

    /**
     * Shows a confirmation with OK and Cancel. One listener serves both buttons and tells them
     * apart by the button constant it receives; back or an outside touch goes to the cancel
     * listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(Audio587993.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Completes a storage request started by saveToStorage. Codes 1 to 3 set the matching sound
     * for the remembered target when granted; a denial, or an empty result from a cancelled
     * request, sets nothing. The pending pair is cleared in every case, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Since the action is complete, reset the state
        this.pendingPermissionType = -1;
        this.pendingPermissionTarget = -1;
    }

    /**
     * First permission step: changing system sounds needs the write-settings grant, which the user
     * gives on a system screen. If the user agrees, that screen opens with request code 50 and
     * onActivityResult resumes the stored action.
     */
    private void requestWriteSettings(int ringtoneType, int targetId) {

        // Save the action to be attempted
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTarget = targetId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names the app whose entry the settings screen opens.
                        permissionIntent.setData(Uri.parse("package:com.peldeRa"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        });
    }

    /**
     * Below API level 23 there is no such check and writing counts as allowed; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Fills the info fields for a live stream and shows dialog 2 in place of the progress dialog.
     * The work is posted to the handler created with the activity, so it runs on the main thread
     * whatever thread calls this. With null or empty stream info, only the item title is shown and
     * the stream section stays hidden because its text is empty.
     */
    void showTrackInfo(AudioItem item, final StreamInfo streamInfo) {

        pendingTask = null;
        pendingItem = null;

        // Show the track info dialog on the main thread
        if (handler != null) {
            // The pending task and item are cleared before posting, so a late cancel of the
            // progress dialog finds nothing to cancel.
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // removeDialog discards the cached progress dialog instead of only hiding it.
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");

                    // Without stream info only the title is shown
                    String error = null;
                    // An empty error string marks the no-info case; onPrepareDialog hides any
                    // section whose text is empty.
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        error = "";
                    }

                    if (error == null) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            // Example: item "Radio One" playing "Track X" gives "Radio One", a
                            // blank line, then "Track X".
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from streamStatus, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = error;
                    }

                    // A live stream has no artist, album or year here, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false, and a
     * null lastBadHtml with a non-null URI gives true.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Creates the two managed dialogs: 2 is the info dialog built on a fresh audio_track_info view
     * kept in trackInfoView, and 3 is an indeterminate progress dialog. Their contents are set in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                // A new view is inflated each time the dialog is created, replacing the one
                // onPrepareDialog and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog,
                        // so the next request builds a fresh one.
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
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the stored info fields into the view, showing each optional section
     * (artist, album, year, stream, description) only when its text is non-empty. For dialog 3,
     * starts the background fetch for pendingItem with a listener that reports back to this
     * activity.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:

                // If the track info dialog is showing, set its contents
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        // Get a reference to the title view within the dialog view
                        TextView textTitle = trackInfoView.findViewById(R.id.title_text);
                        if (textTitle != null) {
                            // An empty title shows the track_has_no_title string instead.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                textTitle.setText(trackInfoTitle);
                            } else {
                                textTitle.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Do the same for the artist
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                        // A section's heading, divider and text are always shown or hidden
                        // together.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                            // Show the text
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            // Hide the text
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // Do the same for the album
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // Do the same for the year
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // Do the same for the shoutcast info
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        // Do the same for the description
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore the scroll position after the ScrollView is laid out
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posting defers the scroll until after layout, when the
                                    // ScrollView knows its content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // The item is copied locally because pendingItem may be cleared while this runs.
                AudioItem selectedItem = pendingItem;
                if (selectedItem != null) {
                    // A live stream gets online stream metadata unless its URI equals lastBadHtml,
                    // in which case the dialog opens at once with empty info.
                    if (selectedItem.type.isLiveStream()) {

                        // Load the stream info in the background
                        if (isNewBadHtml(selectedItem.uri)) {
                            pendingItem = selectedItem;
                            Audio587993StreamInfoListener loaderListener = new Audio587993StreamInfoListener(this, selectedItem);
                            OnlineMetadataTask task = new OnlineMetadataTask(loaderListener);
                            pendingTask = task;
                            task.execute(selectedItem.uri);
                        } else {
                            showTrackInfo(selectedItem, StreamInfo.empty());
                        }
                    } else {

                        // Load the metadata of the track in the background
                        pendingItem = selectedItem;

                        Audio587993TrackInfoListener listener = new Audio587993TrackInfoListener(this, selectedItem);
                        // An asset is opened from the app's assets, under the playlist folder when
                        // one is set; if opening fails, the pending state is cleared and a
                        // fallback runnable for the item is posted.
                        if (selectedItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String filename = selectedItem.uri;
                                // Example: uri "a.mp3" with folder "music" opens "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        filename = folder + "/" + filename;
                                    }
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio587993TrackInfoWithoutTags(this, selectedItem));
                                }
                            }
                        } else {

                            // Not an asset, so load it from its location
                            NetworkMetadataTask task = new NetworkMetadataTask(listener);
                            pendingTask = task;
                            task.execute(selectedItem.uri);
                        }

                    }
                } else {
                    // With no item to describe, a failure runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio587993TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * Resumes after the write-settings screen, request code 50. If the grant now exists and an
     * action is pending, it moves on to the storage step; if not, the pending pair is cleared. The
     * grant is re-checked directly, so resultCode is not used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Continue after returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTarget != -1)) {
                    saveToStorage(pendingPermissionType, pendingPermissionTarget);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks one playlist item and hands it to SetRingtoneService with the playlist folder and the
     * sound type. It refuses with a toast when external storage is not mounted, there is no
     * playlist or item, the item is a live stream, or a ringtone is requested on a device without
     * telephony.
     */
    private void setRingtone(final int targetMenuPosition, final int ringtoneType) {

        // If external storage is available, attempt to set the ringtone
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                // Attempt to get the selected item
                AudioItem item = null;
                if (playlist.isValidIndex(targetMenuPosition)) {
                    item = playlist.getItem(targetMenuPosition);
                }

                if (item != null) {

                    // Live streams can't be used as sounds
                    if (item.type.isLiveStream()) {
                        // The message names the sound type through typeLabel.
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {

                        // Ringtones need a phone
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Returns without starting the service; notification and alarm sounds
                            // skip this check.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Let the ringtone service set the sound
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The item, its folder and the type travel as extras; the outcome comes
                        // back as a ringtone service broadcast.
                        ringtoneIntent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.peldeRa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // Warn about not being able to do this because of lack of external storage
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(final int ringtoneType) {
        String type = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state; read-only and other states do
     * not.
     */
    private static boolean isExternalStorageMounted() {

        // Determine whether external storage is currently available
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Builds the share sentence for an item. With a title, any present album, artist and year
     * follow in parentheses in that order, separated by commas, then the URI if it is shareable;
     * without a title the URI is used alone. The result is always wrapped in the listening_to
     * string, even when the inner text is empty or the item is null.
     */
    private String buildListeningText(AudioItem item) {
        String audioOrStreamTitle = "";

        if (item != null) {
            String showTitle = item.title;
            if ((showTitle != null) && (showTitle.length() > 0)) {
                audioOrStreamTitle = showTitle;

                String albumTitle = item.album;
                String artistTitle = item.artist;
                String dateTitle = item.year;
                boolean includeAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean includeArtist = ((artistTitle != null) && (artistTitle.length() > 0));
                boolean includeDate = ((dateTitle != null) && (dateTitle.length() > 0));
                // Example: title "Song", artist "Band", year "1999" and no album give "Song (Band,
                // 1999)".
                if (includeAlbum || includeArtist || includeDate) {
                    audioOrStreamTitle = audioOrStreamTitle + " (";
                    if (includeAlbum) {
                        audioOrStreamTitle = audioOrStreamTitle + albumTitle;
                        if (includeArtist) {
                            audioOrStreamTitle = audioOrStreamTitle + ", " + artistTitle;
                        }
                        if (includeDate) {
                            audioOrStreamTitle = audioOrStreamTitle + ", " + dateTitle;
                        }
                    } else if (includeArtist) {
                        audioOrStreamTitle = audioOrStreamTitle + artistTitle;
                        if (includeDate) {
                            audioOrStreamTitle = audioOrStreamTitle + ", " + dateTitle;
                        }
                    } else if (includeDate) {
                        audioOrStreamTitle = audioOrStreamTitle + dateTitle;
                    }
                    audioOrStreamTitle = audioOrStreamTitle + ")";
                }

                // The URI is appended after a space only when the item says it is shareable.
                if (item.hasShareableUri()) {
                    if (audioOrStreamTitle.length() > 0) {
                        audioOrStreamTitle = audioOrStreamTitle + " ";
                    }
                    audioOrStreamTitle = audioOrStreamTitle + item.uri;
                }
            } else {
                // A title-less item falls back to its URI, or to empty text if the URI is also
                // empty.
                String streamTitle = item.uri;
                if ((streamTitle != null) && (streamTitle.length() > 0)) {
                    audioOrStreamTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, audioOrStreamTitle);
    }

    /**
     * Routes the control strip buttons. Play, pause and stop go to the service by intent; previous
     * and next go to the service only when it holds this list, otherwise they just move the local
     * selection; the two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int targetId = view.getId();
            if (targetId == R.id.play) {
                if (audioService != null) {
                    // Play first hands the local playlist to the service, so pressing play
                    // switches the player to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the local current index, or 0 when there is no playlist.
                    intent.putExtra("com.peldeRa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.peldeRa.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    // Track a user selection event
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (targetId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (targetId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (targetId == R.id.prev) {

                // If the player is using this playlist, let it skip back
                if (isPlayingPlaylist()) {
                    // isPlayingPlaylist being true guarantees audioService is non-null here.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {

                    // Otherwise just select the previous item
                    if (playlist != null) {
                        // Only the local selection moves and the rows redraw; nothing is played.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (targetId == R.id.next) {

                // If the player is using this playlist, let it skip ahead
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {

                    // Otherwise just select the next item
                    if (playlist != null) {
                        // The change is tagged as manual when moving the local selection.
                        playlist.next(Playlist.ChangeSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (targetId == R.id.indicator_shuffle) {
                // Toggles between the two modes and shows a toast naming the new state.
                boolean isSequentialMode = (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL);
                if (isSequentialMode) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (targetId == R.id.indicator_repeat) {

                // 1) Get the current repeat mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                // 2) Toggle the mode
                switch (repeatMode) {
                    // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                    // own toast.
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the refresh item's icon with the refresh_progress view. If the menu is not built
     * yet, it only records the request, and onCreateOptionsMenu calls this again once the item
     * exists.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {

            refreshMenuItem.setActionView(R.layout.refresh_progress);

            // Clear the flag indicating that we need to restart the animation
            // when the menu is ready
            startProgressWhenReady = false;
        } else {

            // Indicate that we need to call this method again when the refresh
            // button is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon by clearing the action view and drops any request deferred to menu
     * creation.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView((View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service state. With no service, or a service holding
     * another list, it resets to idle: seek bar disabled at 0, play button, 0:00 times, the
     * no_track title and a steady time label. Otherwise the seek bar is enabled and, once the
     * track is prepared, its maximum becomes the duration and progress, times and title are filled
     * in, with the one-second updates started while playing.
     */
    private void updatePlayerUi() {

        // Configure the progress bar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is looked up again on every call, since onStop drops the cached one.
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the player controls
                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Stops any blinking so the idle time stays visible.
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Seek bar units are the service's position units, so progress values can go
                    // straight to seekTo and TimeFormat.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no text was set, or it
                    // shows the no_track placeholder, so other text already shown is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // If playing, post a progress update in 1 second
                    if (audioService.isPlaying()) {
                        // Starts the polling loop; progressUpdater keeps reposting itself while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Allow the user to drag the seek bar to change the position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only user drags seek, and only when the service holds this list; setProgress
                    // calls from code pass fromTouch false and are ignored.
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {

                        // Only react to changes made by the user
                        if (fromTouch) {
                            if (audioService != null) {

                                // If we are playing the current playlist, seek
                                // the player to the new position
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Show the seek bar position
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {
                    }
                });

                // Update the player controls
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the max age in milliseconds; the
     * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {

        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.peldeRa.Audio587993.PlaylistManager.action.LOAD", null, this, Audio587993_PlaylistManager.class);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", "Audio587993_playlist.json");
        intent.putExtra("com.peldeRa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);

    }

    /**
     * Asks the manager to save the current playlist to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {

        // Ask the playlist manager to save the playlist
        Intent intent = new Intent("com.peldeRa.Audio587993.PlaylistManager.action.SAVE", null, this, Audio587993_PlaylistManager.class);
        intent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", "Audio587993_playlist.json");
        // The manager's current playlist is set before the save intent is sent.
        Audio587993_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows either play or pause, never both. The argument is forced to false when the service
     * does not hold this list, so the play button shows while another list is playing.
     */
    private void setPlayPauseVisible(boolean isPlaying) {

        // If the player isn't playing this playlist, show the play button
        if (!isPlayingPlaylist()) {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the active color; SEQUENTIAL and any other value reset the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int imageId = R.drawable.ic_shuffle_black_24dp;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(imageId));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE: {
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(imageId));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint; ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS keeps the plain one, both ending with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int imageId = R.drawable.ic_repeat_black_24dp;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageId = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Shows the text in the single reused toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Each of these setters looks its view up on first use and does nothing if the layout lacks
     * it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so later checks and saved
     * state still see it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Stops the blinker and makes the current time visible; nothing happens until setCurrentTime
     * has cached currentTimeView.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path from getFilePath
     * exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the player service, keeping the playing track
    private void attachPlaylistToService(Playlist newPlaylist) {
        // With no service playlist, the new list is set directly. When the service holds an object
        // other than this activity's playlist field, the new list is attached only if isSameList
        // matches, and the index of the track actually playing is carried over: from the service
        // list's current index, else by item equality, else by URI. If the service already holds
        // the field's object, no index is copied. In the attach cases the new list takes the
        // service's player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // The service list's current index is trusted only if the item at it is the
                    // one the service reports as current.
                    if ((playingIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes the service's state so its rows show the right playing or
                // paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with the playlist and
     * player: it unpins entries whose files are gone, pins downloaded entries whose files exist,
     * starts queued downloads when auto-download is on, and marks the current item as streaming,
     * playing or paused. onPostExecute redraws the list when something changed and the task was
     * not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Activity whose fields the task reads; it has to be assigned before execute.
         */
        Audio587993 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean didChange = (Boolean) result;
            // The Boolean comes from doInBackground's autoboxed didChange.
            if (!isCancelled() && didChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist cacheList = activity.playlist;
            boolean didChange = false;
            if ((cacheList != null) && (activity.audioCacheService != null)) {

                boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheItems = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isStreaming here means the service holds this list; when it is false,
                    // currentItem is AudioItem.empty().
                    boolean isStreaming = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = isStreaming ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // For each item...
                    int count = activity.playlist.size();
                    didChange = false;
                    // isCancelled is checked before each item, so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String downloadLink = item.uri;

                            // Determine whether this item is the current item
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            if (activity.audioCacheService.containsEntry(downloadLink)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(downloadLink);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists.
                                if (cacheItem.pinned) {

                                    // Clear the flag if the cached file is gone
                                    if (!(isCachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(downloadLink, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isCachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(downloadLink, true);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadLink, CacheItem.Status.NONE);
                                    }
                                    didChange = true;
                                }

                                CacheItem.Status itemCacheStatus = cacheItem.status;
                                if (autoCacheItems && (itemCacheStatus == CacheItem.Status.QUEUED)) {

                                    // Begin downloading a queued item
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((itemCacheStatus == CacheItem.Status.PLAYING) || (itemCacheStatus == CacheItem.Status.STREAMING)) && (!isStreaming || !isCurrentItem)) {

                                    // The item is no longer being played
                                    activity.audioCacheService.setStatus(downloadLink, CacheItem.Status.STOPPED);
                                    didChange = true;
                                }
                            }

                            // Mark the state of the current item
                            if (isStreaming && isCurrentItem) {
                                // The current item is marked STREAMING or PLAYING by the service's
                                // streaming flag, PAUSED when paused, and left alone, with no
                                // change counted, when it is neither playing nor paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(downloadLink, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadLink, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(downloadLink, CacheItem.Status.PAUSED);
                                }
                                didChange = true;
                            }
                        }
                    }
                } else {
                    // Without a player only pin state is reconciled, using the same file-present
                    // rules as above.
                    int count = activity.playlist.size();
                    didChange = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String downloadLink = item.uri;
                            if (activity.audioCacheService.containsEntry(downloadLink)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(downloadLink);
                                if (cacheItem.pinned) {
                                    if (isCachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(downloadLink, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(downloadLink, true);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadLink, CacheItem.Status.NONE);
                                    }
                                }
                                didChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return didChange;
        }

        /**
         * Nothing to undo; for a cancelled task AsyncTask calls onCancelled instead of
         * onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED adopt the manager's current playlist, reapply the current modes,
         * attach it to the service and redraw; LOADED also sends it back for saving and refreshes
         * the controls. NOT_LOADED falls back to a fresh expansion. EXPANDED and ERROR_EXPANDING
         * stop the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.peldeRa.Audio587993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // Note whether the player uses the current list
                boolean syncServicePlaylist = false;
                // Decided before the field is replaced: a service with no list, or with the same
                // list as the old one, will be switched to the new list.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist)) {
                        syncServicePlaylist = true;
                    }
                }

                // Get the current modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Modes are resolved before the swap and written onto the new list, so the saved
                // choices override whatever it arrived with.
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                // Get the newly loaded playlist
                Playlist newPlaylist = Audio587993_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(currentPlaylistMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The newly loaded list is handed back to the manager to be saved.
                    savePlaylist();

                    // If the service playlist was the same as the old
                    // playlist, update it with the loaded playlist
                    if (syncServicePlaylist) {
                        // audioService is non-null here, because syncServicePlaylist is set only
                        // when it is.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // If the player is paused on this playlist, blink the time
                    if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }
            } else if ("com.peldeRa.Audio587993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A failed load builds the list again through expansion.
                expandPlaylist();
            } else if ("com.peldeRa.Audio587993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                // Note whether the player uses the current list
                boolean syncServicePlaylist = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist)) {
                        syncServicePlaylist = true;
                    }
                }

                // Get the current modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                // Get the newly expanded playlist
                Playlist newPlaylist = Audio587993_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(currentPlaylistMode());
                    updateRepeatIcon(currentRepeatMode());

                    // If the service playlist was the same as the old
                    // playlist, update it with the expanded playlist
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the progress indicator.
                stopRefreshAnimation();
            } else if ("com.peldeRa.Audio587993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

                // Nothing to do
            } else if ("com.peldeRa.Audio587993.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.peldeRa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException on a status name that PlaylistStatus
                    // does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:

                            // Hide the progress indicator.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the caching service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles state broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors player broadcasts into the controls, but only while the service holds this
         * activity's list; every broadcast is dropped otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Ignore events when this activity has a different playlist than
            // the service playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.peldeRa.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateText = intent.getStringExtra("com.peldeRa.extra.STATE");
                int playerType = intent.getIntExtra("com.peldeRa.extra.PLAYER_TYPE", 0);

                // The state extra must be an exact AudioService.State name, or valueOf throws.
                AudioService.State state = AudioService.State.valueOf(stateText);

                switch (state) {
                    // Preparing shows the pause button at once and resets the time and progress to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);

                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and shows play; a real title is blanked, while
                    // the no_track placeholder is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);

                        startBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the whole strip, which also restarts the one-second
                    // polling.
                    case Playing:
                        updatePlayerUi();

                        setPlayPauseVisible(true);

                        startBlinking();
                        break;

                    // Paused shows play and starts the time flashing.
                    case Paused:
                        setPlayPauseVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so they show the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.peldeRa.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.peldeRa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.peldeRa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.peldeRa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // player is stopped and a real title is showing.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.peldeRa.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do
            } else if ("com.peldeRa.broadcast.ERROR".equals(intentAction)) {
                // Player errors replace the title text.
                String errorText = intent.getStringExtra("com.peldeRa.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while it is registered
     * between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.peldeRa.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.peldeRa.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
}
