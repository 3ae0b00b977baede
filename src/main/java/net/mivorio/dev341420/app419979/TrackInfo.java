/*
 * A plain holder that readTags fills from a retriever and that listeners receive; it has no
 * behaviour.
 */
package net.mivorio.dev341420.app419979;

/** The tags of a track's file. A tag the file does not hold is null, a missing track number 0. */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public int trackNumber;
}
