package com.velsano.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.velsano.xbc.databinding.ActivityMainBinding;
import com.velsano.xbc.databinding.DialogPermissionBinding;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void splashHidesOnceThePageHasLoaded() {
        // Cleared so the local page is what loads, whatever an earlier test left.
        Config.DEV_WEB_URL = "";
        App app = new App();
        View splash = app.activity.findViewById(R.id.splashImage);
        assertEquals(View.VISIBLE, splash.getVisibility());
        app.pageFinished();
        // The splash stays up until the page reports it has finished.
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void devWebUrlIsLoadedAfterTheLocalContent() {
        Config.DEV_WEB_URL = "http://127.0.0.1:9/dev.html";
        try {
            App app = new App();
            // The dev URL is loaded last, after the local content has been put in place.
            assertEquals(Config.DEV_WEB_URL, app.web.getLastLoadedUrl());
            assertTrue(new File(Config.LOCAL_WEB_PATH, "index.html").isFile());
        } finally {
            // Restored even when an assertion fails, since later tests read the same static field.
            Config.DEV_WEB_URL = "";
        }
    }

    @Test
    public void versionToastAndErrors() throws Exception {
        App app = new App();
        JSONObject version = app.request("version", "[]");
        assertEquals(0, version.getInt("status"));
        // hotCode is 0 while no web update has been applied.
        assertEquals("{\"version\":\"2.0.8\",\"code\":868,\"hotCode\":0}", version.getJSONObject("data").toString());

        assertEquals(0, app.request("toast", "[\"你好\"]").getInt("status"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(3, app.request("toast", "[]").getInt("status"));

        assertEquals(2, app.request("nothing", "[]").getInt("status"));
        // Arguments that are not a JSON array, here an object or null, are status 3.
        assertEquals(3, app.request("version", "{}").getInt("status"));
        assertEquals(3, app.request("version", "null").getInt("status"));
        // A raw URL with an id and data but no method name goes through the client as the page's
        // navigation would; its status 3 answer arrives later, so it is polled for.
        app.web.getWebViewClient().shouldOverrideUrlLoading(app.view, "xbc://request?id=x1&data=[]");
        assertTrue(App.await(() -> app.web.getLastLoadedUrl().startsWith("javascript:XBC.callback('x1', {\"status\":3")));
    }

    @Test
    public void copyTextCopiesWithoutAnswer() throws Exception {
        App app = new App();
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The object is copied as its JSON text, and copyText never answers, so no callback names
        // the id.
        String id = app.send("copyText", "[{\"a\":1}]");
        App.idle();
        assertEquals("{\"a\":1}", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(app.web.getLastLoadedUrl().contains("('" + id + "'"));
    }

    @Test
    public void printImageHandsTheImageToThePrintService() throws Exception {
        App app = new App();
        // Cleared so the non-null check below shows that this call reached the print service.
        App.PrintShadow.adapter = null;
        // printImage answers nothing; the dialog and the toast are its only result.
        assertNull(app.answer(app.send("printImage", "[\"" + App.serve("print.png", App.png()) + "\"]")));
        assertNotNull(App.PrintShadow.adapter);
        assertEquals("打印对话框已显示，请选择打印机或'保存为PDF'选项", ShadowToast.getTextOfLatestToast());

        assertEquals(3, app.request("printImage", "[]").getInt("status"));
        // A failed download is reported only by toast.
        app.send("printImage", "[\"http://127.0.0.1:9/none.png\"]");
        assertTrue(App.awaitToast("下载图片失败"));
    }

    @Test
    public void saveNetworkImageAsPdfScalesDownToA4() throws Exception {
        App app = new App();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1190 × 842 image is wider than A4's 595 points, so it is scaled by 595 / 1190 = 0.5 to
        // a 595 × 421 page, the MediaBox checked below.
        ImageIO.write(new BufferedImage(1190, 842, BufferedImage.TYPE_INT_RGB), "png", png);
        File pdf = new File(app.activity.getCacheDir(), "out/big.pdf");
        new NetworkImagePrintUtil(app.activity).saveNetworkImageAsPdf(App.serve("big.png", png.toByteArray()), pdf.getPath());
        // Saving runs in the background, so App.await polls until the file exists.
        assertTrue(App.await(pdf::isFile));
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("/MediaBox [0 0 595 421]"));
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        App app = new App();
        // Two history entries: the first back press goes back once; the second finds no more
        // history and sends the app to the home screen with a toast instead of finishing.
        app.web.pushEntryToHistory(app.web.getLastLoadedUrl());
        app.web.pushEntryToHistory("file:///second.html");
        app.activity.onBackPressed();
        assertEquals(1, app.web.getGoBackInvocations());
        app.activity.onBackPressed();
        assertEquals(1, app.web.getGoBackInvocations());
        assertEquals("已返回桌面", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void resumeAfterLongBackgroundRestartsElseChecksForUpdates() throws Exception {
        // Nothing is served under none/, so each check ends in an HTTP 404 toast, which proves
        // that a check ran.
        Config.BASE_URL = App.base() + "none/";
        App app = new App();
        app.pageFinished();
        assertTrue(App.awaitToast("更新失败: HTTP 404"));
        ShadowToast.reset();
        // A short pause then resume runs the check again once the looper has advanced 500 ms.
        app.controller.pause();
        app.controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(App.awaitToast("更新失败: HTTP 404"));

        app.controller.pause();
        // Sixteen minutes on the looper's clock counts as a long absence: resuming starts a new
        // MainActivity and finishes this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        app.controller.resume();
        App.idle();
        Intent restart = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void fileChooserReturnsThePickedFileOrNothing() {
        App app = new App();
        Uri[][] picked = new Uri[2][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri file = Uri.parse("content://files/photo.png");
        // n is a per-round copy because the lambda can only capture effectively final locals.
        for (int i = 0; i < 2; i++) {
            int n = i;
            ValueCallback<Uri[]> callback = value -> picked[n] = value;
            app.web.getWebChromeClient().onShowFileChooser(app.view, callback, params);
            Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            // OK with data delivers the picked URI; a cancel delivers null even though data is
            // attached.
            shadowOf(app.activity).receiveResult(chooser, n == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    new Intent().setData(file));
        }
        assertEquals(file, picked[0][0]);
        assertNull(picked[1]);
    }

    @Test
    public void bindingsInflateTheirLayouts() {
        App app = new App();
        ActivityMainBinding main = ActivityMainBinding.inflate(app.activity.getLayoutInflater());
        // The layout's root is the frame layout itself.
        assertSame(main.getRoot(), main.frameLayout);
        assertNotNull(main.splashImage);
        assertNotNull(main.webView);
        DialogPermissionBinding dialog = DialogPermissionBinding.inflate(app.activity.getLayoutInflater());
        assertEquals("确定", dialog.positiveButton.getText().toString());
        assertEquals("取消", dialog.negativeButton.getText().toString());
        assertNotNull(dialog.dialogTitle.getText());
        assertNotNull(dialog.dialogMessage.getText());
    }
}
