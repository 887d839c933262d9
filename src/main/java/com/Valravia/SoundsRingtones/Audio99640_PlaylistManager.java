/*
 * Runs playlist work (load, expand, save) on a background worker thread, one intent at a time, and
 * reports each outcome by broadcast. Every step writes a status value both to a volatile field and
 * to SharedPreferences, so other components can poll it through readStatus and its helpers without
 * binding to the service. A static playlist field holds the playlist shared with callers; a
 * successful load or expand replaces it, and save writes it out. Cancel requests skip the queue in
 * onStartCommand, where they set a flag and cancel the running task, and the worker checks that
 * flag and the tasks once their work returns.
 */
package com.Valravia.SoundsRingtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for each queued intent in turn on one worker thread, while
 * onStartCommand and onDestroy run on the main thread, which is why the task and status fields
 * below are volatile.
 */
public class Audio99640_PlaylistManager extends IntentService
{
    /**
     * onHandleIntent dispatches on these intent actions; CANCEL does its work earlier in
     * onStartCommand, and its queued copy is ignored.
     */
    public static final String ACTION_LOAD   = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry EXTRA_STATUS, the
     * status name at the time of sending.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.ERROR";

    /**
     * setStatus stores the status enum name in this preferences file under PREF_STATUS, and
     * readStatus reads it back from any ContextWrapper.
     */
    public static final String PREFERENCES_NAME = "com.Valravia.SoundsRingtones.Audio99640.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The four resource-id extras default to 0 when absent, and EXTRA_MAX_AGE_MILLISECS defaults
     * to one day; expand needs all four ids to point at string arrays.
     */
    public static final String EXTRA_FILENAME = "com.Valravia.SoundsRingtones.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.Valravia.SoundsRingtones.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Valravia.SoundsRingtones.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Valravia.SoundsRingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Valravia.SoundsRingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Valravia.SoundsRingtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.Valravia.SoundsRingtones.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.Valravia.SoundsRingtones.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Valravia.SoundsRingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * accessors below; onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and cancelled from the main thread; savePlaylist also reuses
     * this field for its write task.
     */
    private volatile Playlist.FileTask loadTask;
    private volatile Playlist.Builder expandTask;
    /**
     * Set by ACTION_CANCEL and read by the load and expand handlers after their work; nothing
     * shown clears it again.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    public Audio99640_PlaylistManager()
    {
        // The name passed to IntentService is used for its worker thread.
        super("Audio99640_PlaylistManager");
    }


    static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }





    @Override
    public void onCreate()
    {
        super.onCreate();

    }


    @Override
    public void onDestroy()
    {
        // A pending or running load is cancelled, but not while SAVING, because savePlaylist keeps
        // its write task in the same loadTask field and marking it CANCELLED mid-write would
        // misreport the save.
        if ( status != PlaylistStatus.SAVING &&
             loadTask != null &&
             ( loadTask.state == Playlist.FileTask.State.PENDING
               || loadTask.state == Playlist.FileTask.State.RUNNING ))
        {
            loadTask.state = Playlist.FileTask.State.CANCELLED;
        }

        if ( expandTask != null &&
             ( expandTask.isPending()
              || expandTask.isRunning() ))
        {
            expandTask.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Cancel is handled here on the calling thread because the queue is worked one intent at a
        // time, so a queued cancel would only be seen after the load or expand it is meant to stop
        // had finished.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ))
            {
                // The worker sees this flag after loadPlaylist returns and before the expand
                // builder is created, so a cancel at either point discards the result.
                cancelled = true;
                if ( loadTask != null )
                {
                    loadTask.state = Playlist.FileTask.State.CANCELLED;
                }

                if ( expandTask != null )
                {
                    expandTask.cancel();
                }

                // stopSelf asks the service to stop, and onDestroy cancels any task still pending
                // or running; the intent still goes on to super, which queues it, and
                // onHandleIntent does nothing for it.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ))
            {
                // LOADING is written first so isLoadingOrExpanding reports true for the whole time
                // the file is being read.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

                Playlist newPlaylist = null;
                // A null or empty filename skips loading entirely and ends with ERROR_LOADING and
                // an error broadcast.
                if ( filename != null && ! "".equals( filename ))
                {
                    newPlaylist = loadPlaylist( filename, maxAge );

                    // Any cancel wins even if the file loaded fine: the new playlist is dropped
                    // and currentPlaylist keeps its old value; loadTask here is the task
                    // loadPlaylist just created.
                    if ( ! cancelled
                         && ( loadTask == null || ! loadTask.isCancelled() )
                         && ( expandTask == null || ! expandTask.isCancelled() ))
                    {
                        if ( newPlaylist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                            sendBroadcast( broadcastIntent );
                        }
                        else
                        {
                            // EXTRA_STATUS tells receivers why nothing was loaded, using the
                            // status loadPlaylist left behind, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                            sendBroadcast( broadcastIntent );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }

            else if ( ACTION_EXPAND.equals( action ))
            {
                setStatus( PlaylistStatus.EXPANDING );

                // The static field is read once, so the whole expansion works from one base
                // playlist even if it is replaced while the build runs.
                final Playlist basePlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if ( basePlaylist != null )
                {
                    final String playlistId = basePlaylist.getId();

                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // For example, with SAVE_AFTER_EXPANDING true and no filename extra, filename
                    // is null, "".equals(null) is false, so the flag is true; savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals( filename ) &&
                        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // A cancel seen here sets CANCELLED_EXPANDING, which the check below uses to
                    // avoid sending a second error broadcast.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, basePlaylist.getId() );
                    }

                    else if ( basePlaylist != null )
                    {
                        final Resources res = getResources();
                        if ( res != null )
                        {
                            // The builder is kept in expandTask so onStartCommand and onDestroy
                            // can cancel it while tracks are being added.
                            expandTask = new Playlist.Builder( basePlaylist.getId(), basePlaylist.getName() ) ;

                            if ( expandTask != null )
                            {
                                // The four arrays are handed to addTracks together, so each array
                                // id must name a string array in the app's resources.
                                final String[] files = res.getStringArray( filesResId );

                                final String[] titles = res.getStringArray( titlesResId );
                                final String[] descriptions = res.getStringArray( descriptionsResId );
                                final String[] trackTypes = res.getStringArray( trackTypesResId );

                                // Copy the current playlist and add the tracks from the resource arrays
                                newPlaylist = expandTask.setTracks( basePlaylist.getTracks() )
                                    .setTitle( basePlaylist.getTitle() )
                                    .setDescription( basePlaylist.getDescription() )
                                    .setVersion( basePlaylist.getVersion() )
                                    .addTracks( files, titles, descriptions, trackTypes )
                                    .build();
                            }
                        }
                    }

                    // The checks run in order: a cancel seen before the build, then a cancel of
                    // the builder during it, then a failed build; only when none applies is the
                    // result published.
                    if ( status == PlaylistStatus.CANCELLED_EXPANDING )
                    {
                        // A cancel before the build is already set and reported above.
                    }
                    else if ( expandTask != null && expandTask.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( newPlaylist == null )
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else
                    {
                        // EXPANDED is written before the broadcast, so a receiver that calls
                        // readStatus sees the finished state.
                        setStatus( PlaylistStatus.EXPANDED );

                        if ( newPlaylist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.getId() );

                            sendBroadcast( broadcastIntent );
                        }

                        // The save uses the same filename and moves the status on through SAVING
                        // to SAVED or ERROR_SAVING, so EXPANDED does not stay stored.
                        if ( saveAfterExpanding ) { savePlaylist( newPlaylist, filename ); }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }

            else if ( ACTION_SAVE.equals( action ))
            {
                setStatus( PlaylistStatus.SAVING );

                // Saves whatever playlist is current at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ));
            }

            else if ( ACTION_CANCEL.equals( action ))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }



    /**
     * Returns a Playlist only when the file loads and is fresh enough; otherwise it returns null
     * and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or LOADING unchanged
     * when the task was cancelled or ended in ERROR without an exception.
     */
    private Playlist loadPlaylist( String filename, final long maxAge )
    {
        Playlist newPlaylist = null;
        loadTask = new Playlist.FileTask();
        if ( loadTask != null )
        {
            try
            {
                // The reference time is taken before reading, so the time spent loading does not
                // count toward the playlist's age.
                final long referenceTimeMillis = System.currentTimeMillis();

                loadTask.load( this, filename );

                boolean cannotLoad = loadTask.isCancelled()
                    || loadTask.state == Playlist.FileTask.State.ERROR;

                if ( ! cannotLoad )
                {

                    // Because && binds tighter than ||, this reads maxAge <= 0 || (0 <= age <=
                    // maxAge); e.g. with maxAge 86,400,000 and a file stamped 90,000,000 ms ago
                    // the playlist is STALE, and a timestamp in the future gives a negative age,
                    // which is also not fresh.
                    final long playlistAge = referenceTimeMillis - loadTask.timestampMillis;
                    // A non-positive maximum age means the playlist never goes stale
                    final boolean isFresh = ( maxAge <= 0 )
                        || playlistAge >= 0
                        &&  playlistAge <= maxAge;

                    if ( isFresh )
                    {
                        newPlaylist = new Playlist( loadTask, this );

                        setStatus( PlaylistStatus.FRESH );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return newPlaylist;
    }


    /**
     * Writes only when both the playlist and the filename are present and the name is non-empty;
     * the write task goes into loadTask so onDestroy can tell a save is running from the SAVING
     * status.
     */
    private void savePlaylist( final Playlist newPlaylist, final String filename )
    {
        if ( newPlaylist != null && filename != null && ! "".equals( filename ))
        {
            setStatus( PlaylistStatus.SAVING );

            loadTask = new Playlist.FileTask( newPlaylist );

            try
            {
                if ( loadTask != null )
                {
                    loadTask.state = Playlist.FileTask.State.RUNNING;

                    DataOutputStream out = null;
                    try
                    {
                        // openFileOutput with MODE_PRIVATE creates or replaces the file in the
                        // app's private storage.
                        out = new DataOutputStream( new BufferedOutputStream( openFileOutput( filename, Context.MODE_PRIVATE )));
                        loadTask.write( out );

                        loadTask.state = Playlist.FileTask.State.DONE;
                    }
                    catch ( IOException e1 )
                    {
                        loadTask.state = Playlist.FileTask.State.ERROR;
                        // Rethrown after marking the task ERROR, so the finally block still closes
                        // the stream and the outer catch reports ERROR_SAVING.
                        throw e1;
                    }

                    finally
                    {
                        // close runs even if flush throws; an exception from either reaches the
                        // outer catch, so the result is ERROR_SAVING even though the task state
                        // already says DONE.
                        if ( out != null )
                        {
                            try
                            {
                                out.flush();
                            }
                            finally
                            {
                                out.close();
                            }
                        }
                    }

                    // Reached only when write, flush and close all succeed.
                    setStatus( PlaylistStatus.SAVED );

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                    sendBroadcast( broadcastIntent );
                }
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }



    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value.
     */
    private void setStatus( final PlaylistStatus theStatus )
    {
        status = theStatus;

        final SharedPreferences prefs = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null )
            {
                prefsEditor.putString( PREF_STATUS, theStatus.name() );
                prefsEditor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when the key is missing; stored values come from setStatus as enum names, so
     * valueOf turns them back into the same constant.
     */
    static PlaylistStatus readStatus( final ContextWrapper context )
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences( Audio99640_PlaylistManager.PREFERENCES_NAME,
            Context.MODE_PRIVATE );

        if ( prefs != null )
        {
            final String statusName = prefs.contains( PREF_STATUS )
                ? prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() )
                : PlaylistStatus.UNKNOWN.name();

            playlistStatus = PlaylistStatus.valueOf( statusName );
        }

        return playlistStatus;
    }


    static boolean isExpanding( final ContextWrapper context )
        { return readStatus( context ) == PlaylistStatus.EXPANDING; }


    /**
     * True while either of the two long-running worker states is stored.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus playlistStatus = readStatus( context );
        return ( playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING );
    }


    /**
     * True while the stored status shows a write in progress or an expansion that may be followed
     * by one.
     */
    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus playlistStatus = readStatus( context );
        return ( playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING );
    }


    /**
     * EXTRA_STATUS is taken from the status field, so every caller sets the status first; filename
     * and playlist id are added only when not null.
     */
    private void broadcastError( final String filename, final String playlistId )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
        {
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null )
        {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        sendBroadcast( broadcastIntent );
    }


}
