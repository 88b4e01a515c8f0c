/*
 * Replacement of the extractor library's Response (the library is not served by the registries
 * here): what the Downloader got back.
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public class Response {
    private final int responseCode;
    private final String responseMessage, responseBody, latestUrl;
    private final Map<String, List<String>> responseHeaders;

    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                    String responseBody, String latestUrl) {
        this.responseCode = responseCode; this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders; this.responseBody = responseBody; this.latestUrl = latestUrl;
    }

    public int responseCode() { return responseCode; }
    public String responseMessage() { return responseMessage; }
    public String responseBody() { return responseBody; }
}
