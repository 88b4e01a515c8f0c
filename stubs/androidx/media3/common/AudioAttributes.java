/*
 * Stand-in for androidx.media3 (not served by the registries here): audio attributes as the
 * player is told them. Nothing is rendered; the values are only kept.
 */
package androidx.media3.common;

public final class AudioAttributes {
    public final int usage, contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage; this.contentType = contentType;
    }

    public static final class Builder {
        private int usage, contentType;

        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
