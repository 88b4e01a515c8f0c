package com.fenvotra.shaintube;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    @Test public void extractorRequestsSendTheirOwnLanguageInsteadOfTheFixedOne() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> sent = new ArrayList<>();
        http.createContext("/", ex -> {
            sent.addAll(ex.getRequestHeaders().get("Accept-Language"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        try {
            NewPipe.getDownloader().get("http://localhost:" + http.getAddress().getPort() + "/");
            assertEquals(Arrays.asList("en-US"), sent);
        } finally { http.stop(0); }
    }
}
