/*
 * Replacement of the extractor library's Description (the library is not served by the registries
 * here): a video's description text.
 */
package org.schabi.newpipe.extractor.stream;

public class Description {
    private final String content;

    public Description(String content) { this.content = content; }

    public String content() { return content; }
}
