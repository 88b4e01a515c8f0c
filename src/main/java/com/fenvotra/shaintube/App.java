/*
 * Installs a process-wide handler for uncaught exceptions, then initialises NewPipe extraction
 * with the Net downloader and a fixed localization and content country. The handler writes a
 * diagnostic report through Diag and then passes the exception to whatever handler was installed
 * before it. It is installed first, so a failure during the initialisation that follows is already
 * logged as breadcrumbs.
 */
package com.fenvotra.shaintube;

import android.app.Application;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // ── Crash diagnostics ────────────────────────────────────────────
        // If the app ever crashes, write a full report via Diag.write, then
        // hand the exception on to the previous handler so normal crash
        // behaviour is unchanged.
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        // The earlier default handler is captured before it is replaced, so calling it afterwards
        // keeps the existing crash behaviour.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    Diag.mark("UNCAUGHT on thread " + t.getName());
                    Diag.write(App.this,
                            Diag.report(App.this, "uncaught exception", e));
                } catch (Throwable ignore) {
                    // never let the reporter itself crash
                }
                // No default handler may have been set, so previous can be null.
                if (previous != null) previous.uncaughtException(t, e);
            }
        });
        Diag.mark("App.onCreate start");

        // One-time NewPipeExtractor initialisation with our Net downloader and
        // a fixed localization/content country. Any failure is recorded in the
        // diagnostic report instead of crashing.
        try {
            // Failures are caught as Throwable, so startup goes on after a failed init; the
            // failure leaves a breadcrumb and a written report.
            NewPipe.init(new Net(),
                    new Localization("en", "US"),
                    new ContentCountry("EG"));
            Diag.mark("NewPipe.init ok");
        } catch (Throwable t) {
            Diag.mark("NewPipe.init FAILED: " + t);
            Diag.write(this, Diag.report(this, "NewPipe.init", t));
        }
    }
}
