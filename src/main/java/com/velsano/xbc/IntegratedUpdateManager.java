/*
 * Keeps the local web content and the app package up to date. On first run, initializeWebContent
 * copies the bundled asset web tree into Config.LOCAL_WEB_PATH, then loads the entry page.
 * safeCheckUpdate fetches the update descriptor on a single worker thread. It compares the web
 * version with the one stored in shared preferences, compares versionCode with the installed
 * app's, and downloads whichever is newer. Web packages are unzipped over the local directory and
 * their version is recorded; APKs are handed to the system installer. Progress and results go to
 * the UpdateListener on the main thread, and the checking flag allows only one check at a time.
 */
package com.velsano.xbc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 集成更新管理器：本地网页内容、网页热更新与 APK 更新
 *
 * The update descriptor at Config.BASE_URL + UPDATE_PATH looks like
 * {"web":{"version":3,"url":"web.zip"},"apk":{"versionCode":869,"url":"app.apk","releaseNotes":"..."}};
 * either part may be missing, and package URLs are taken relative to the descriptor's.
 */
public class IntegratedUpdateManager {
    private static final String TAG = "IntegratedUpdateManager";
    private static final String UPDATE_PATH = "update.json";
    /** 网页入口页面，相对于 Config.LOCAL_WEB_PATH */
    private static final String ENTRY_PAGE = "index.html";
    /** 随应用打包的网页内容在 assets 中的目录 */
    private static final String ASSET_WEB_DIR = "web";
    /**
     * The installed web version lives in these preferences and starts at 0, so on the first check
     * a descriptor web version of 1 or more counts as an update.
     */
    private static final String PREFS = "xbc_update";
    private static final String KEY_WEB_VERSION = "web_version";

    public interface WebContentCallback {
        void onWebContentInitialized(String webPath);

        void onWebContentError(String error);
    }

    private final Activity activity;
    private final WebView webView;
    /**
     * The single worker thread runs each check's descriptor fetch, downloads, unzip and install in
     * sequence.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * May be null, in which case post drops every event.
     */
    private UpdateListener listener;
    /** True while a check or download runs; a further safeCheckUpdate does nothing then. */
    private boolean checking = false;
    /** True while an update package is being downloaded. */
    public volatile boolean isDownloading = false;

    public IntegratedUpdateManager(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the bundled web content in place when Config.LOCAL_WEB_PATH holds none yet, then loads
     * the entry page.
     */
    public void initializeWebContent(WebContentCallback callback) {
        try {
            File webDir = new File(Config.LOCAL_WEB_PATH);
            // Only the entry page's presence is checked, so an existing web directory, including
            // one written by an earlier update, is left as it is.
            if (!new File(webDir, ENTRY_PAGE).exists()) {
                copyAssets(activity.getAssets(), ASSET_WEB_DIR, webDir);
            }
            webView.loadUrl("file://" + Config.LOCAL_WEB_PATH + ENTRY_PAGE);
            callback.onWebContentInitialized(Config.LOCAL_WEB_PATH);
        } catch (IOException e) {
            Log.e(TAG, "初始化网页内容失败", e);
            callback.onWebContentError("初始化网页内容失败: " + e.getMessage());
        }
    }

    /**
     * Walks the asset tree recursively and mirrors each path under target; for example,
     * web/css/a.css becomes LOCAL_WEB_PATH/css/a.css.
     */
    private void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            // A file: assets.list gives no children.
            target.getParentFile().mkdirs();
            // copy closes both streams, and a total of 0 means no progress events for asset
            // copies.
            copy(assets.open(path), new FileOutputStream(target), 0);
            return;
        }
        for (String child : children) {
            copyAssets(assets, path + "/" + child, new File(target, child));
        }
    }

    /**
     * 检查更新：网页版本高于已安装的版本时下载并解压网页包，versionCode 高于本应用时下载 APK 并交给系统安装。
     */
    public void safeCheckUpdate() {
        // The flag is tested and set under the same lock, so two callers cannot both start a
        // check.
        synchronized (this) {
            if (checking) {
                Log.d(TAG, "更新检查进行中，忽略");
                return;
            }
            checking = true;
        }
        executor.execute(() -> {
            try {
                URL descriptorUrl = new URL(Config.BASE_URL + UPDATE_PATH);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // open throws for any status other than 200, which ends the check in the catch
                // below; the descriptor is read whole, with no progress events.
                copy(open(descriptorUrl).getInputStream(), body, 0);
                JSONObject info = new JSONObject(body.toString("UTF-8"));
                JSONObject web = info.optJSONObject("web");
                JSONObject apk = info.optJSONObject("apk");
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
                // A missing part counts as version 0, which never exceeds the stored web version
                // (default 0) or an installed versionCode of 0 or more, so that part is skipped.
                int webVersion = web != null ? web.getInt("version") : 0;
                int apkVersionCode = apk != null ? apk.getInt("versionCode") : 0;
                // For example, a stored 2 and a descriptor 3 make an update; a descriptor 2 does
                // not.
                boolean hasWebUpdate = webVersion > prefs.getInt(KEY_WEB_VERSION, 0);
                boolean hasApkUpdate = apkVersionCode > appVersionCode();
                String releaseNotes = apk != null ? apk.optString("releaseNotes", "") : "";
                // The check result is posted before any download starts, so the listener learns
                // about both updates up front.
                post(l -> l.onUpdateCheckCompleted(hasWebUpdate, hasApkUpdate, apkVersionCode, releaseNotes));

                if (hasWebUpdate) {
                    post(UpdateListener::onUpdateStarted);
                    // new URL(base, spec) resolves the package URL against the descriptor's, so
                    // "web.zip" becomes BASE_URL + "web.zip", while an absolute URL is used
                    // unchanged.
                    File zip = download(new URL(descriptorUrl, web.getString("url")), "web_update.zip");
                    // Packaged files overwrite local ones; local files that are absent from the
                    // package stay in place.
                    unzip(zip, new File(Config.LOCAL_WEB_PATH));
                    zip.delete();
                    // The version is stored only after the unzip succeeds, so a failed download or
                    // unzip is retried on the next check.
                    prefs.edit().putInt(KEY_WEB_VERSION, webVersion).apply();
                    post(UpdateListener::onWebUpdateSuccess);
                    post(l -> l.onReloadWebView(ENTRY_PAGE));
                }
                if (hasApkUpdate) {
                    // The APK step runs after the web step, so an exception in the web step skips
                    // the APK as well.
                    File apkFile = download(new URL(descriptorUrl, apk.getString("url")), "update.apk");
                    post(l -> l.onApkUpdateSuccess(apkFile));
                    install(apkFile);
                }
            } catch (Exception e) {
                Log.e(TAG, "更新失败", e);
                // Some exceptions carry no message; toString then gives at least the exception's
                // class.
                post(l -> l.onUpdateFailure(e.getMessage() != null ? e.getMessage() : e.toString()));
            } finally {
                // Both flags are reset in finally, so a failed check never blocks later ones.
                isDownloading = false;
                synchronized (this) {
                    checking = false;
                }
            }
        });
    }

    private int appVersionCode() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    }

    private HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Any status but 200 is an error here, including redirects that HttpURLConnection does not
        // follow on its own.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
        }
        return connection;
    }

    /** Downloads into the app's cache, reporting progress in percent. */
    private File download(URL url, String name) throws IOException {
        // Cleared only in safeCheckUpdate's finally, so the flag stays true from the first
        // download until the whole check ends.
        isDownloading = true;
        File file = new File(activity.getCacheDir(), name);
        HttpURLConnection connection = open(url);
        // getContentLength returns -1 when the server sends no length, and copy then reports no
        // progress.
        copy(connection.getInputStream(), new FileOutputStream(file), connection.getContentLength());
        return file;
    }

    /** Copies and closes both streams; with a known total, reports progress as it goes. */
    private void copy(InputStream in, OutputStream out, long total) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // The multiplication happens in long before dividing, so 500,000 of 2,000,000
                    // bytes gives 25; one event is posted per read of up to 8 KB, so many events
                    // repeat the same percentage.
                    int progress = (int) (done * 100 / total);
                    post(l -> l.onDownloadProgress(progress));
                }
            }
        }
    }

    /** Opening the file as a zip first rejects a bad package before anything local changes. */
    private void unzip(File zip, File target) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here because a zip need not contain directory entries
                // before its files.
                file.getParentFile().mkdirs();
                copy(zipFile.getInputStream(entry), new FileOutputStream(file), 0);
            }
        }
    }

    /** Hands the APK to the system installer through the FileProvider. */
    private void install(File apkFile) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the FileProvider content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** Listener calls run on the main thread, where MainActivity's listener shows its toasts. */
    private void post(Consumer<UpdateListener> call) {
        if (listener != null) {
            // The listener field is read when the runnable runs on the main thread, not when the
            // event was posted.
            activity.runOnUiThread(() -> call.accept(listener));
        }
    }
}
