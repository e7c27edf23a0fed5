/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader and
 * keeps the result only if the file's timestamp is within a maximum age; the result is stored in
 * the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources through a PlaylistExpander, replaces currentPlaylist and can then save
 * it. Every step records a PlaylistStatus both in a volatile field and in SharedPreferences, so
 * the static helpers can query it from any context. Cancel intents are handled in onStartCommand
 * on the main thread, which sets flags that the worker checks after each stage.
 */
package com.peldeRa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * handles loading, expanding, and saving of playlists in a separate thread
 */
public class Audio530834_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it to
     * other classes.
     */
    private static final String ACTION_PREFIX =
            "com.peldeRa.Audio530834.PlaylistManager.";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String LOADED_BROADCAST = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX +
            "broadcast.ERROR";

    /**
     * The same extra keys are used by incoming requests and outgoing broadcasts; for example,
     * FILENAME_EXTRA is read by load and written into the loaded, not-loaded, saved and error
     * broadcasts.
     */
    private static final String FILENAME_EXTRA = "com.peldeRa.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = "com.peldeRa.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.peldeRa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.peldeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.peldeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    //max age since the file's last modification for it to be considered fresh
    //(zero or less always loads)
    private static final String MAX_AGE_EXTRA =
            "com.peldeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.peldeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.peldeRa.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA =
            "com.peldeRa.PlaylistManager.extra.PLAYLIST_ID";

    //default max age of a loaded file (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * This preferences file holds the last status under STATUS_KEY, so readStatus can see it
     * through any ContextWrapper without a reference to this service.
     */
    private static final String PREFERENCES_NAME =
            "com.peldeRa.Audio530834.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";


    /**
     * last playlist loaded into memory
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the persisted status and is volatile because the worker thread writes it while
     * onDestroy and onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by a cancel request and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * object reading and writing playlist files
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * object expanding playlists arrays into Playlist structure
     */
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Replaces the in-memory playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio530834_PlaylistManager()
    {
        super("Audio530834_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay within this app process; the manager is obtained here because
        // onHandleIntent only runs after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Interrupts an active read or write unless the status is SAVING, so a save in progress is
        // left to finish.
        if(this.status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting behind queued requests.
        if(intent != null)
        {
            String action = intent.getAction();
            if(CANCEL_ACTION.equals(action))
            {
                //a request to cancel was sent
                cancelled = true;

                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if(expander != null)
                    expander.cancel();

                // The cancel intent is still passed to super and queued, but onHandleIntent treats
                // CANCEL_ACTION as a no-op.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            if(LOAD_ACTION.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra the age limit is one day; createLoadIntent passes 0, which
                // disables the age check.
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename is an error, and broadcastError leaves out the
                // filename extra when it is null.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadAndPrepare has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left
                // LOADING if the loader failed without throwing.
                Playlist playlist = loadAndPrepare(filename, maxAge);

                //quit if a request was made to cancel loading or expanding
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    // Cancellation takes priority even if a playlist was built: the playlist is
                    // discarded and currentPlaylist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                else if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load becomes current; receivers get just the id and can
                    // fetch the playlist through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE when
                    // the file was older than maxAge.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            else if(EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                //playlist to be expanded
                Playlist current = currentPlaylist;
                // Expansion needs a playlist that was loaded or set earlier.
                if(current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                // The id is kept so that error broadcasts can still name the playlist after
                // expansion.
                String playlistId = current.id;

                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, but savePlaylist then ends in ERROR_SAVING.
                boolean save = (!"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                //quit if a request was made to cancel loading or expanding
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }

                else if(current != null)
                {
                    Resources res = getResources();
                    if(res != null)
                    {
                        // The expander starts from the current id and title, and receives the
                        // current source, updated, format and options before tracks are added.
                        expander = new Playlist.PlaylistExpander(current.id,
                                current.title);
                        if(expander != null)
                        {
                            // The four arrays come from the resource ids in the request and are
                            // handed together to addTracks.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.source = current.source;
                            expander.updated = current.updated;
                            expander.format = current.format;
                            expander.options = current.options;

                            playlist = expander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                //quit if a request was made to cancel loading or expanding
                if(expander != null && expander.isCancelled())
                {
                    // A cancel that reached the expander during build discards the result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before any broadcast listener.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null)
                    {
                        //notify listeners of the expanded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE request
                        // writes it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast on the same worker thread and sends
                    // its own saved or error broadcast.
                    if(save)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }

            else if(SAVE_ACTION.equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            }

            else if(CANCEL_ACTION.equals(action))
            {
                //cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Returns a playlist only when the read succeeds and the age fits, otherwise null. For
     * example, with a limit of 86400000 and a file timestamp 3600000 ms before now, age is 3600000
     * and the result is FRESH; a timestamp later than now gives a negative age and STALE, unless
     * the limit is 0 or less.
     */
    private Playlist loadAndPrepare(String filename, long maxRefreshMillisecs)
    {
        Playlist playlist = null;

        // The new loader is stored in the field so that onDestroy and cancel requests can reach
        // the read in progress.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The current time is taken before reading, so the time the read takes does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed read sets no status here and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxRefreshMillisecs <= 0 ||
                            (age >= 0 && age <= maxRefreshMillisecs)) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            }

            catch (FileNotFoundException fnf)
            {
                // A missing file is reported as NOT_FOUND, separately from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a loader that wraps the playlist; rejected arguments or an IOException fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees the write, although it skips cancelling while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;

            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below.
                return;

            }

            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is also persisted; commit writes synchronously, so a readStatus call
     * made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String statusName, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(statusName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers read the persisted status rather than a service field, so they work without a
     * running instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * creates an intent that loads the playlist file regardless of its age
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A maximum age of 0 makes loadAndPrepare accept the file however old it is.
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio530834_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the current field, so callers set the status first; filename and
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if(filename != null)
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if(playlistId != null )
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

}
