package com.dalrelin.popularringtones17;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of ringtone tracks, kept by {@link Audio120296_PlaylistManager}.
 */
class Playlist {
    String id;
    String title;
    String seriesId;
    String seriesTitle;
    long createdMillis;
    JSONObject extras;
    final List<Track> tracks = new ArrayList<>();

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist() {
    }

    /**
     * The playlist that the storage loaded.
     */
    Playlist(Storage storage, Context context) {
        JSONObject json = storage.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        seriesId = json.optString("seriesId", null);
        seriesTitle = json.optString("seriesTitle", null);
        createdMillis = storage.dateCreatedMillis;
        extras = json.optJSONObject("extras");
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    static class Storage {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long dateCreatedMillis;
        private JSONObject json;
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }
            }
            try {
                json = new JSONObject(text.toString());
                dateCreatedMillis = json.getLong("createdMillis");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            if (!isCancelled())
                state = State.DONE;
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject saved = new JSONObject().put("id", playlist.id)
                        .put("title", playlist.title).put("seriesId", playlist.seriesId)
                        .put("seriesTitle", playlist.seriesTitle)
                        .put("createdMillis", playlist.createdMillis)
                        .put("extras", playlist.extras).put("tracks", array);
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unwritable playlist " + filename, e);
            }
        }
    }

    /**
     * Makes a playlist from string arrays of track files, titles, descriptions and types.
     */
    static class Builder {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        String seriesId;
        String seriesTitle;
        long createdMillis = System.currentTimeMillis();
        JSONObject extras;
        private final Playlist playlist = new Playlist();
        private boolean mismatched;

        Builder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if ((titles.length != files.length) || (descriptions.length != files.length) ||
                    (trackTypes.length != files.length)) {
                mismatched = true;
                return this;
            }
            if (state == State.PENDING)
                state = State.RUNNING;
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * The playlist, or null when the arrays handed to addTracks did not line up.
         */
        Playlist build() {
            if (mismatched)
                return null;
            playlist.seriesId = seriesId;
            playlist.seriesTitle = seriesTitle;
            playlist.createdMillis = createdMillis;
            playlist.extras = extras;
            if (!isCancelled())
                state = State.DONE;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
