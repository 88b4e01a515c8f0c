/*
 * Replacement of the extractor library's StreamExtractor (the library is not served by the
 * registries here): a video's page with its details and its streams.
 */
package org.schabi.newpipe.extractor.stream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.Image;

/**
 * None of these getters declares a checked exception, unlike the library's StreamExtractor, whose
 * getters throw ParsingException and whose stream lists also throw IOException and
 * ExtractionException.
 */
public class StreamExtractor extends Extractor {
    public StreamExtractor(String url) { super(url); }

    public Description getDescription() { return new Description(page().optString("description")); }
    public String getUploaderName() { return page().optString("uploaderName"); }
    public String getUploaderUrl() { return page().optString("uploaderUrl"); }
    public long getViewCount() { return page().optLong("viewCount", -1); }
    public String getTextualUploadDate() { return page().optString("uploadDate", null); }
    public List<Image> getThumbnails() { return Image.list(page(), "thumbnails"); }
    public long getLength() { return page().optLong("length"); }
    /** Empty when the video is not live. */
    public String getHlsUrl() { return page().optString("hlsUrl"); }

    public List<VideoStream> getVideoOnlyStreams() { return video("videoOnly"); }
    public List<VideoStream> getVideoStreams() { return video("video"); }

    public List<AudioStream> getAudioStreams() {
        List<AudioStream> out = new ArrayList<>();
        JSONArray a = page().optJSONArray("audio");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            out.add(new AudioStream(s.optString("url"), s.optString("codec", null), s.optInt("bitrate")));
        }
        return out;
    }

    private List<VideoStream> video(String key) {
        List<VideoStream> out = new ArrayList<>();
        JSONArray a = page().optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            out.add(new VideoStream(s.optString("url"), s.optString("codec", null), s.optString("resolution")));
        }
        return out;
    }
}
