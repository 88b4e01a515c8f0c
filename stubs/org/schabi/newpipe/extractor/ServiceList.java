/*
 * Replacement of the extractor library's ServiceList (the library is not served by the registries
 * here): the one service the app uses, read from the site stand-in whose base URL is the system
 * property "site.base" (this machine by default).
 */
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {}
}
