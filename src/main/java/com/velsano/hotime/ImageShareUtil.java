/*
 * Shares an image from a URL. shareImageAuto downloads and decodes it on a new background thread
 * and re-encodes it as a PNG in the app's cache. It then moves to the main thread, where share
 * wraps the file in a FileProvider content URI and sends it with an ACTION_SEND intent. The intent
 * first targets the package in WECHAT_PACKAGE and falls back to a system chooser when nothing
 * there handles it. Results reach the caller through ShareCallback on the main thread.
 */
package com.velsano.hotime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 分享网络图片：下载到应用缓存，通过系统分享发给微信（已安装时），否则交给系统选择器
 */
public class ImageShareUtil {
    private static final String TAG = "ImageShareUtil";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * Receives the outcome of shareImageAuto on the main thread; onFailure gets a user-facing
     * message, with the exception text appended where there is one.
     */
    public interface ShareCallback {
        void onSuccess();

        void onFailure(String error);
    }

    /** Downloads off the main thread; the callback runs on the main thread. */
    public static void shareImageAuto(String url, Activity activity, ShareCallback callback) {
        new Thread(() -> {
            try {
                Bitmap bitmap;
                // An error status makes getInputStream throw an IOException, which the catch below
                // reports as a download failure.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream returns null instead of throwing when the bytes are not an
                    // image, hence the null check next.
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap == null) {
                    activity.runOnUiThread(() -> callback.onFailure("图片解码失败"));
                    return;
                }
                // The fixed name means each share overwrites the previous file.
                File file = new File(activity.getCacheDir(), "share_image.png");
                try (OutputStream out = new FileOutputStream(file)) {
                    // Re-encoding as PNG makes the file match the image/png type set in share,
                    // whatever format was downloaded.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                activity.runOnUiThread(() -> share(activity, file, callback));
            } catch (Exception e) {
                Log.e(TAG, "下载图片失败", e);
                activity.runOnUiThread(() -> callback.onFailure("下载图片失败: " + e.getMessage()));
            }
        }).start();
    }

    private static void share(Activity activity, File file, ShareCallback callback) {
        // getUriForFile turns the private cache file into a content URI that another app can read,
        // provided a FileProvider with this authority covers the cache directory.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage(WECHAT_PACKAGE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            // WeChat is not installed: let the user pick an app.
            intent.setPackage(null);
            intent = Intent.createChooser(intent, "分享图片");
        }
        try {
            activity.startActivity(intent);
            // onSuccess means the intent was started, not that the user finished the share.
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFailure("无法分享图片: " + e.getMessage());
        }
    }
}
