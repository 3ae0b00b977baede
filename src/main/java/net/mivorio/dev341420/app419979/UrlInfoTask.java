/*
 * Opens the URL with a MediaMetadataRetriever on the background thread, reads its tags through
 * readTags and always releases the retriever.
 */
package net.mivorio.dev341420.app419979;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track, executed with its URL; null when none can be read. */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public UrlInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map adds no request headers to the network source.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The source cannot be opened or read
            return null;
        } finally {
            // Runs after the return value has been computed, on both the normal and the failing
            // path.
            release(retriever);
        }
    }

    @Override
    protected void deliver(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}
