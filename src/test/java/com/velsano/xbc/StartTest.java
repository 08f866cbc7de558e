/*
 * Checks start-up: the application starts X5ProcessInitService, and a new App loads index.html
 * from Config.LOCAL_WEB_PATH as a file URL, with that file in place.
 */
package com.velsano.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsUpTheAppAndLoadsTheLocalPage() {
        Application application = RuntimeEnvironment.getApplication();
        // MyApplication's main-process branch ran: it starts the X5 pre-init service.
        assertEquals(X5ProcessInitService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        App app = new App();
        // The URL is built by plain concatenation, so it names the same file as the check below
        // only if Config.LOCAL_WEB_PATH ends with a separator.
        assertEquals("file://" + Config.LOCAL_WEB_PATH + "index.html", app.web.getLastLoadedUrl());
        assertTrue(new File(Config.LOCAL_WEB_PATH, "index.html").isFile());
    }
}
