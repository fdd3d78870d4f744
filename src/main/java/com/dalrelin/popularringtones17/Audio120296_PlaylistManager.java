/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Every step
 * records a Status both in a field and in a private SharedPreferences file, so the static
 * getStatus and is... queries can see progress without holding a service instance. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which is the input for both EXPAND and
 * SAVE, so a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is acted on in
 * onStartCommand, which sets volatile flags that the worker thread checks after each long step.
 */
package com.dalrelin.popularringtones17;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio120296_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this string, which getActionPrefix exposes
     * to receivers.
     */
    private static final String ACTION_PREFIX =
            "com.dalrelin.popularringtones17" +
                    ".Audio120296.PlaylistManager.";
    /**
     * Extra keys use this separate prefix, so senders must use these constants and not build keys
     * from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
            "com.dalrelin.popularringtones17" +
                    ".PlaylistManager.";
    /**
     * One preferences file is shared by saveStatus, which writes, and the static getStatus, which
     * reads.
     */
    private static final String PREFERENCES_NAME =
            "com.dalrelin.popularringtones17" +
                    ".Audio120296.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    /**
     * A value of zero or less accepts a stored playlist of any age; a missing extra makes
     * onHandleIntent use one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; see the check in the EXPAND
     * branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static       Playlist currentPlaylist;
    /**
     * Mirrors the last persisted status; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile     Status        status;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing sets it back to false in this instance.
     */
    private volatile     boolean            cancelled;
    /**
     * Replaced by each load or save, so onStartCommand and onDestroy can cancel whichever storage
     * is in use.
     */
    private volatile     Playlist.Storage storage;
    private volatile     Playlist.Builder expander;
    private              LocalBroadcastManager broadcastManager;

    public Audio120296_PlaylistManager() {
        super(Audio120296_PlaylistManager.class.getSimpleName());
        status = Status.UNKNOWN;
    }

    /**
     * Max age 0 means loadPlaylist accepts the stored playlist whatever its creation time.
     */
    static Intent createLoadIntent(Context context, String nameOfFileToLoad) {
        Intent intent = new Intent(Audio120296_PlaylistManager.ACTION_LOAD, null,
                context, Audio120296_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, nameOfFileToLoad);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, fails to read, is stale, or storage ends cancelled or
     * FAILED; in the last two cases the status stays as the caller set it, LOADING.
     */
    private Playlist loadPlaylist(String filenameOfPlaylistToLoad,
                                  long maxAgeOfPlaylistToUseInMilliseconds) {
        Playlist loadedPlaylist = null;
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // Taken before the load, so the time spent reading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filenameOfPlaylistToLoad);
                if (!storage.isCancelled() && (storage.state != Playlist.Storage.State.FAILED)) {
                    long age = now - storage.dateCreatedMillis;
                    if (maxAgeOfPlaylistToUseInMilliseconds <= 0) {
                        loadedPlaylist = new Playlist(storage, this);
                        this.setStatus(Status.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // Example: with the one-day default of 86,400,000 ms and dateCreatedMillis
                        // 90,000,000 ms before now, age exceeds the limit and the status becomes
                        // STALE; a creation time after now gives a negative age and is also STALE.
                        if ((age >= 0) && (age <= maxAgeOfPlaylistToUseInMilliseconds)) {
                            loadedPlaylist = new Playlist(storage, this);
                            this.setStatus(Status.FRESH);
                            // AudioService is told before onHandleIntent broadcasts
                            // PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        } else {
                            this.setStatus(Status.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                this.setStatus(Status.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(Status.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The stored string is always a Status name, since saveStatus writes name(), so valueOf can
     * parse it; a missing key yields UNKNOWN.
     */
    static Status getStatus(ContextWrapper context) {
        Status status = Status.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(Audio120296_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCE_STATUS))
                status = Status.valueOf(prefs.getString(PREFERENCE_STATUS,
                        Status.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return Audio120296_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filenameToUseWritePlaylistTo) {
        if ((playlist == null) || (filenameToUseWritePlaylistTo == null) ||
                ("".equals(filenameToUseWritePlaylistTo))) {
            this.setStatus(Status.ERROR_SAVING);
            this.broadcastError(filenameToUseWritePlaylistTo, null);
        } else {
            this.setStatus(Status.SAVING);
            // SAVING is set before this storage is created, so onDestroy leaves an in-progress
            // save unmarked, though a CANCEL intent still marks it.
            storage = new Playlist.Storage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filenameToUseWritePlaylistTo);
                    this.setStatus(Status.SAVED);
                    this.broadcastPlaylistSaved(filenameToUseWritePlaylistTo);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(Status.ERROR_SAVING);
                    this.broadcastError(filenameToUseWritePlaylistTo, null);
                }
            }
        }
    }

    /**
     * Field first, then persisted, so broadcasts and getStatus agree on the new value.
     */
    private void setStatus(Status status) {
        this.status = status;
        this.saveStatus(PREFERENCE_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String fnameOfPlaylistSaved) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fnameOfPlaylistSaved);
        broadcastManager.sendBroadcast(i);
   }

    /**
     * commit writes synchronously, so a getStatus call from another component sees the value as
     * soon as this returns.
     */
    private void saveStatus(String name, Status valueToSave) {
        SharedPreferences prefs =
                this.getSharedPreferences(Audio120296_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, valueToSave.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS takes the current status, so callers set the failure status before calling;
     * either identifier may be null and is then omitted.
     */
    private void broadcastError(String filenameOfPlaylistFailedToLoadOrSave, String idOfPlaylistFailedToExpand) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filenameOfPlaylistFailedToLoadOrSave != null)
            i.putExtra(EXTRA_FILENAME, filenameOfPlaylistFailedToLoadOrSave);
        if (idOfPlaylistFailedToExpand != null)
            i.putExtra(EXTRA_PLAYLIST_ID, idOfPlaylistFailedToExpand);
        broadcastManager.sendBroadcast(i);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read only the persisted status, so they work from any context without binding
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == Status.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        Status statusOfService = getStatus(context);
        return ((statusOfService == Status.LOADING) ||
                (statusOfService == Status.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        Status statusOfService = getStatus(context);
        return ((statusOfService == Status.SAVING) ||
                (statusOfService == Status.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any intent is handled,
        // so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only storage or a builder still PENDING or RUNNING is cancelled, and storage is left
        // alone while SAVING.
        if ((status != Status.SAVING) && (storage != null) &&
                ((storage.state == Playlist.Storage.State.PENDING) ||
                (storage.state == Playlist.Storage.State.RUNNING)))
            storage.state = Playlist.Storage.State.CANCELLED;
        if ((expander != null) &&
                ((expander.state == Playlist.Builder.State.PENDING) || (expander.state == Playlist.Builder.State.RUNNING)))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Each intent is handled on the IntentService worker thread, one after another, so at
            // most one load, expand or save runs at a time.
            if (Audio120296_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(Status.LOADING);
                String filenameOfPlaylistToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // With no max age in the intent, the limit defaults to one day.
                long maxAgeOfPlaylistToUseInMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if ((filenameOfPlaylistToLoad == null) ||
                        ("".equals(filenameOfPlaylistToLoad))) {
                    setStatus(Status.ERROR_LOADING);
                    broadcastError(filenameOfPlaylistToLoad, null);
                } else {
                    Playlist playlist =
                            this.loadPlaylist(filenameOfPlaylistToLoad,
                                    maxAgeOfPlaylistToUseInMilliseconds);
                    // Cancellation is checked after the load and wins over any loaded result,
                    // reporting CANCELLED_LOADING instead.
                    if (cancelled ||
                            ((storage != null) && (storage.isCancelled())) ||
                            ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(Status.CANCELLED_LOADING);
                        broadcastError(filenameOfPlaylistToLoad, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filenameOfPlaylistToLoad);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
 						} else {
							// The status extra says why nothing was loaded, for example STALE or
							// NOT_FOUND.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filenameOfPlaylistToLoad);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else
			if (Audio120296_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(Status.EXPANDING);
				// Works on a local copy of the static reference, so a setCurrentPlaylist call
				// during expansion does not change the input.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
				Playlist expanded = null;
				String idOfPlaylistToExpand =
                        (playlistToExpand != null ? playlistToExpand.id : null);
				boolean saveAfterExpanding = false;
				// The intent must carry all four string-array resource ids; missing ids default to
				// 0.
				int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileNameToUseForCaching =
                        intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the save flag set
				// savePlaylist runs and reports ERROR_SAVING.
				saveAfterExpanding = ((!"".equals(fileNameToUseForCaching)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before expansion started skips building altogether.
                if (cancelled) {
                    setStatus(Status.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else {
                    if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Series id, title, creation time and extras are copied, so the
                                // expanded playlist keeps the original's identity with the added
                                // tracks.
                                expander.seriesId = playlistToExpand.seriesId;
                                expander.createdMillis = playlistToExpand.createdMillis;
                                expander.seriesTitle = playlistToExpand.seriesTitle;
                                expander.extras   = playlistToExpand.extras;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
				// A builder cancelled by onStartCommand or onDestroy during build is reported as
				// CANCELLED_EXPANDING even if a result was produced.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(Status.CANCELLED_EXPANDING);
					broadcastError(null, idOfPlaylistToExpand);
				} else {
					if (expanded != null) {
						setStatus(Status.EXPANDED);
							// AudioService receives the expanded playlist before currentPlaylist
							// is replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(i);
						}
						// Saving follows the expanded broadcast, so receivers may see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding)
							this.savePlaylist(expanded, fileNameToUseForCaching);
					} else {
						setStatus(Status.ERROR_EXPANDING);
						broadcastError(null, idOfPlaylistToExpand);
					}
				}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(Status.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (Audio120296_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(Status.SAVING);
                String filenameToSavePlaylistTo = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current, which a prior LOAD, EXPAND or setCurrentPlaylist must
                // have set; null leads to ERROR_SAVING.
                Playlist playlistToSave = Audio120296_PlaylistManager.getCurrentPlaylist();
                this.savePlaylist(playlistToSave, filenameToSavePlaylistTo);
            } else if (Audio120296_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the worker's flags without waiting behind the running intent.
		if ((intent != null) &&
                (Audio120296_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.Storage.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			// When the service stops, onDestroy marks any storage or expander still pending or
			// running as cancelled, and queued intents are not run.
			this.stopSelf();
		}
		// The superclass queues every intent, CANCEL included, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
