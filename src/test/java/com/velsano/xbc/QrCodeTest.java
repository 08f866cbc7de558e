/*
 * Checks the qrcode bridge method: without the camera permission it shows a toast and requests it,
 * a denial answers status 4, and once granted the scan starts CustomCaptureActivity for a result.
 * nextScan takes that started intent, checks its target class and QRCodeScanner's request code,
 * and returns it so a test can hand a result back through receiveResult. An OK result carrying the
 * scanned text becomes the answer's data, and a cancel becomes status 4. A last test checks that
 * the capture screen's close button finishes it.
 */
package com.velsano.xbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private static Intent nextScan(App app) {
        ShadowActivity.IntentForResult scan = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(QRCodeScanner.getScanRequestCode(), scan.requestCode);
        return scan.intent;
    }

    @Test
    public void withoutCameraPermissionItIsAskedFor() throws Exception {
        App app = new App();
        String denied = app.send("qrcode", "[]");
        // Idling lets the permission request and the toast happen before they are read.
        App.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(QRCodeScanner.getPermissionRequestCode(), request.requestCode);
        assertArrayEquals(CAMERA, request.requestedPermissions);
        assertEquals("需要相机权限才能扫描二维码", ShadowToast.getTextOfLatestToast());
        app.answerPermissions(PackageManager.PERMISSION_DENIED);
        JSONObject answer = app.answer(denied);
        assertEquals(4, answer.getInt("status"));
        assertEquals("相机权限被拒绝", answer.getString("error"));

        // Asking again after a denial repeats the request, and granting it goes straight on to the
        // scanner.
        app.send("qrcode", "[]");
        app.answerPermissions(PackageManager.PERMISSION_GRANTED);
        nextScan(app);
    }

    @Test
    public void scanResultOrCancelReachesThePage() throws Exception {
        // Granted before App is built, so the scan starts without any request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        App app = new App();
        String id = app.send("qrcode", "[]");
        shadowOf(app.activity).receiveResult(nextScan(app), Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "https://example.com/q"));
        // JSONObject escapes each slash in the URL as \/.
        assertEquals("{\"status\":0,\"data\":\"https:\\/\\/example.com\\/q\"}", app.answer(id).toString());

        id = app.send("qrcode", "[]");
        // A cancel carries no data intent.
        shadowOf(app.activity).receiveResult(nextScan(app), Activity.RESULT_CANCELED, null);
        assertEquals("{\"status\":4,\"error\":\"扫描被取消\"}", app.answer(id).toString());
    }

    @Test
    public void captureActivityHasACloseButton() {
        CustomCaptureActivity capture = Robolectric.buildActivity(CustomCaptureActivity.class).setup().get();
        App.idle();
        ViewGroup decor = (ViewGroup) capture.getWindow().getDecorView();
        // The close button is taken to be the decor view's last child; an x above 0 shows it was
        // positioned, and clicking it must finish the activity.
        View close = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(close.getX() > 0);
        assertTrue(close.performClick());
        assertTrue(capture.isFinishing());
    }
}
