/*
 * Turns the barcode-scanner capture screen into a portrait-only screen with a close button in the
 * top-right corner. onCreate lets the parent class build the scanner first, then queues the button
 * build onto the decor view so it runs later on the UI thread. The button is a 48dp frame holding
 * a white close icon, placed using the screen width, the status bar height and fixed 20dp margins;
 * tapping it finishes the activity. If building the button fails, the error is only logged and the
 * scanner keeps working without it.
 */
package com.velsano.xbc;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CustomCaptureActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent must create its scanner views first, because the button is added later as the
        // decor view's last child and so draws above them.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        addCloseButton();
    }

    private void addCloseButton() {
        try {
            // Posting defers the build to a later message on the UI thread, after onCreate has
            // returned and the window's decor view is set up.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    addCloseButtonToDecorView();
                }
            });
        } catch (Exception e) {
            Log.e("CustomCaptureActivity", "添加关闭按钮失败: " + e.getMessage(), e);
        }
    }

    private void addCloseButtonToDecorView() {
        try {
            View decorView = getWindow().getDecorView();
            // The cast is guarded, so if the decor view is not a ViewGroup, nothing is added and
            // nothing is logged.
            if (decorView instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) decorView;

                // 创建关闭按钮
                FrameLayout closeBtnContainer = new FrameLayout(this);

                // 设置按钮尺寸和内边距
                int padding = dpToPx(8);  // 8dp内边距
                int btnSize = dpToPx(48); // 48dp总大小

                closeBtnContainer.setPadding(padding, padding, padding, padding);
                // The 48dp square includes the 8dp padding on each side, leaving a 32dp inner area
                // for the 24dp icon centred in it.
                closeBtnContainer.setLayoutParams(new ViewGroup.LayoutParams(btnSize, btnSize));

                // 获取状态栏高度，确保按钮不被状态栏遮挡
                int statusBarHeight = getStatusBarHeight();

                // 设置位置到右上角
                closeBtnContainer.setX(getResources().getDisplayMetrics().widthPixels - btnSize - dpToPx(20));
                // Position comes from setX/setY rather than layout margins. At density 2.0 on a
                // 1080px-wide screen, X = 1080 - 96 - 40 = 944px; with a 48px status bar, Y = 48 +
                // 40 = 88px, so the button sits below the status bar.
                closeBtnContainer.setY(statusBarHeight + dpToPx(20));  // 状态栏高度 + 20dp边距

                // 日志记录位置信息（方便调试）
                Log.d("CustomCaptureActivity",
                        "按钮位置设置: 右上角, X=" + closeBtnContainer.getX() + "px, Y=" + closeBtnContainer.getY() + "px");
                Log.d("CustomCaptureActivity",
                        "屏幕宽度=" + getResources().getDisplayMetrics().widthPixels + "px, " +
                                "状态栏高度=" + statusBarHeight + "px, " +
                                "按钮宽度=" + btnSize + "px");

                // 创建按钮图标
                ImageView closeIcon = new ImageView(this);
                closeIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                closeIcon.setColorFilter(Color.WHITE); // 白色图标
                // Scaling enlarges only the drawn icon, to about 28.8dp, without changing its 24dp
                // layout box.
                closeIcon.setScaleX(1.2f);  // 图标放大1.2倍
                closeIcon.setScaleY(1.2f);

                // 设置图标位置居中
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                        dpToPx(24), dpToPx(24));  // 24dp图标大小
                iconParams.gravity = Gravity.CENTER;
                closeIcon.setLayoutParams(iconParams);

                closeBtnContainer.addView(closeIcon);

                // 设置点击事件
                closeBtnContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 点击关闭按钮，返回上一个页面
                        finish();
                    }
                });

                // 将按钮添加到界面
                parent.addView(closeBtnContainer);
                Log.d("CustomCaptureActivity", "关闭按钮添加成功");
            }
        } catch (Exception e) {
            Log.e("CustomCaptureActivity", "添加关闭按钮到DecorView失败: " + e.getMessage(), e);
        }
    }

    // dp转px的方法
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 20dp at density 2.625 is 52.5, which becomes 53px.
        return Math.round(dp * density);
    }

    // 获取状态栏高度
    private int getStatusBarHeight() {
        int result = 0;
        // If the platform dimension is not found, the id is 0 and the height stays 0, so the
        // button sits just 20dp from the top.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
