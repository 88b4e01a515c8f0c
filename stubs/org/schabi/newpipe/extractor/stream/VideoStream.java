/*
 * Replacement of the extractor library's VideoStream (the library is not served by the registries
 * here): one video stream of a video, with or without its sound.
 */
package org.schabi.newpipe.extractor.stream;

public class VideoStream {
    private final String url, codec, resolution;

    public VideoStream(String url, String codec, String resolution) {
        this.url = url; this.codec = codec; this.resolution = resolution;
    }

    public String getUrl() { return url; }
    public String getCodec() { return codec; }
    public String getResolution() { return resolution; }
}
