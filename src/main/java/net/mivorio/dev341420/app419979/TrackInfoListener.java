package net.mivorio.dev341420.app419979;

/** Told the result of a UrlInfoTask or an AssetInfoTask. */
public interface TrackInfoListener {

    /** Null when no tag could be read. */
    void onTrackInfo(TrackInfo info);
}
