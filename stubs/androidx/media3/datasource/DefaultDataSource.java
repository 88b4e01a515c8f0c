/*
 * Stand-in for androidx.media3 (not served by the registries here): local files and content URIs,
 * with network URIs handed to the HTTP factory.
 */
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    private DefaultDataSource() {}

    public static final class Factory {
        public final DefaultHttpDataSource.Factory http;

        public Factory(Context context, DefaultHttpDataSource.Factory http) { this.http = http; }
    }
}
