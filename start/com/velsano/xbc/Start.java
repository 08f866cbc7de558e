package com.velsano.xbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import updateserver.UpdateServer;

/**
 * Starts the app in Robolectric, its host here, with the update server's stand-in running and
 * Config pointed at it. It prints what MainActivity shows, then stands in for the page: each
 * bridge request URL read (one a line, from the file named by -Dstart.input (build/start passes it), else from standard
 * input) goes to the WebView's client as the page's navigation would, and it prints every
 * XBC.callback, toast and started activity that follow, waiting for the answer before the next line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long QUIET_MS = 3000;

    private android.webkit.WebView view;
    private ShadowWebView web;
    private Application application;
    private String lastUrl;
    private int toasts = 0;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        HttpServer server = UpdateServer.start(new File("stubs/updateserver/files"), 0);
        Config.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println("update server: " + Config.BASE_URL);
        application = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        view = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webView)).getView();
        web = shadowOf(view);
        View splash = activity.findViewById(R.id.splashImage);
        report(null);
        System.out.println("splash shown: " + (splash.getVisibility() == View.VISIBLE));
        // The WebView reports that the page has loaded, which hides the splash and checks for updates.
        web.getWebViewClient().onPageFinished(view, lastUrl);
        System.out.println("page finished; splash shown: " + (splash.getVisibility() == View.VISIBLE));
        report(null);

        String input = System.getProperty("start.input", "");
        try (BufferedReader reader = new BufferedReader(input.isEmpty() || input.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("> " + line);
                web.getWebViewClient().shouldOverrideUrlLoading(view, line.trim());
                report(Uri.parse(line.trim()).getQueryParameter("id"));
            }
        }
        server.stop(0);
    }

    /**
     * Runs the main looper and prints what the app does, until the answer for id has come (and
     * things are quiet), or nothing has happened for QUIET_MS.
     */
    private void report(String id) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        boolean answered = false;
        while (System.currentTimeMillis() - quietSince < (answered ? 300 : QUIET_MS)) {
            boolean happened = false;
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                Thread.sleep(20);
            }
            String url = web.getLastLoadedUrl();
            if (url != null && !url.equals(lastUrl)) {
                lastUrl = url;
                happened = true;
                System.out.println(url.startsWith("javascript:") ? url.substring("javascript:".length()) : "loaded: " + url);
                answered |= id != null && url.startsWith("javascript:XBC.callback('" + id + "'");
            }
            // One task at a time shows one toast at most.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                happened = true;
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started;
            while ((started = shadowOf(application).getNextStartedActivity()) != null) {
                happened = true;
                System.out.println("started: " + started);
            }
            if (happened) {
                quietSince = System.currentTimeMillis();
            }
        }
    }
}
