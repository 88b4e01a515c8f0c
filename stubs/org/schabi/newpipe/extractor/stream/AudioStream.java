/*
 * Replacement of the extractor library's AudioStream (the library is not served by the registries
 * here): one audio-only stream of a video.
 */
package org.schabi.newpipe.extractor.stream;

public class AudioStream {
    private final String url, codec;
    private final int averageBitrate;

    public AudioStream(String url, String codec, int averageBitrate) {
        this.url = url; this.codec = codec; this.averageBitrate = averageBitrate;
    }

    public String getUrl() { return url; }
    public String getCodec() { return codec; }
    public int getAverageBitrate() { return averageBitrate; }
}
