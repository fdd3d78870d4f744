package com.dalrelin.popularringtones17;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dalrelin.popularringtones17.CacheItem.CacheItemState;
import com.dalrelin.popularringtones17.FileDeleteTask.FileDeleteCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a {@link CacheItem} for each audio URI (the key), at most maxItems of them.
 * One item more drops the least recently used one and deletes its file. A cache-map file keeps
 * the path and downloaded flag of each key as JSON.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }

    /** The key's item, added when absent; a null key gets an item that no map holds. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            if (key != null) {
                items.put(key, item);
            }
        }
        return item;
    }

    private void notifyStatus(String key, CacheItemState status) {
        if (key != null && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItemState status) {
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressStatus(String key, int progress, CacheItemState status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /** The public Ringtones folder, where downloads go. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    /** A file in {@link #getDirectory()} named after the last segment of the key's URI. */
    public String createPath(String key) {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /** Takes in the other map's items that this one lacks or has not downloaded. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem own = items.get(entry.getKey());
                if (own == null || !own.downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Reads a cache-map file of the app's private files; a missing one throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject item = json.getJSONObject(key);
                map.setPath(key, item.getString("path"));
                map.setDownloaded(key, item.getBoolean("downloaded"));
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable cache map " + filename, e);
        }
        return map;
    }

    /** Writes this map as a cache-map file of the app's private files. */
    synchronized void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                json.put(entry.getKey(), new JSONObject().put("path", entry.getValue().path)
                        .put("downloaded", entry.getValue().downloaded));
            }
        } catch (JSONException e) {
            throw new IOException("Unwritable cache map " + filename, e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
