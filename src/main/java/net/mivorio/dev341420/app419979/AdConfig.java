/*
 * Holds the placement enum that AdLoader takes; CONTENT is its only value.
 */
package net.mivorio.dev341420.app419979;

/** Where an ad is shown. */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
