/*
 * Replacement of the extractor library's ReCaptchaException (the library is not served by the
 * registries here): the site asks for a captcha instead of the page. It is an IOException here, so
 * the fetches declare one failure type.
 */
package org.schabi.newpipe.extractor.exceptions;

import java.io.IOException;

public class ReCaptchaException extends IOException {
    public ReCaptchaException(String message, String url) { super(message + " (" + url + ")"); }
}
