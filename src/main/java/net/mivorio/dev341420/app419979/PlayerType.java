/*
 * Names how tracks are played; STREAM is the only mode.
 */
package net.mivorio.dev341420.app419979;

/** How the audio screens play their tracks. */
public enum PlayerType {
    STREAM
}
