/*
 * Runs QR code scans through ZXing's IntentIntegrator with a custom capture activity, asking for
 * the camera permission first when it is missing. The host Activity must forward its activity
 * results to handleActivityResult and its permission results to handlePermissionResult. Each
 * returns true when it has consumed the request code. The callback passed to startScan is kept in
 * a field and reused when a permission grant restarts the scan.
 */
package com.velsano.xbc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 二维码扫描工具类
 * 使用ZXing库实现二维码扫描功能
 */
public class QRCodeScanner {
    private static final String TAG = "QRCodeScanner";
    
    // 请求码
    private static final int QR_CODE_SCAN_REQUEST_CODE = 1002;
    /**
     * Kept distinct from the scan code so the two forwarding methods can tell their results apart.
     */
    private static final int QR_CODE_PERMISSION_REQUEST_CODE = 1003;
    
    // 扫描结果回调接口
    public interface QRCodeCallback {
        void onSuccess(String result);
        void onCancel();
        void onFailure(String error);
    }
    
    private final Activity activity;
    /**
     * Replaced on every startScan call and read by both result handlers.
     */
    private QRCodeCallback callback;
    
    public QRCodeScanner(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * 启动二维码扫描
     * 
     * @param callback 扫描结果回调
     */
    public void startScan(QRCodeCallback callback) {
        // Stored before the permission check so handlePermissionResult can restart the scan with
        // the same callback.
        this.callback = callback;
        Log.d(TAG, "开始扫描二维码");
        
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "相机权限未授予，请求权限");
            // The method returns without scanning; the outcome arrives later through
            // handlePermissionResult.
            ActivityCompat.requestPermissions(activity, 
                    new String[]{Manifest.permission.CAMERA}, 
                    QR_CODE_PERMISSION_REQUEST_CODE);
            Toast.makeText(activity, "需要相机权限才能扫描二维码", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Log.d(TAG, "相机权限已授予，开始配置扫描器");
        }
        
        try {
            // 配置扫码器
            final IntentIntegrator integrator = new IntentIntegrator(activity);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt("请将二维码放入框内扫描");
            integrator.setCameraId(0);
            integrator.setBeepEnabled(true);
            integrator.setBarcodeImageEnabled(true);
            integrator.setOrientationLocked(false);
            integrator.setCaptureActivity(CustomCaptureActivity.class);
            // Must match the code that handleActivityResult checks, or results will not be
            // recognized.
            integrator.setRequestCode(QR_CODE_SCAN_REQUEST_CODE);
            
            Log.d(TAG, "扫描器配置完成，开始扫描");
            // 启动扫码
            integrator.initiateScan();
        } catch (Exception e) {
            Log.e(TAG, "启动扫描失败: " + e.getMessage(), e);
            if (callback != null) {
                callback.onFailure("启动扫描失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 处理扫描结果
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are not the scanner's. This method then returns false
        // so the host can handle them.
        if (requestCode != QR_CODE_SCAN_REQUEST_CODE) {
            return false;
        }
        // 处理扫描结果
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
        if (result != null) {
            // Null contents is treated as a cancel, and the result is still consumed.
            if (result.getContents() == null) {
                Log.d(TAG, "扫描被取消");
                if (callback != null) {
                    callback.onCancel();
                }
                return true;
            } else {
                String scannedData = result.getContents();
                Log.d(TAG, "扫描成功: " + scannedData);
                if (callback != null) {
                    callback.onSuccess(scannedData);
                }
                return true;
            }
        }
        // A null parse result returns false, so the host may handle the result itself.
        return false;
    }
    
    /**
     * 处理权限请求结果
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == QR_CODE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，重新启动扫描
                Log.d(TAG, "相机权限已授予，重新开始扫描");
                // The permission is now granted, so this call goes straight on to configure and
                // launch the scanner.
                startScan(callback);
            } else {
                Log.d(TAG, "相机权限被拒绝");
                if (callback != null) {
                    callback.onFailure("相机权限被拒绝");
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * 获取扫描请求码
     */
    public static int getScanRequestCode() {
        // Exposed so the host can route results by request code.
        return QR_CODE_SCAN_REQUEST_CODE;
    }
    
    /**
     * 获取权限请求码
     */
    public static int getPermissionRequestCode() {
        return QR_CODE_PERMISSION_REQUEST_CODE;
    }
}
