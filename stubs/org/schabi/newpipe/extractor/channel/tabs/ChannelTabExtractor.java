/*
 * Replacement of the extractor library's ChannelTabExtractor (the library is not served by the
 * registries here): the pages of one tab of a channel.
 */
package org.schabi.newpipe.extractor.channel.tabs;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelTabExtractor extends ListExtractor {
    public ChannelTabExtractor(ListLinkHandler tab) { super(tab.getUrl()); }
}
