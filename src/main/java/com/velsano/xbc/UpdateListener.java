package com.velsano.xbc;

import java.io.File;

import org.json.JSONObject;

/**
 * 更新监听器接口
 * 用于通知更新过程中的各种事件
 */
public interface UpdateListener {
    
    /**
     * WebView更新成功
     */
    void onWebUpdateSuccess();
    
    /**
     * 更新开始
     */
    default void onUpdateStarted() {}

    /**
     * APK下载成功，准备安装
     * 
     * @param apkFile 下载的APK文件
     */
    void onApkUpdateSuccess(File apkFile);
    
    /**
     * 更新检查完成
     * 
     * @param hasWebUpdate 是否有网页更新
     * @param hasApkUpdate 是否有 APK 更新
     * @param apkVersionCode APK 版本号
     * @param releaseNotes 更新说明
     */
    void onUpdateCheckCompleted(boolean hasWebUpdate, boolean hasApkUpdate, int apkVersionCode, String releaseNotes);
    
    /**
     * 更新失败
     * 
     * @param errorMessage 错误信息
     */
    void onUpdateFailure(String errorMessage);
    
    /**
     * 显示更新对话框
     * 
     * @param updateInfo 更新信息
     */
    default void onShowUpdateDialog(JSONObject updateInfo) {}
    
    /**
     * 下载进度
     * @param progress 下载百分比
     */
    void onDownloadProgress(int progress);
    
    /**
     * 重新加载WebView
     * 
     * @param url 要加载的URL
     */
    default void onReloadWebView(String url) {}
}
