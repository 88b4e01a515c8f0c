/*
 * Stand-in for androidx.media3 (not served by the registries here): several sources played
 * together, such as a video-only and an audio-only stream.
 */
package androidx.media3.exoplayer.source;

public class MergingMediaSource extends MediaSource {
    public MergingMediaSource(MediaSource... sources) { super(join(sources)); }

    private static String[] join(MediaSource[] sources) {
        java.util.List<String> all = new java.util.ArrayList<>();
        for (MediaSource s : sources) all.addAll(s.uris());
        return all.toArray(new String[0]);
    }
}
