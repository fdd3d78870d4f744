/*
 * Runs as an Android service that owns one current AudioCacheMap, named by currentFilename, plus a
 * static registry of maps keyed by filename. Loading, saving, downloading and post-download
 * updates are handed to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater,
 * which are started by intent. Their results come back as local broadcasts to four inner
 * receivers, which update the maps and send AudioCache.broadcast.* events of their own. Each
 * download started here puts the service in the foreground and is tracked by a counter and a set
 * of pending keys. When the counter falls to zero, the map is saved if it changed and the
 * foreground state ends. At most one save and one load run at a time, guarded by savingFilename
 * and loadingFilename.
 */
package com.dalrelin.popularringtones17;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalrelin.popularringtones17.AudioCacheMap.DeleteListener;
import com.dalrelin.popularringtones17.CacheItem.CacheItemState;
import com.dalrelin.popularringtones17.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache: it loads and saves cache maps, downloads audio files into the
 * cache and broadcasts the status changes of the cached items.
 */
public class AudioCacheService extends Service implements CacheOperations {

    /**
     * Supplies the first constructor argument for every AudioCacheMap this service creates: in the
     * field initializer, in onCreate and in selectCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so a map can be found by filename alone, which is all the saver and loader intents
     * carry. It stays null until the first registerCache call, so every reader checks for null
     * first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * These two millisecond timestamps are compared by isChangedSinceSave. lastChangeTime is
     * stamped by status changes and by merge or plain loads; lastSaveTime is stamped only when the
     * saver reports SAVED for the file being saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Counts downloads that hold the foreground notification. It is raised by
     * showForegroundNotification and lowered when an active download finishes, is cancelled or
     * fails. It is clamped at zero, and reaching zero triggers the save-and-stop-foreground step.
     */
    private int activeDownloads;
    /**
     * Holds the filename of the save in flight, or empty. startSaver skips a second save of the
     * same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Holds the filename of the load in flight, or empty. startLoader skips a repeat of the same
     * name, and cancel or error broadcasts from the loader are acted on only for this name.
     */
    private String loadingFilename;
    /**
     * Names a file to load once the running save ends. The saver receiver starts its loader and
     * clears it, and startLoader clears it when it starts that same file.
     */
    private String queuedFilename = "";
    /**
     * Package-visible name of the map held in currentCache, set by selectCache. It is the fallback
     * for SAVE_CACHE and LOAD_CACHE, and it is sent with every download so the downloader's
     * broadcasts can be matched back to this map.
     */
    String currentFilename = "";
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates only replace the text
     * and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads in flight. The field is null rather than empty when nothing is pending:
     * every removal path sets it back to null once it empties, and addPendingDownload recreates
     * it.
     */
    private Set<String> pendingDownloads;

    /**
     * Each call counts one more active download, so it must be matched by a decrement in a
     * receiver. It posts under the same notification id that progress updates use, so the
     * foreground notification is updated in place rather than duplicated.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds or replaces the map stored under filename, or removes that entry when cache is null. A
     * null or empty filename is ignored. ConcurrentHashMap rejects null keys and values, and the
     * filename check plus the split between put and remove keep nulls out.
     */
    public static void registerCache(@NonNull final String filename, @Nullable final AudioCacheMap cache) {
        if (filename != null
            && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the key in this service's
     * private preferences. It returns false for an empty key or when no flag was stored. The key
     * must not be null. Example: after markNotFound(ctx, "a.dat"), this reads notfound_a.dat and
     * returns true.
     */
    static boolean wasNotFound(@NonNull final Context context, @NonNull final String key) {
        boolean result = false;
        if (key.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + key, false);
            }
        }
        return result;
    }

    /**
     * Starts AudioCacheSaver as a foreground service, unless a save of the same filename is
     * already in flight. Nothing happens for a null or empty filename or a null map. Because the
     * intent carries only the name, the map is put into the registry under that name before the
     * start.
     */
    private void startSaver(@Nullable final String filename, @Nullable final AudioCacheMap cache) {
        if (filename != null
            && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    intent.putExtra("com.dalrelin.popularringtones17.extra.FILENAME", filename);
                    // Recorded before the service starts, so a repeat request for this file that
                    // arrives before SAVED, CANCELLED or ERROR is skipped.
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, for a name not in the registry, or before
     * anything has been registered.
     */
    public static AudioCacheMap getCache(@Nullable final String filename) {
        AudioCacheMap result = null;
        if (filename != null
            && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Stores a true flag under "notfound_" plus the filename. apply writes the preference
     * asynchronously. A null or empty filename writes nothing.
     */
    private static void markNotFound(@NonNull final Context context, @Nullable final String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    @SuppressLint("CommitPrefEdits") final SharedPreferences.Editor editor = settings.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads that belong
     * to a map other than the current one. On SAVED it fires the autoplay intent if one was
     * requested and sends DOWNLOADED; all three actions free the slot of a download that is still
     * pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrelin.popularringtones17.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.KEY");
                if (key != null
                    && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dalrelin.popularringtones17.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalrelin.popularringtones17.extra.AUTOPLAY", false);
                    // Autoplay is fired before any pending bookkeeping, so playback starts even
                    // when the key is not pending in this service. A cancelled PendingIntent is
                    // ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrelin.popularringtones17.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // DO NOTHING
                            }
                        }
                    }
                    // Only a key that is still pending here lowers activeDownloads. Otherwise the
                    // count is left as is, and only the DOWNLOADED broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Reaching zero ends the foreground phase. The clamp stops extra
                        // decrements from driving the count negative, the map is saved if it
                        // changed, and stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dalrelin.popularringtones17.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.KEY");
                // A cancelled or failed update sends no broadcast here; it only frees the pending
                // slot and may end the foreground phase.
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalrelin.popularringtones17.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.KEY");
                // This is the same slot release as for CANCELLED. No error event is sent for a
                // failed update.
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts, keyed by the source URI in FROM_URI. A broadcast is
     * applied to currentCache when it was started for the current map's file, or when the current
     * map already holds the key. A DOWNLOADED broadcast for another map's file is also forwarded
     * to AudioCacheUpdater so that map can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This is true only when the download was started for the map that is current now. A
            // missing filename extra leaves it false.
            boolean isCurrentFilename = false;
            final String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.AUDIO_CACHE_FILENAME");
            if (filename != null) {
                if (filename.equals(currentFilename)) {
                    isCurrentFilename = true;
                }
            }
            if ("com.dalrelin.popularringtones17.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FROM_URI");
                if (key != null
                    && key.length() > 0) {
                    // Broadcasts about keys that the current map does not know, for downloads
                    // started against another map, are not applied to currentCache.
                    if (isCurrentFilename
                        || currentCache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.dalrelin.popularringtones17.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItemState.DOWNLOADING);
                        // The key is added to pendingDownloads here as well as in startDownload.
                        // Adding it twice is harmless because pendingDownloads is a set.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.dalrelin.popularringtones17.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FROM_URI");
                if (key != null
                    && key.length() > 0) {
                    if (isCurrentFilename
                        || currentCache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.dalrelin.popularringtones17.extra.TO_PATH");
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dalrelin.popularringtones17.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrelin.popularringtones17.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // DO NOTHING
                                }
                            }
                        }
                        // Pending state is read before the key leaves the set. A download for the
                        // current file counts as active even if its key was never pending.
                        boolean isActiveDownload = isCurrentFilename || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Listeners receive DOWNLOADED before the counter is lowered and before
                        // any save starts.
                        broadcastDownloaded(key, path);

                        if (isActiveDownload)  {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for a map other than the current one are forwarded to
                    // AudioCacheUpdater, whether or not the current map also holds the key. The
                    // forwarded intent carries every extra of the original broadcast. The three
                    // extras the updater needs are written after putExtras, so they override
                    // copied values with the same names.
                    if (!isCurrentFilename) {
                        // Notify updater
                        final String path = intent.getStringExtra("com.dalrelin.popularringtones17.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                            && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dalrelin.popularringtones17.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dalrelin.popularringtones17.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dalrelin.popularringtones17.extra.KEY", key);
                            updaterIntent.putExtra("com.dalrelin.popularringtones17.extra.PATH", path);
                            // On Android O and later, a service started this way must call
                            // startForeground within a short time limit.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress changes only the notification's text and progress bar; it touches neither
            // the cache nor any broadcast.
            if ("com.dalrelin.popularringtones17.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FROM_URI");
                if (key != null
                    && key.length() > 0) {
                    if (isCurrentFilename
                        || currentCache.hasItem(key)) {
                        // Both values default to 0 when absent, which gives an empty bar. They are
                        // narrowed to int for setProgress, which keeps only the low 32 bits for
                        // sizes of 2 GiB or more.
                        final long bytes = intent.getLongExtra("com.dalrelin.popularringtones17.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.dalrelin.popularringtones17.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.dalrelin.popularringtones17.extra.TO_PATH");
                        // Shows only the last path segment. It looks for '/' first and falls back
                        // to '\\' only if there is no '/'. Example: for "/data/cache/tone.mp3",
                        // lastIndexOf gives 11 and the display is "tone.mp3". A path with neither
                        // separator is shown whole, and a null path shows nothing.
                        String display = "";
                        if (path != null) {
                            int p = path.lastIndexOf('/');
                            if (p < 0) {
                                p = path.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                display = path.substring(p + 1);
                            } else {
                                display = path;
                            }
                        }
                        // The shared builder keeps the title and flags set when it was created,
                        // and setContentText replaces the previous file name. notify with the
                        // foreground id updates that same notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(display)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The item is marked CANCELLED. If it was the current map's download or is still
            // pending, its active slot is freed; no DOWNLOADED or CANCELLED event is sent from
            // here.
            if ("com.dalrelin.popularringtones17.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FROM_URI");
                if (key != null
                    && key.length() > 0) {
                    if (isCurrentFilename
                        || currentCache.hasItem(key)) {
                        currentCache.setStatus(key, CacheItemState.CANCELLED);
                        if (isCurrentFilename
                            || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.dalrelin.popularringtones17.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FROM_URI");
                if (key != null
                    && key.length() > 0) {
                    if (isCurrentFilename
                        || currentCache.hasItem(key)) {
                        currentCache.setStatus(key, CacheItemState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.dalrelin.popularringtones17.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is passed on in the FILE extra of an
                        // AudioCache ERROR broadcast. Without one, broadcastError sends FILE as an
                        // empty string.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalrelin.popularringtones17.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFilename
                            || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file named in savingFilename. Every outcome clears
     * savingFilename so the next save can start, and then starts the queued load if one is set.
     * Only SAVED updates lastSaveTime, so after a cancel or an error the map still counts as
     * changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrelin.popularringtones17.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // lastSaveTime is taken when SAVED arrives. Any change stamped earlier,
                        // including one made while the saver ran, therefore no longer counts as
                        // unsaved.
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        // Cleared before the queued load starts, so a later save of the same file
                        // is not skipped.
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.dalrelin.popularringtones17.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.dalrelin.popularringtones17.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. A plain
     * load makes the loaded map current, but only if it is still the current file. A merge load
     * folds the current map into the loaded one and adopts it under the current file name. It then
     * deletes the loaded file, flags it as not found and drops its registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrelin.popularringtones17.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                if (filename != null
                    && filename.length() > 0) {
                    boolean merged = intent.getBooleanExtra("com.dalrelin.popularringtones17.extra.MERGE_AND_DELETE", false);
                    if (merged) {
                        boolean done = false;
                        if (filename != null && filename.length() > 0) {
                            // Nothing is done for a merge of the current file into itself, or for
                            // a file whose map is not in the registry. In those cases done stays
                            // false and no LOADED broadcast is sent.
                            if (!filename.equals(currentFilename)) {
                                final AudioCacheMap cache = getCache(filename);
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusChangeListener;
                                    // The maps are merged only when they are distinct objects.
                                    // currentCache can be null once onDestroy has run.
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    // The merged map takes over the current file name's registry
                                    // entry, so a later save of currentFilename writes the
                                    // combined data.
                                    registerCache(currentFilename, currentCache);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete callback sends DELETED on
                                    // success, or an error message that names the path.
                                    final File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteCallback() {
                                                @Override
                                                public final void onResult(boolean success) {
                                                    if (success) {
                                                        broadcastDeleted(filename, path);
                                                    } else {
                                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                                    }
                                                }
                                            });
                                        task.execute(path);
                                    }
                                    // The not-found flag and the registry removal happen whether
                                    // or not the file existed and before any delete result
                                    // arrives. From now on, wasNotFound reports true for this
                                    // file.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    done = true;
                                }
                            }
                        }
                        if (done) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while the loaded file is still
                        // currentFilename. Otherwise the result is ignored and loadingFilename is
                        // left unchanged.
                        if (filename.equals(currentFilename)) {
                            // selectCache adopts the loaded map from the registry and merges the
                            // previous current map into it. If no map is registered, it registers
                            // an empty one; the reload it would start is skipped because
                            // loadingFilename still holds this name until the lines below.
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.dalrelin.popularringtones17.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                // A cancel is reported only for the load this service is waiting on.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dalrelin.popularringtones17.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                // For a merge, a missing file is only flagged in preferences for wasNotFound. No
                // broadcast is sent and loadingFilename is untouched.
                boolean merged = intent.getBooleanExtra("com.dalrelin.popularringtones17.extra.MERGE_AND_DELETE", false);
                if (merged) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalrelin.popularringtones17.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                boolean merged = intent.getBooleanExtra("com.dalrelin.popularringtones17.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; only the awaited plain load sends
                // ERROR and clears loadingFilename.
                if (!merged) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * completed save. startSaver ignores an empty currentFilename, so a map without a name is
     * never written from here.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sent by startDownload when the file is already on disk. It uses the same FROM_URI and
     * TO_PATH extras as the download broadcasts.
     */
    private void broadcastAlreadyInCache(@Nullable final String key, @Nullable final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FROM_URI", key);
        intent.putExtra("com.dalrelin.popularringtones17.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict. Both timestamps start at 0, so a fresh service reports no change
     * until a status change or a load stamps lastChangeTime.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Package-visible and set in onCreate. All AudioCache.* events and all results from the helper
     * services pass through this in-process broadcaster.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Given to every map this service creates or adopts, so that map's deletions are reported
     * either as DELETED or as an ERROR carrying a message with the path.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener above is already set here.
     * statusChangeListener is declared below and is still null at this point, which is why
     * onCreate attaches it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every status change in the current map stamps lastChangeTime, which is what lets
     * saveIfChanged write. The change is then sent as STATUS_CHANGE and passed to externalListener
     * when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(@Nullable String key, @NonNull CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private StatusListener externalListener;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The builder uses the audio_cache channel created in onCreate; NotificationCompat ignores the
     * channel id before Android O. setOnlyAlertOnce stops repeated progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on demand because every removal path nulls it once it is empty.
     */
    private void addPendingDownload(@NonNull final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sets up the broadcaster, the notification channel and the four receivers. Each receiver is
     * registered only if it is not already present. The save and load guards are reset to empty
     * when their receivers register.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward. Low importance with no lights,
        // vibration or badge keeps the progress notification quiet, and VISIBILITY_SECRET hides it
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map left null or equal to AudioCacheMap.EMPTY is replaced. The status listener is then
        // attached, which the field initializer could not do.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            // The downloader filter takes five actions, one for each branch of
            // FileDownloaderReceiver.
            IntentFilter downloaderFilter = new IntentFilter("com.dalrelin.popularringtones17.FileDownloader.broadcast.DOWNLOADED") ;
            downloaderFilter.addAction("com.dalrelin.popularringtones17.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalrelin.popularringtones17.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalrelin.popularringtones17.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalrelin.popularringtones17.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dalrelin.popularringtones17.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalrelin.popularringtones17.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalrelin.popularringtones17.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dalrelin.popularringtones17.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalrelin.popularringtones17.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalrelin.popularringtones17.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalrelin.popularringtones17.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dalrelin.popularringtones17.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalrelin.popularringtones17.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalrelin.popularringtones17.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START only brings the service up, SET_ITEM is accepted and
     * ignored, and any other action falls through. START_NOT_STICKY tells the system not to
     * recreate the service after killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.dalrelin.popularringtones17.AudioCache.action.START")) {
            if (action.equals("com.dalrelin.popularringtones17.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                // An omitted or empty FILENAME falls back to currentFilename when one is set.
                // Example: SAVE_CACHE without FILENAME while currentFilename is "tones.dat" saves
                // "tones.dat".
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // When ONLY_IF_CHANGED is true, the save runs only if a change is newer than the
                // last save. The extra defaults to false, which saves unconditionally.
                boolean checkChange = intent.getBooleanExtra("com.dalrelin.popularringtones17.extra.ONLY_IF_CHANGED", false);
                if (!checkChange || isChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.dalrelin.popularringtones17.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FILENAME");
                // Uses the same fallback as SAVE_CACHE. A load for the file already loading is
                // skipped by startLoader.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                startLoader(filename);
            } else if (action.equals("com.dalrelin.popularringtones17.AudioCache.action.SET_ITEM")) {
                // Nothing is done for this action
            } else if (action.equals("com.dalrelin.popularringtones17.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.dalrelin.popularringtones17.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.dalrelin.popularringtones17.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrelin.popularringtones17.extra.AUTOPLAY_INTENT");
                // The request's extras are passed straight to startDownload.
                startDownload(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.dalrelin.popularringtones17.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.dalrelin.popularringtones17.extra.FROM_URI");
                deleteCached(key);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves currentCache under the given name, which may differ from currentFilename. startSaver
     * ignores null or empty names.
     */
    final void saveCache(@Nullable final String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * This setter and the two below forward to the current map, and they do nothing once onDestroy
     * has cleared currentCache.
     */
    public final void setItemProgress(@Nullable final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(final @Nullable String key, final int progress, final @NonNull CacheItemState status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(final @Nullable String key, final @NonNull CacheItemState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    final void broadcastSaved(@Nullable final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name and the key in the FILE extra, unlike the download
     * events, which use FROM_URI.
     */
    final void broadcastStatusChange(@Nullable final String key, @NonNull final CacheItemState itemStatus) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.STATUS", itemStatus.name());
        intent.putExtra("com.dalrelin.popularringtones17.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(@Nullable final String key, @Nullable final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FROM_URI", key);
        intent.putExtra("com.dalrelin.popularringtones17.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(@Nullable final String key, @Nullable final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FROM_URI", key);
        intent.putExtra("com.dalrelin.popularringtones17.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered for filename current and sets currentFilename. An unknown name gets
     * a new empty map that is registered at once, and a load is started to fill it. A known map
     * gets this service's listeners and, when merge is true, absorbs the previous current map. A
     * null or empty name leaves the new map unregistered.
     */
    final void selectCache(@Nullable String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusChangeListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader with startService rather than as a foreground service, unless the
     * same file is already loading. Starting the queued file clears the queue.
     */
    final void startLoader(@Nullable String filename) {
        if (filename != null
            && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalrelin.popularringtones17.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Used both for cached audio files, with the URI key, and for merged map files, with the map
     * filename; either value goes in FROM_URI.
     */
    final void broadcastDeleted(@Nullable final String filename, @Nullable final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FROM_URI", filename);
        intent.putExtra("com.dalrelin.popularringtones17.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets or clears the item's downloaded flag in the current map.
     */
    public final void setItemFlag(@Nullable String key, boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, value);
        }
    }

    final void broadcastLoaded(@Nullable final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(@Nullable final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError but carries the message and the key or
     * filename.
     */
    final void broadcastErrorMessage(@Nullable final String filename, @Nullable final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalrelin.popularringtones17.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrelin.popularringtones17.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalrelin.popularringtones17.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe for a null key and for the null set that stands for no pending downloads.
     */
    final boolean isPending(@Nullable final String key) {
        return (pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key));
    }

    /**
     * Shorthand for a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(@Nullable final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its file is already in place, or when a
     * download was started. Returns false for a null map, a null or empty key, or no network.
     * Example: a key marked downloaded whose file still exists is set READY and gets
     * ALREADY_IN_CACHE, without any network check.
     */
    public final boolean startDownload(@Nullable final String key, boolean overwrite, boolean autoplay, @Nullable final PendingIntent autoplayIntent) {
        if (isPending(key)) {
            // Download already pending
            return true;
        }
        boolean result = true;
        if (currentCache == null
            || key == null
            || key.length() <= 0) {
            result = false;
        } else {
            boolean startDownload = false;
            String path;
            // If already in cache, re-download only if overwrite required
            if (!overwrite && currentCache.isDownloaded(key)) {
                // If overwriting not required/requested, skip
                path = currentCache.getPath(key);
                final File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(key, CacheItemState.READY);
                    broadcastAlreadyInCache(key, path);
                } else {
                    startDownload = true;
                }
            } else {
                startDownload = true;
            }
            if (!startDownload) {
                // Do nothing
            } else if (!NetworkChecker.isConnected()) {
                result = false;
            } else {
                // The status is set to QUEUED first. Then the directory is created and a new path
                // is stored on the item, which the TO_PATH extra reads back below.
                currentCache.setStatus(key, CacheItemState.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                path = currentCache.createPath(key);
                currentCache.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalrelin.popularringtones17.extra.FROM_URI", key);
                intent.putExtra("com.dalrelin.popularringtones17.extra.TO_PATH", currentCache.getPath(key));
                intent.putExtra("com.dalrelin.popularringtones17.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalrelin.popularringtones17.extra.AUTOPLAY", autoplay);
                // currentFilename lets FileDownloaderReceiver decide later whether the result
                // belongs to the current map or must go to AudioCacheUpdater.
                intent.putExtra("com.dalrelin.popularringtones17.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.dalrelin.popularringtones17.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.dalrelin.popularringtones17.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always sent to the downloader as false; the caller's overwrite flag
                // only decides whether an existing file is skipped.
                intent.putExtra("com.dalrelin.popularringtones17.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.dalrelin.popularringtones17.extra.UNACCEPTABLE_MIME_TYPES", list);

                // The foreground notification is shown, counting one active download, before the
                // downloader starts, and then the key becomes pending. The receivers undo these
                // steps when the download ends.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(key);
            }
        }
        return result;
    }

    /**
     * Returns false for a null map, a null or empty key, or an item not marked downloaded.
     * Otherwise it returns true, even though the delete finishes later in a callback. If the file
     * is missing, the flag is cleared and the item set READY without a DELETED broadcast. A null
     * or empty path changes nothing.
     */
    public final boolean deleteCached(@Nullable final String key) {
        boolean result = true;
        if (currentCache == null) {
            result = false;
        } else if (key == null) {
            result = false;
        } else if (key.length() <= 0) {
            result = false;
        } else if (!currentCache.isDownloaded(key)) {
            result = false;
        } else {
            final String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // The flag is cleared only after the file is gone, so a failed
                                // delete leaves the item marked downloaded.
                                currentCache.setDownloaded(key, false);
                                currentCache.setStatus(key, CacheItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, message);
                            }
                        }
                    }).execute(path);
                } else {
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItemState.READY);
                }
            }
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map. The getters below
     * fall back to false or an empty string.
     */
    public final CacheItem getItem(@Nullable final String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(@Nullable final String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }
        return false;
    }

    public final boolean isDownloaded(@Nullable final String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final String getFilePath(@Nullable String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getFileName(@Nullable String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Receivers are unregistered first, so no result arrives during teardown. The save runs next,
     * while currentCache and currentFilename are still set. The listeners are then detached,
     * because the map may stay in the static registry and would otherwise call back into this
     * destroyed service. Finally the reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
