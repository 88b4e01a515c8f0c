/*
 * Stand-in for androidx.media3 (not served by the registries here): what the player plays, kept as
 * the URIs of its parts.
 */
package androidx.media3.exoplayer.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaSource {
    private final List<String> uris = new ArrayList<>();

    MediaSource(String... uris) { Collections.addAll(this.uris, uris); }

    /** The URIs of this source, every part of a merged one included (stand-in only). */
    public List<String> uris() { return Collections.unmodifiableList(uris); }
}
