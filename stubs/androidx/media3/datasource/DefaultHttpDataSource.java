/*
 * Stand-in for androidx.media3 (not served by the registries here): the HTTP settings for media
 * requests. The stand-in player fetches no media, so the settings are only kept.
 */
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory {
        public String userAgent;
        public boolean crossProtocolRedirects;
        public int connectTimeoutMs, readTimeoutMs;

        public Factory setUserAgent(String ua) { userAgent = ua; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { crossProtocolRedirects = allow; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
    }
}
