package net.mivorio.dev341420.app419979;

/** The player service; so far only the states it reports. */
public class AudioService {

    /** Stored and sent by name: the names are used exactly as written. */
    public enum PlaybackState { Playing, Preparing, Paused, Stopped }
}
