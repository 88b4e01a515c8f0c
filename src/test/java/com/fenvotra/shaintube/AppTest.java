package com.fenvotra.shaintube;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.schabi.newpipe.extractor.NewPipe;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void startInitialisesTheExtractorAndReportsCrashes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertTrue(NewPipe.getDownloader() instanceof Net);

        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File report = new File(app.getExternalFilesDir(null), "diag/crash.txt");
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(text.contains("where: uncaught exception"));
        assertTrue(text.contains("App.onCreate start"));
        assertTrue(text.contains("IllegalStateException: boom"));
    }
}
