/*
 * Tests Audio120296_PlaylistManager by calling its onHandleIntent directly and checking the local
 * broadcasts it sends, the static current playlist, AudioService.playlistToPlay and the status the
 * manager reports for the application. setUp registers a LocalBroadcasts receiver before the
 * service is created, so every broadcast the service sends reaches that receiver. Playlists reach
 * the app's private files through the SAVE action and come back through LOAD, so several tests
 * save first and then load. The manager's current playlist is static and outlives each test, so it
 * is cleared before every test and set or cleared around each call that depends on it.
 */
package com.dalrelin.popularringtones17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as ACTION + "action.NAME" and broadcasts as ACTION + "broadcast.NAME",
     * both from the prefix the manager itself reports.
     */
    private static final String ACTION = Audio120296_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are a fixed string plus "extra.NAME", kept apart from ACTION; a mismatch here
     * makes every extra read back as null.
     */
    private static final String EXTRA = "com.dalrelin.popularringtones17.PlaylistManager.";
    // Framework string arrays as track data: two of four items, one of three.
    private static final int FOUR_ITEMS = android.R.array.emailAddressTypes;
    /**
     * Given as titles and track types, so a track's title comes from a different array than its
     * file, which the expand test checks.
     */
    private static final int FOUR_MORE_ITEMS = android.R.array.postalAddressTypes;
    /**
     * Its length differs from FOUR_ITEMS, so passing it as one of the four arrays makes the arrays
     * unequal.
     */
    private static final int THREE_ITEMS = android.R.array.organizationTypes;

    private Application application;
    private LocalBroadcasts broadcasts;
    /**
     * Kept to deliver CANCEL through startCommand, the way a real start request arrives, while the
     * other actions go straight to onHandleIntent.
     */
    private ServiceController<Audio120296_PlaylistManager> controller;
    private Audio120296_PlaylistManager manager;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        broadcasts = new LocalBroadcasts(ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_NOT_LOADED",
                ACTION + "broadcast.PLAYLIST_EXPANDED", ACTION + "broadcast.PLAYLIST_SAVED", ACTION + "broadcast.ERROR");
        Audio120296_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildService(Audio120296_PlaylistManager.class).create();
        manager = controller.get();
    }

    /**
     * Builds a two-track playlist that sets series, extras and createdMillis, so a save and load
     * can check that every field survives; createdMillis also sets the playlist's age for the
     * MAX_AGE_MILLISECS check.
     */
    private static Playlist playlist(long createdMillis) throws Exception {
        Playlist.Builder builder = new Playlist.Builder("top-10", "Top ten");
        builder.seriesId = "series-1";
        builder.seriesTitle = "Classics";
        builder.createdMillis = createdMillis;
        builder.extras = new JSONObject().put("genre", "pop");
        return builder.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"ring", "alarm"}).build();
    }

    /**
     * The filename may be null, as expandIntent passes; the extra is then present but holds null.
     */
    private Intent intent(String action, String filename) {
        return new Intent(ACTION + "action." + action).putExtra(EXTRA + "extra.FILENAME", filename);
    }

    /**
     * The four resource ids are parallel arrays, one entry per track, so item i of each array
     * together makes track i.
     */
    private Intent expandIntent(int files, int titles, int descriptions, int trackTypes) {
        return intent("EXPAND", null).putExtra(EXTRA + "extra.FILES_RES_ID", files)
                .putExtra(EXTRA + "extra.TITLES_RES_ID", titles)
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", trackTypes);
    }

    /**
     * The current playlist is set only for the save and cleared afterwards, so a later LOAD must
     * be what fills it again; last() drains the PLAYLIST_SAVED broadcast so the test's own next
     * last() sees only its own result.
     */
    private void save(Playlist playlist, String filename) {
        Audio120296_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(intent("SAVE", filename));
        Audio120296_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.last();
    }

    /**
     * Returns null when the broadcast carries no status.
     */
    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "extra.STATUS");
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        save(playlist(System.currentTimeMillis()), "top.json");

        manager.onHandleIntent(Audio120296_PlaylistManager.createLoadIntent(application, "top.json"));

        Intent loaded = broadcasts.last();
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("top-10", loaded.getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
        Playlist current = Audio120296_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals("alarm", current.tracks.get(1).type);
        // A load also hands the very same object to AudioService.
        assertSame(current, AudioService.playlistToPlay);
        assertEquals(Status.FRESH, Audio120296_PlaylistManager.getStatus(application));
        assertFalse(Audio120296_PlaylistManager.isLoadingOrExpanding(application));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        // Created 5000 ms ago, then loaded with a 1000 ms maximum age: 5000 > 1000, so the file
        // exists but is refused as STALE.
        save(playlist(System.currentTimeMillis() - 5000), "old.json");
        manager.onHandleIntent(intent("LOAD", "old.json").putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", 1000L));
        Intent stale = broadcasts.last();
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
        assertEquals(Status.STALE, Audio120296_PlaylistManager.getStatus(application));

        manager.onHandleIntent(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status(broadcasts.last()));

        try (OutputStream out = application.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A file that exists but does not parse still yields PLAYLIST_NOT_LOADED, with
        // ERROR_LOADING as the status.
        manager.onHandleIntent(intent("LOAD", "bad.json"));
        Intent malformed = broadcasts.last();
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", malformed.getAction());
        assertEquals("ERROR_LOADING", status(malformed));

        // An empty filename gives the ERROR broadcast instead of PLAYLIST_NOT_LOADED, though with
        // the same ERROR_LOADING status.
        manager.onHandleIntent(intent("LOAD", ""));
        Intent error = broadcasts.last();
        assertEquals(ACTION + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", status(error));
        assertNull(Audio120296_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheArraysAsTracksAndSavesThem() throws Exception {
        Playlist original = playlist(12345L);
        Audio120296_PlaylistManager.setCurrentPlaylist(original);
        Resources resources = application.getResources();
        // All four arrays have this length; the expanded playlist has exactly this many tracks, so
        // the original two tracks are replaced, not kept.
        int count = resources.getStringArray(FOUR_ITEMS).length;

        manager.onHandleIntent(expandIntent(FOUR_ITEMS, FOUR_MORE_ITEMS, FOUR_ITEMS, FOUR_MORE_ITEMS)
                .putExtra(EXTRA + "extra.FILENAME", "expanded.json")
                .putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true));

        // await keeps running the main looper and polling, so a broadcast that arrives some time
        // after onHandleIntent returns is still caught, where last() would look only once.
        Intent expanded = broadcasts.await(ACTION + "broadcast.PLAYLIST_EXPANDED");
        assertEquals("top-10", expanded.getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
        Playlist current = Audio120296_PlaylistManager.getCurrentPlaylist();
        assertEquals(count, current.tracks.size());
        assertSame(current, AudioService.playlistToPlay);
        // Titles were taken from FOUR_MORE_ITEMS, so the first title is that array's first item.
        assertEquals(resources.getStringArray(FOUR_MORE_ITEMS)[0], current.tracks.get(0).title);
        // Series, creation time and extras carry over from the playlist that was expanded.
        assertEquals("series-1", current.seriesId);
        assertEquals("Classics", current.seriesTitle);
        assertEquals(12345L, current.createdMillis);
        assertEquals("pop", current.extras.getString("genre"));
        assertEquals("expanded.json", broadcasts.await(ACTION + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(EXTRA + "extra.FILENAME"));
        assertEquals(Status.SAVED, Audio120296_PlaylistManager.getStatus(application));
        assertFalse(Audio120296_PlaylistManager.isSavingOrExpanding(application));

        // Clearing and reloading proves the expanded tracks and the creation time were written to
        // the file, not only kept in memory.
        Audio120296_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio120296_PlaylistManager.createLoadIntent(application, "expanded.json"));
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", broadcasts.last().getAction());
        assertEquals(count, Audio120296_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(12345L, Audio120296_PlaylistManager.getCurrentPlaylist().createdMillis);
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithUnequalArrays() throws Exception {
        // No current playlist is set here, so expanding fails with an ERROR broadcast.
        manager.onHandleIntent(expandIntent(FOUR_ITEMS, FOUR_ITEMS, FOUR_ITEMS, FOUR_ITEMS));
        Intent noPlaylist = broadcasts.last();
        assertEquals(ACTION + "broadcast.ERROR", noPlaylist.getAction());
        assertEquals("ERROR_EXPANDING", status(noPlaylist));

        Playlist original = playlist(12345L);
        Audio120296_PlaylistManager.setCurrentPlaylist(original);
        // Descriptions have three items against four in the others, so expanding fails; the
        // broadcast still names the playlist and the original object stays current.
        manager.onHandleIntent(expandIntent(FOUR_ITEMS, FOUR_ITEMS, THREE_ITEMS, FOUR_ITEMS));
        Intent unequal = broadcasts.last();
        assertEquals(ACTION + "broadcast.ERROR", unequal.getAction());
        assertEquals("ERROR_EXPANDING", status(unequal));
        assertEquals("top-10", unequal.getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
        assertSame(original, Audio120296_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audio120296_PlaylistManager.isExpanding(application));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audio120296_PlaylistManager.setCurrentPlaylist(playlist(12345L));

        manager.onHandleIntent(intent("SAVE", "saved.json"));

        Intent saved = broadcasts.last();
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("saved.json", saved.getStringExtra(EXTRA + "extra.FILENAME"));
        assertTrue(application.getFileStreamPath("saved.json").length() > 0);
        assertEquals(Status.SAVED, Audio120296_PlaylistManager.getStatus(application));
        assertFalse(Audio120296_PlaylistManager.isSavingOrExpanding(application));
    }

    @Test
    public void saveFailsWithoutPlaylistOrName() throws Exception {
        // With no current playlist nothing is written, so no file is created.
        manager.onHandleIntent(intent("SAVE", "saved.json"));
        Intent noPlaylist = broadcasts.last();
        assertEquals(ACTION + "broadcast.ERROR", noPlaylist.getAction());
        assertEquals("ERROR_SAVING", status(noPlaylist));
        assertFalse(application.getFileStreamPath("saved.json").exists());

        Audio120296_PlaylistManager.setCurrentPlaylist(playlist(12345L));
        // A current playlist but an empty filename also fails, and the failure is kept as the
        // status.
        manager.onHandleIntent(intent("SAVE", ""));
        assertEquals("ERROR_SAVING", status(broadcasts.last()));
        assertEquals(Status.ERROR_SAVING, Audio120296_PlaylistManager.getStatus(application));
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        save(playlist(System.currentTimeMillis()), "top.json");
        // One CANCEL is followed by a load and an expand, and each is expected to report its own
        // cancellation.
        controller.withIntent(new Intent(ACTION + "action.CANCEL")).startCommand(0, 1);

        manager.onHandleIntent(Audio120296_PlaylistManager.createLoadIntent(application, "top.json"));
        Intent cancelledLoad = broadcasts.await(ACTION + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", status(cancelledLoad));
        // The cancelled load leaves the current playlist unset even though the file exists.
        assertNull(Audio120296_PlaylistManager.getCurrentPlaylist());

        Audio120296_PlaylistManager.setCurrentPlaylist(playlist(12345L));
        manager.onHandleIntent(expandIntent(FOUR_ITEMS, FOUR_ITEMS, FOUR_ITEMS, FOUR_ITEMS));
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.await(ACTION + "broadcast.ERROR")));
        // Still two tracks, so the cancelled expand left the playlist as it was.
        assertEquals(2, Audio120296_PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
