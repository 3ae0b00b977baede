/*
 * Reads tags off the main thread inside TrackInfoTask. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and hands it to readTags, and deliver passes
 * the result to the listener. The finally block releases the retriever and closes the descriptor
 * on every path, so the caller must not reuse the descriptor after execute.
 */
package net.mivorio.dev341420.app419979;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, executed with the descriptor that AssetManager.openFd gives
 * for it, which the task closes; null when none can be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can cover only part of a
            // larger file, the packaged app.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The source cannot be read
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void deliver(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}
