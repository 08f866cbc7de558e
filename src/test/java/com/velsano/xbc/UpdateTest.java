/*
 * Tests the update check that runs when the page finishes loading, against files served by
 * App.serve under App.base(). Each test points the static Config.BASE_URL at one served folder
 * before building App, and the value is not reset afterwards. A web update replaces the local
 * index.html once and records its version. An APK update is saved to the cache and handed to the
 * package installer through the FileProvider. Any failure shows an update-failed toast and leaves
 * the page as it was, and the bundled page is copied in on first start only.
 */
package com.velsano.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static File entryPage() {
        return new File(Config.LOCAL_WEB_PATH, "index.html");
    }

    @Test
    public void firstStartPutsTheBundledPageInPlaceAndLaterStartsKeepIt() throws Exception {
        new App();
        assertTrue(read(entryPage()).contains("XBC.callback"));
        // Marker write: if the second start copied the bundled page again, the marker would be
        // gone.
        Files.write(entryPage().toPath(), "local".getBytes());
        App second = new App();
        assertEquals("local", read(entryPage()));
        assertEquals("file://" + Config.LOCAL_WEB_PATH + "index.html", second.web.getLastLoadedUrl());
    }

    @Test
    public void webUpdateReplacesTheContentOnce() throws Exception {
        App.serve("web/update.json", "{\"web\":{\"version\":2,\"url\":\"content.zip\"}}".getBytes());
        App.serve("web/content/index.html", "v2".getBytes());
        Config.BASE_URL = App.base() + "web/";
        App app = new App();
        // Finishing the page is what starts the update check.
        app.pageFinished();
        assertTrue(App.awaitToast("内容已更新"));
        App.idle();
        assertEquals("v2", read(entryPage()));
        // After unpacking, history is cleared and the local page reloaded.
        assertTrue(app.web.wasClearHistoryCalled());
        assertEquals("file://" + Config.LOCAL_WEB_PATH + "index.html", app.web.getLastLoadedUrl());

        // Version 2 is recorded, so a later check does not fetch it again.
        App.serve("web/content/index.html", "v2 again".getBytes());
        ShadowToast.reset();
        // Pause and resume trigger another check; the looper is advanced 500 ms for delayed tasks,
        // and the sleep gives the download thread time to run.
        app.controller.pause();
        app.controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(1000);
        App.idle();
        assertEquals("v2", read(entryPage()));
        // No toast at all, neither success nor failure, since version 2 is already recorded.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void apkUpdateGoesToTheInstaller() throws Exception {
        // versionCode 869 is one above the code 868 that the version call reports, so the APK
        // counts as newer.
        App.serve("apk/update.json", "{\"apk\":{\"versionCode\":869,\"url\":\"app.apk\",\"releaseNotes\":\"n\"}}".getBytes());
        App.serve("apk/app.apk", "apk".getBytes());
        Config.BASE_URL = App.base() + "apk/";
        App app = new App();
        app.pageFinished();
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it found while App.await polls.
        assertTrue(App.await(() -> (install[0] = shadowOf(app.activity).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK is saved as cache/update.apk and exposed through the app's FileProvider.
        assertEquals("content://com.velsano.xbc.fileprovider/cache/update.apk", install[0].getData().toString());
        assertEquals("apk", read(new File(app.activity.getCacheDir(), "update.apk")));
    }

    @Test
    public void failuresAreReportedAndChangeNothing() throws Exception {
        App.serve("bad/update.json", "not json".getBytes());
        App.serve("badzip/update.json", "{\"web\":{\"version\":3,\"url\":\"web.zip\"}}".getBytes());
        App.serve("badzip/web.zip", "not a zip".getBytes());
        // Three failures: a local port where nothing is served, an update.json that is not JSON,
        // and a web.zip that is not a zip.
        for (String base : new String[]{"http://127.0.0.1:9/", App.base() + "bad/", App.base() + "badzip/"}) {
            Config.BASE_URL = base;
            ShadowToast.reset();
            App app = new App();
            String page = read(entryPage());
            app.pageFinished();
            // The base is the assertion message, so a failure names its case.
            assertTrue(base, App.awaitToast("更新失败: "));
            // The page read before the check must be unchanged after the failure.
            assertEquals(page, read(entryPage()));
        }
    }
}
