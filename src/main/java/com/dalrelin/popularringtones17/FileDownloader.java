package com.dalrelin.popularringtones17;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into the file TO_PATH and broadcasts DOWNLOADING, PROGRESS as bytes arrive,
 * then DOWNLOADED, or ERROR with an ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dalrelin.popularringtones17.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dalrelin.popularringtones17.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalrelin.popularringtones17.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dalrelin.popularringtones17.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalrelin.popularringtones17.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalrelin.popularringtones17.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.dalrelin.popularringtones17.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dalrelin.popularringtones17.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.dalrelin.popularringtones17.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dalrelin.popularringtones17.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalrelin.popularringtones17.extra.ERROR_MESSAGE";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /** A broadcast of the given name about the download that the intent asks for. */
    private static Intent broadcast(Intent download, String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, download.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, download.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, download.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code / 100 != 2) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (contentType != null && unacceptable != null
                       && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                errorMessage = "Unacceptable content type " + contentType;
            } else {
                final long total = connection.getContentLengthLong();
                long bytes = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(toPath)) {
                    byte[] buffer = new byte[16384];
                    for (int count; (count = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        broadcastManager.sendBroadcast(broadcast(intent, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
        } catch (IOException e) {
            new File(toPath).delete();
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (errorMessage != null) {
            broadcastManager.sendBroadcast(broadcast(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
        } else {
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED")
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    .putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
        }
    }
}
