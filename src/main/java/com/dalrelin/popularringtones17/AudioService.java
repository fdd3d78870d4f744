package com.dalrelin.popularringtones17;

/**
 * The app's audio player is not part of this code: this class keeps the playlist that
 * {@link Audio120296_PlaylistManager} hands in as the one to play.
 */
class AudioService {
    static volatile Playlist playlistToPlay;

    static void onPlaylistLoaded(Playlist playlist) {
        playlistToPlay = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        playlistToPlay = playlist;
    }
}
