package com.dalrelin.popularringtones17;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache-map file other than the current one: the key is set downloaded
 * at the path, the file is written, and SAVED or ERROR is broadcast. It is started as a
 * foreground service and stays in the foreground until its work is done.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.dalrelin.popularringtones17.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalrelin.popularringtones17.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dalrelin.popularringtones17.extra.KEY";
    private static final String EXTRA_PATH = "com.dalrelin.popularringtones17.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.dalrelin.popularringtones17.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dalrelin.popularringtones17.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.write(this, filename);
            broadcast = new Intent("com.dalrelin.popularringtones17.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.dalrelin.popularringtones17.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
