/*
 * Names the load, expand and save steps of a playlist, each as a running state followed by its
 * possible outcomes, plus UNKNOWN.
 */
package net.mivorio.dev341420.app419979;

/**
 * The step a playlist manager is at or ended with. Stored by name, so renaming a constant makes a
 * stored value unreadable.
 */
public enum PlaylistStatus {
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
