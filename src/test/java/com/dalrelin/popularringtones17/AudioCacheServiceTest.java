package com.dalrelin.popularringtones17;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrelin.popularringtones17.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.dalrelin.popularringtones17.";
    private static final String CACHE = PREFIX + "AudioCache.";
    private static final String TONE = "http://tones.example/pop/tone.mp3";
    private static final String OTHER_TONE = "http://tones.example/pop/other.mp3";

    private Application application;
    private LocalBroadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        broadcasts = new LocalBroadcasts(CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.STATUS_CHANGE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Plays the host: runs the service that was started last, which must be of the given class. */
    private Intent runStartedService(Class<? extends IntentService> serviceClass) throws Exception {
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        runService(serviceClass, intent);
        return intent;
    }

    private void runService(Class<? extends IntentService> serviceClass, Intent intent) throws Exception {
        IntentService started = Robolectric.buildService(serviceClass, intent).create().get();
        Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(started, intent);
    }

    private File audioFile(String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private void writeCacheFile(String filename, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.setPath(OTHER_TONE, "/ringtones/other.mp3");
        map.write(application, filename);
    }

    private Intent command(String action) {
        return new Intent(CACHE + "action." + action);
    }

    @Test
    public void selectCacheLoadsItsFile() throws Exception {
        writeCacheFile("pop.cache", TONE, "/ringtones/tone.mp3");

        service.selectCache("pop.cache", true);
        runStartedService(AudioCacheLoader.class);

        assertEquals("pop.cache", broadcasts.await(CACHE + "broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isDownloaded(TONE));
        assertFalse(service.isDownloaded(OTHER_TONE));
        assertTrue(service.hasItem(OTHER_TONE));
        assertEquals("/ringtones/tone.mp3", service.getFilePath(TONE));

        service.selectCache("missing.cache", true);
        runStartedService(AudioCacheLoader.class);
        broadcasts.await(CACHE + "broadcast.ERROR");
    }

    @Test
    public void saveCacheWritesTheChangedCache() throws Exception {
        service.setItemFlag(TONE, true);
        service.setItemStatus(TONE, CacheItemState.DOWNLOADED);

        service.onStartCommand(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "pop.cache"), 0, 1);
        runStartedService(AudioCacheSaver.class);

        assertTrue(AudioCacheMap.read(application, "pop.cache").isDownloaded(TONE));
        assertEquals("pop.cache", broadcasts.await(CACHE + "broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        service.onStartCommand(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "pop.cache")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void downloadFetchesTheAudioIntoTheCache() throws Exception {
        byte[] audio = "ID3 some audio bytes".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> accepted = new ArrayList<>();
        server.createContext("/", exchange -> {
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes("UTF-8") : audio;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/ring.mp3";
            PendingIntent autoplay = PendingIntent.getBroadcast(application, 0,
                    new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
            service.onStartCommand(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
                    .putExtra(PREFIX + "extra.AUTOPLAY", true)
                    .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
            runStartedService(FileDownloader.class);

            broadcasts.await(CACHE + "broadcast.DOWNLOADING");
            assertEquals(url, broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
            assertEquals("audio/*", accepted.get(0));
            assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
            assertTrue(service.isDownloaded(url));
            assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
            assertTrue(shadowOf(service).isForegroundStopped());

            service.onStartCommand(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url), 0, 2);
            broadcasts.await(CACHE + "broadcast.ALREADY_IN_CACHE");
            assertNull(shadowOf(application).getNextStartedService());

            String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/page.html";
            service.onStartCommand(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", page), 0, 3);
            runStartedService(FileDownloader.class);
            broadcasts.await(CACHE + "broadcast.ERROR");
            assertEquals(CacheItemState.ERROR, service.getItem(page).status);
            assertFalse(new File(service.getFilePath(page)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        File file = audioFile("tone.mp3");
        service.currentCache.setPath(TONE, file.getAbsolutePath());
        service.setItemFlag(TONE, true);

        service.onStartCommand(command("DELETE").putExtra(PREFIX + "extra.FROM_URI", TONE), 0, 1);

        Intent deleted = broadcasts.await(CACHE + "broadcast.DELETED");
        assertEquals(TONE, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(TONE));

        File other = audioFile("other.mp3");
        service.currentCache.setPath(OTHER_TONE, other.getAbsolutePath());
        assertFalse(service.deleteCached(OTHER_TONE));
        assertTrue(other.exists());
    }

    @Test
    public void boundClientReadsAndSetsItems() throws Exception {
        CacheOperations cache = (CacheOperations) ((ServiceBinder<?>) service.onBind(
                new Intent(application, AudioCacheService.class))).getService();
        String path = new File(cache.getCacheDirectory(), "tone.mp3").getAbsolutePath();
        service.currentCache.setPath(TONE, path);

        cache.setItemStatus(TONE, CacheItemState.DOWNLOADING);
        cache.setItemFlag(TONE, true);

        Intent change = broadcasts.await(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(TONE, change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheItemState.DOWNLOADING, cache.getItem(TONE).status);
        assertTrue(cache.isDownloaded(TONE));
        assertEquals(path, cache.getFilePath(TONE));
        assertEquals("tone.mp3", cache.getFileName(TONE));
        assertTrue(cache.getCacheDirectory().endsWith("Ringtones"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        LocalBroadcastManager.getInstance(application).sendBroadcast(
                new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.cache")
                        .putExtra(PREFIX + "extra.FROM_URI", TONE)
                        .putExtra(PREFIX + "extra.TO_PATH", "/ringtones/tone.mp3"));
        broadcasts.last();
        runStartedService(AudioCacheUpdater.class);

        AudioCacheMap other = AudioCacheMap.read(application, "other.cache");
        assertTrue(other.isDownloaded(TONE));
        assertEquals("/ringtones/tone.mp3", other.getPath(TONE));
        assertEquals(TONE, broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.hasItem(TONE));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setDownloaded(OTHER_TONE, true);
        AudioCacheService.registerCache("current.cache", current);
        service.selectCache("current.cache", false);
        writeCacheFile("old.cache", TONE, "/ringtones/old.mp3");
        Intent load = new Intent(application, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "old.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);

        runService(AudioCacheLoader.class, load);

        assertEquals("old.cache", broadcasts.await(CACHE + "broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        broadcasts.await(CACHE + "broadcast.LOADED");
        assertFalse(application.getFileStreamPath("old.cache").exists());
        assertTrue(service.isDownloaded(TONE));
        assertTrue(service.isDownloaded(OTHER_TONE));
        assertSame(service.currentCache, AudioCacheService.getCache("current.cache"));
        assertTrue(AudioCacheService.wasNotFound(application, "old.cache"));

        load.putExtra(PREFIX + "extra.FILENAME", "gone.cache");
        runService(AudioCacheLoader.class, load);
        assertNull(broadcasts.last());
        assertTrue(AudioCacheService.wasNotFound(application, "gone.cache"));
        assertSame(service.currentCache, AudioCacheService.getCache("current.cache"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File first = audioFile("first.mp3");
        File second = audioFile("second.mp3");
        map.setPath("first", first.getAbsolutePath());
        map.setDownloaded("first", true);
        map.setPath("second", second.getAbsolutePath());
        map.setDownloaded("second", true);
        map.getItem("first");

        map.setPath("third", "/ringtones/third.mp3");

        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[second " + second.getAbsolutePath() + " true]", deleted.toString());
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertFalse(map.hasItem("second"));
        assertTrue(map.hasItem("first"));
        assertTrue(map.hasItem("third"));
    }
}
