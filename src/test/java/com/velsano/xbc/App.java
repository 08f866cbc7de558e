package com.velsano.xbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

/** Drives the app as its user and its page do: starts MainActivity, sends bridge requests, reads the answers. */
class App {
    static final File SERVED = new File("target/served");
    private static HttpServer server;
    private static int lastId = 0;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final android.webkit.WebView view;
    final ShadowWebView web;

    App() {
        // FileProvider keeps the folders of the first app it served; each test's app has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        view = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webView)).getView();
        web = shadowOf(view);
    }

    /** The page navigates to a bridge request; returns the request's id. */
    String send(String type, String data) {
        String id = String.valueOf(++lastId);
        web.getWebViewClient().shouldOverrideUrlLoading(view,
                "xbc://request?type=" + type + "&id=" + id + "&data=" + Uri.encode(data));
        return id;
    }

    /** The answer the page gets for this id, waiting up to 5 s; null if none came. */
    JSONObject answer(String id) throws Exception {
        String prefix = "javascript:XBC.callback('" + id + "', ";
        await(() -> web.getLastLoadedUrl().startsWith(prefix));
        String url = web.getLastLoadedUrl();
        return url.startsWith(prefix) ? new JSONObject(url.substring(prefix.length(), url.length() - 1)) : null;
    }

    JSONObject request(String type, String data) throws Exception {
        return answer(send(type, data));
    }

    /** The user answers the last permission request; the system hands the answer to the activity. */
    void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
    }

    /** The page has finished loading, as the WebView reports it. */
    void pageFinished() {
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The address of target/served, served on this machine by the update server's stand-in. */
    static String base() throws IOException {
        if (server == null) {
            server = UpdateServer.start(SERVED, 0);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static boolean awaitToast(String prefix) throws InterruptedException {
        return await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
    }

    /** Serves a file from target/served; returns its URL. */
    static String serve(String name, byte[] body) throws IOException {
        File file = new File(SERVED, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return base() + name;
    }

    static byte[] png() throws IOException {
        return Files.readAllBytes(new File("src/main/res/drawable/logo216216.png").toPath());
    }

    /** The host has no print service: this records what the app hands to it. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter printAdapter, PrintAttributes attributes) {
            adapter = printAdapter;
            return null;
        }
    }

    /** The host has no PDF engine: this writes a PDF-like text with each page's size and no content. */
    @Implements(PdfDocument.class)
    public static class PdfShadow {
        private final List<String> pages = new ArrayList<>();
        private static String pageSize;

        @Implementation
        protected long nativeCreateDocument() {
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            pageSize = width + " " + height;
            return 1;
        }

        @Implementation
        protected void nativeFinishPage(long document) {
            pages.add(pageSize);
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            for (String size : pages) {
                pdf.append("<< /Type /Page /MediaBox [0 0 ").append(size).append("] >>\n");
            }
            out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }
}
