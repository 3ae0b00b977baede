/*
 * Holds public fields that StreamInfoTask fills after construction; only the title is fixed by the
 * constructor.
 */
package net.mivorio.dev341420.app419979;

/**
 * The state of a live stream as its server's status page tells it: whether it is on air, its
 * listener counts, its bitrate and the title playing now.
 */
public class StreamInfo {

    /**
     * EMPTY has an empty title and every count at zero, so its status also reads as off air.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Non-zero when the stream is on air. */
    public int status;
    /**
     * Listener counts as the status page reports them; they stay 0 until set.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** Kilobits per second. */
    public int bitrate;

    private final String streamTitle;

    public StreamInfo(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /** The one shared value that stands for no info; callers compare with it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title on air now; "" when there is none, never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
