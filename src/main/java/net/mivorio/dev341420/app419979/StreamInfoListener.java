package net.mivorio.dev341420.app419979;

/** Told the result of a StreamInfoTask. */
public interface StreamInfoListener {

    /**
     * StreamInfo.empty() when the status page could not be read or parsed; null when the task
     * was cancelled before it ran.
     */
    void onStreamInfo(StreamInfo info);
}
