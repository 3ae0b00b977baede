/*
 * Subclasses implement doInBackground and deliver, and both the finished path and the cancelled
 * path of AsyncTask end in deliver. readTags and release are shared helpers for the tasks that
 * read tags with a MediaMetadataRetriever.
 */
package net.mivorio.dev341420.app419979;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the lookups behind a screen's track info dialog: StreamInfoTask for a live
 * stream, UrlInfoTask for a remote file and AssetInfoTask for a bundled one. The screen keeps the
 * running one to cancel it. A cancelled task still hands its result to its listener, on the main
 * thread; the screen drops a result it no longer waits for.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @Override
    protected void onPostExecute(R result) {
        deliver(result);
    }

    @Override
    protected void onCancelled(R result) {
        deliver(result);
    }

    /** Hands the result to the task's listener. */
    protected abstract void deliver(R result);

    /**
     * The tags that the retriever reads from its source: title, artist, album, year, genre and
     * track number ("3" or "3/12"). Null when it reads none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        if (track != null) {
            try {
                // Only the part before the slash counts: "3/12" gives 3, " 7 " gives 7, and "A1"
                // is not a number, so it leaves 0.
                info.trackNumber = Integer.parseInt(track.split("/")[0].trim());
            } catch (NumberFormatException e) {
                // Not a number: the track number stays unknown
            }
        }
        // A tagged track number of 0 counts as missing, so a file whose only tag is track "0" also
        // gives null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null
                && info.genre == null && info.trackNumber == 0) {
            return null;
        }
        return info;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure to release is swallowed, so a caller's finally block never throws from
            // here.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free
        }
    }
}
