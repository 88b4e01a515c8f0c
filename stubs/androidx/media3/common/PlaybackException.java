/*
 * Stand-in for androidx.media3 (not served by the registries here): a playback failure.
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message) { super(message); }
}
