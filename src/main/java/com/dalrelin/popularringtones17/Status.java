package com.dalrelin.popularringtones17;

/**
 * The states of {@link Audio120296_PlaylistManager}, kept by name in its SharedPreferences.
 */
enum Status {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
