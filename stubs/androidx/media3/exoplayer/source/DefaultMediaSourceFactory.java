/*
 * Stand-in for androidx.media3 (not served by the registries here): makes a source for an item.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;

public final class DefaultMediaSourceFactory {
    public final DefaultDataSource.Factory dataSource;

    public DefaultMediaSourceFactory(DefaultDataSource.Factory dataSource) { this.dataSource = dataSource; }

    public MediaSource createMediaSource(MediaItem item) { return new MediaSource(item.uri); }
}
