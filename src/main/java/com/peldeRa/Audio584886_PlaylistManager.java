/*
 * Runs playlist work on an IntentService worker thread for four actions: load, expand, save and
 * cancel. Load reads a stored playlist through a PlaylistLoader and accepts it only if its
 * timestamp is within a maximum age. Expand builds a full playlist from the static currentPlaylist
 * plus four string-array resources through a PlaylistExpander, then publishes it, notifies
 * AudioService and can save it. Every outcome is sent as a local broadcast, and every status
 * change is also written to SharedPreferences so static helpers can query it from other
 * components. Cancel requests arrive on the main thread through onStartCommand and set volatile
 * flags that the worker checks after each step.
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
 * This class manages loading, expanding, and saving playlists.
 * Loading, expanding, and saving are asynchronous.
 * Once loading is complete it broadcast an Intent.
 * Once expanding is complete it broadcasts an Intent
 * and, if needed, saves the playlist to persistent storage.
 */


public class Audio584886_PlaylistManager extends IntentService {
    /**
     * Receivers build their filter actions from this prefix, for example prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Volatile because onDestroy and onStartCommand read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus     status           = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and by each save, so after a save it holds the writer rather than the
     * last reader.
     */
    private volatile Playlist.PlaylistLoader     loader;
    private volatile Playlist.PlaylistExpander   expander;
    
    /**
     * Set only by ACTION_CANCEL and never cleared here, so any later load or expand handled by the
     * same service instance ends as cancelled.
     */
    volatile private boolean            cancelled;
    private         LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives the service instance and is shared with other components; it is the
     * input for expand and save and the output of load and expand.
     */
    static private Playlist             currentPlaylist;
    
    // Gives other parts of the app direct access to the current
    // playlist without requiring a broadcast and an Intent.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    public Audio584886_PlaylistManager() {
        super( "Audio584886_PlaylistManager" );
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local manager, so only receivers inside this app see
        // it.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; otherwise a read or
        // write in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if( loader != null && (loader.isReading() || loader.isWriting()) ){
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if( expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work; the intent still reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent( Intent intent ) {
        if (intent != null) {
            String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) ) {
                setStatus(PlaylistStatus.LOADING);
                String playlistName = intent.getStringExtra( EXTRA_FILENAME );
                // With no extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0, which turns the age check off.
                long ageMillisecs = intent.getLongExtra(
                                        EXTRA_MAX_AGE_MILLISECS,
                                        86400000L
                                    );
                // A null name is left out of the error broadcast, but an empty one is still sent
                // as the filename extra.
                if (playlistName == null || "".equals( playlistName )) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( playlistName, null );
                    return;
                }
                Playlist playlist = loadPlaylist(playlistName, ageMillisecs);
                // Cancellation is checked after the load returns, so a cancel reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                                   (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError( playlistName, null );
                } else {
                    if (playlist != null) { // loading succeeded
                        broadcastLoaded( playlist, playlistName );
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
                        // from loadPlaylist, or still LOADING when the loader reported a failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra( EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra( EXTRA_FILENAME, playlistName );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if( ACTION_EXPAND.equals( action ) ) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The stored playlist is the input; with none set, the error broadcast carries
                // neither filename nor id.
                Playlist compressed = currentPlaylist;
                if (compressed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                    return;
                }
                String playlistId = compressed.id;
                Resources res = null;
                // Missing resource ids default to 0.
                int filesResId  = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descsResId  = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean save = !"".equals( playlistFilename ) &&
                                intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                
                String[] filenames = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, compressed.id );
                    return;
                } else if( (res = getResources()) == null ) {
                    // can't do anything
                } else if ( (expander = new Playlist.PlaylistExpander( compressed.id, compressed.title ))
                                        == null ) {
                    // can't do anything
                } else {
                    // The four arrays are passed together to addTracks; an id of 0 or any unknown
                    // id makes getStringArray throw Resources.NotFoundException, which is not
                    // caught here.
                    filenames = res.getStringArray( filesResId );
                    titles = res.getStringArray( titlesResId );
                    descriptions = res.getStringArray( descsResId );
                    trackTypes = res.getStringArray( trTypesResId );
                    
                    // Metadata is copied from the stored playlist to the expander before build(),
                    // so the expanded playlist keeps it.
                    expander.description = compressed.description;
                    expander.category = compressed.category;
                    expander.artist = compressed.artist;
                    expander.language = compressed.language;
                    playlist = 
                    expander.addTracks( filenames, titles, descriptions, trackTypes ).build();
                }
                
                // A cancel seen after building wins over a built playlist, and nothing is
                // published.
                if(  expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, playlistId );
                } else if( playlist != null ) {
                    // Order matters: the status becomes EXPANDED, AudioService is told,
                    // broadcastExpanded replaces currentPlaylist, and only then is the playlist
                    // saved.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist); // signal that expansion is ready
                    if( playlist != null ) { // broadcast success
                        broadcastExpanded( playlist );
                    }
                    if( save ) {
                        savePlaylist( playlist, playlistFilename );
                    }
                } else {    // expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, playlistId );
                }
            } else if( ACTION_SAVE.equals( action ) ) {
                setStatus(PlaylistStatus.SAVING);
                // Save takes the playlist from the static field, and only the filename from the
                // intent.
                Playlist playlist = currentPlaylist;
                String playlistName = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist(playlist, playlistName);
            } else if( ACTION_CANCEL.equals( action ) ) {
                // gets delivered in onStartCommand()
            }
        }
    }
    
    /**
     * Returns the stored playlist only when it is fresh. For example, with a limit of 86400000 and
     * a timestamp 3600000 ms old, howOld is 3600000, which is within the limit, so the status is
     * FRESH. A timestamp in the future makes howOld negative and gives STALE, unless the limit is
     * 0 or less.
     */
    private Playlist loadPlaylist( String playlistName, long ageMillisecs ) {
        long currentMillisecs = 0;
        long playlistMillisecs = 0;
        long howOld = 0;
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the playlist's age.
                currentMillisecs = System.currentTimeMillis();
                loader.read(this, playlistName);
                // A cancelled or failed read leaves the status at LOADING and returns null.
                if( loader.isCancelled() || loader.hasFailed() ) {
                    // do nothing.
                } else {
                    playlistMillisecs = loader.timestamp;
                    howOld = currentMillisecs - playlistMillisecs;  // how old is the saved playlist in millisecs?
                    if( ageMillisecs <= 0 ||
                        howOld >= 0 && howOld <= ageMillisecs
                    ) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent broadcasts and
                        // before currentPlaylist is set.
                        AudioService.onPlaylistLoaded(playlist);   // signal that local load was successful
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader that writes it out. A null playlist, a null or empty
     * name, or an IOException reports ERROR_SAVING in an error broadcast with the name.
     */
    private void savePlaylist( Playlist playlist, String playlistName ) {
        if( playlist!= null && playlistName != null && !"".equals( playlistName ) ) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader( playlist );
            if( loader == null ) {
                return;
            } else {
                try {
                    loader.write(this, playlistName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved( playlistName );
                    // This return skips the error handling that follows.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // fall through means there has been a problem
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError( playlistName, null );
    }
    
    /**
     * Every status change is kept both in the field and in SharedPreferences, so other components
     * see the same value.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        saveStatus( "STATUS", status );
    }
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        if(  (pref = getSharedPreferences( SHARED_PREF_FILENAME, 0 )) != null
             &&
             (editor = pref.edit()) != null
           ) {
            editor.putString( key, value.name() );
            // commit() writes at once, so readStatus called right afterward sees the new value; it
            // runs on the worker thread.
            editor.commit();
        }
    }
    
    /**
     * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
     * stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref;
        if( (pref = context.getSharedPreferences( SHARED_PREF_FILENAME, 0 )) != null
            &&
            (pref.contains( "STATUS"))
          ) {
            status = PlaylistStatus.valueOf(pref.getString( "STATUS", PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus( context );
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus( context );
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent( Context context, String playlistName ) {
        Intent intent = new Intent( ACTION_LOAD, null, context,
                Audio584886_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }
    
    private void broadcastLoaded( Playlist playlist, String playlistName ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX +
                                  "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra( EXTRA_FILENAME, playlistName );
        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastExpanded( Playlist playlist ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX +
                                  "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist is published before receivers are told.
        currentPlaylist = playlist;
        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
        broadcaster.sendBroadcast(broadcastIntent);
    }
     
    private void broadcastSaved( String playlistName ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX +
                                  "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_FILENAME, playlistName );
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastError( String playlistName, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX +
                                  "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and id are added only when they are not
        // null.
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if( playlistName != null ) {
            broadcastIntent.putExtra( EXTRA_FILENAME, playlistName );
        }
        if( playlistId != null ) {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private final static String ACTION_PREFIX = "com.peldeRa.Audio584886.PlaylistManager.";
    private final static String SHARED_PREF_FILENAME = "com.peldeRa.Audio584886.PlaylistManager";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a different prefix from the action strings, so senders must use these exact
     * keys.
     */
    private final static String EXTRA_FILES_RES_ID =
            "com.peldeRa.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.peldeRa.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.peldeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.peldeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_FILENAME =
            "com.peldeRa.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID =
            "com.peldeRa.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.peldeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS =
            "com.peldeRa.PlaylistManager.extra.STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.peldeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
}
