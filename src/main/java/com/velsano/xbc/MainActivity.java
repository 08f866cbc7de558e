/*
 * Hosts the app's full-screen web view and ties it to the update manager. onCreate initializes
 * Config, builds the layout, creates and links the WebViewManager and IntegratedUpdateManager, and
 * registers an update listener that shows the splash image, shows toasts and reloads local pages.
 * It then starts web content initialization, switching to a remote URL when Config.DEV_WEB_URL is
 * non-empty. onPause records the time and onResume uses it: after more than 15 minutes away the
 * activity restarts itself; otherwise, once a page has loaded, an update check runs half a second
 * later unless a download is in progress.
 */
package com.velsano.xbc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private WebViewManager webViewManager;
    private WebView webView;
    private ProgressDialog progressDialog;
    private IntegratedUpdateManager updateManager;  // 集成更新管理器
    private ImageView splashImage;  // 闪屏图片
    /**
     * 0 means no pause has been recorded; onPause sets it and restartMainActivity clears it.
     */
    private long backgroundTime = 0;  // 应用进入后台的时间戳（毫秒）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化配置
        Config.initialize(this);
        
        // 设置为沉浸式全屏模式
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        
        // 设置布局文件
        setContentView(R.layout.activity_main);
        
        // 初始化组件
        splashImage = findViewById(R.id.splashImage);
        webView = findViewById(R.id.webView);
        
        // 设置软键盘模式，确保键盘弹出时页面自动上移
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        webViewManager = new WebViewManager(this, webView, splashImage);
        updateManager = new IntegratedUpdateManager(this, webView);  // 集成更新管理器
        
        // 将updateManager关联到webViewManager
        webViewManager.setUpdateManager(updateManager);
        
        // 设置更新事件监听器
        updateManager.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdateStarted() {
                // 更新开始，显示闪屏
                runOnUiThread(() -> splashImage.setVisibility(View.VISIBLE));
            }

            @Override
            public void onDownloadProgress(int progress) {
                // 可以在这里更新进度条等UI
            }

            @Override
            public void onWebUpdateSuccess() {
                Toast.makeText(MainActivity.this, "内容已更新", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApkUpdateSuccess(File apkFile) {
            }

            @Override
            public void onUpdateFailure(String error) {
                Toast.makeText(MainActivity.this, "更新失败: " + error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpdateCheckCompleted(boolean hasWebUpdate, boolean hasApkUpdate, int apkVersionCode, String releaseNotes) {
                // 可以在这里处理更新检查完成的逻辑
            }

            @Override
            public void onReloadWebView(String targetUrl) {
                // 重新加载WebView
                runOnUiThread(() -> {
                    // pageUrl is built only for the log line; the actual load goes through
                    // loadLocalPage with the relative target.
                    String pageUrl = "file://" + Config.LOCAL_WEB_PATH + targetUrl;
                    // Cache and history are cleared first, so back navigation cannot return to
                    // pages from before the update.
                    webView.clearCache(true);  // 清除缓存
                    webView.clearHistory();  // 清除历史记录
                    webViewManager.loadLocalPage(targetUrl);
                    Log.d(TAG, "WebView内容已重新加载: " + pageUrl);
                });
            }
        });
        
        // 初始化WebView内容；DEV 模式下加载远程调试地址
        updateManager.initializeWebContent(new IntegratedUpdateManager.WebContentCallback() {
            @Override
            public void onWebContentInitialized(String webPath) {
                Log.d(TAG, "网页内容已初始化: " + webPath);
                // When DEV_WEB_URL is empty, this callback loads nothing itself.
                if (!Config.DEV_WEB_URL.isEmpty()) {
                    Log.d(TAG, "DEV模式：加载远程调试地址 " + Config.DEV_WEB_URL);
                    webViewManager.loadRemoteUrl(Config.DEV_WEB_URL);
                }
            }

            @Override
            public void onWebContentError(String error) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show());
            }
        });
    }
    
    /**
     * 显示整体重启提示对话框
     */
    private void showRestartDialog() {
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle("升级完成，请重启应用")
                    .setPositiveButton("确定", (dialog, which) -> restartApp())
                    .show();
        });
    }
    
    /**
     * 重启应用
     */
    private void restartApp() {
        // Ends the whole process; this method is reached only from the restart dialog's confirm
        // button.
        System.exit(0);
    }
    
    /**
     * 重启MainActivity，用于强制刷新WebView内容
     */
    private void restartMainActivity() {
        // 重置后台时间，避免重复跳转
        backgroundTime = 0;
        
        Intent intent = new Intent(this, MainActivity.class);
        // The new instance is started before this one finishes, so the task is never left without
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first; only at the first page does the task go to the
        // background, without finishing the activity.
        if (webView.canGoBack()) {
            // 如果WebView可以返回，则返回上一页
            webView.goBack();
        } else {
            // 否则将应用退到后台
            moveTaskToBack(true);//设置该activity任务置后
            Toast.makeText(this, "已返回桌面", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 记录应用进入后台的时间
        backgroundTime = System.currentTimeMillis();
        Log.d(TAG, "应用进入后台，记录时间: " + backgroundTime);
    }
        
    @Override
    protected void onResume() {
        super.onResume();
        
        // 检查后台时长
        if (backgroundTime > 0) {
            long backgroundDuration = System.currentTimeMillis() - backgroundTime;
            // Integer division truncates, e.g. 1,230,000 ms (20.5 minutes) logs as 20.
            long minutes = backgroundDuration / 1000 / 60;
            Log.d(TAG, "应用回到前台，后台时长: " + minutes + "分钟");
            
            // 如果后台时间超过15分钟，延迟重启MainActivity
            if (backgroundDuration > 15 * 60 * 1000) {
                // The threshold is 900,000 ms. The restart is posted so it runs after onResume
                // returns, and the early return skips the update check.
                Log.d(TAG, "后台时间超过15分钟，延迟重启MainActivity");
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        restartMainActivity();
                    }
                });
                return;  // 重启后不再执行下面的逻辑
            }
        }
        
        // backgroundTime > 0 excludes the first resume after creation, when the activity has never
        // been paused.
        if (webViewManager.isPageLoaded() && backgroundTime > 0) {
            // 延迟 500ms 检查更新
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // isDownloading is read when the delayed task runs, not when it is posted.
                if (updateManager.isDownloading) {
                    Log.d(TAG, "下载进行中，onResume 不干预");
                    return;
                }
                updateManager.safeCheckUpdate();
            }, 500);
        }
    }
    
    /**
     * 处理权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webViewManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * 处理Activity结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webViewManager.onActivityResult(requestCode, resultCode, data);
    }
}
