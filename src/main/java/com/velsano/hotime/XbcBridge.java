/*
 * Bridges requests from the page in the WebView to native features: QR scanning, network image
 * printing, WeChat sharing, mini-program launch and payment, phone-number auth, clipboard, toasts,
 * and receipt and label Bluetooth printers. The host hands a request URL to handleWebRequest,
 * which reads the type, id and data query parameters, parses data as a JSON array and dispatches
 * on type. Handlers answer through sendSuccessResponse or sendErrorResponse. Both build a JSON
 * object with a numeric status and pass it to respondToWeb, which calls XBC.callback with the
 * request id in the WebView on the UI thread. A Bluetooth scan may first need a permission round
 * trip through the activity, tracked in pendingBtScanId.
 */
package com.velsano.hotime;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.velsano.xbc.BluetoothPrintManager;
import com.velsano.xbc.Config;
import com.velsano.xbc.LabelBluetoothPrintManager;
import com.velsano.xbc.NetworkImagePrintUtil;
import com.velsano.xbc.PhoneAuthManager;
import com.velsano.xbc.QRCodeScanner;
import com.velsano.xbc.WeChatMiniProgramSharing;
import com.velsano.xbc.wxapi.WXPayCallbackHolder;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.smtt.sdk.WebView;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one WebView and one Activity. Every callback it sends is routed back by the
 * string id the page supplied with the request.
 */
public class XbcBridge {
    private static final String TAG = "XbcBridge";
    /**
     * Target of every XBC.callback script built in respondToWeb. The same object is also
     * registered with WXPayCallbackHolder for payment results.
     */
    private final WebView mWebView;
    /**
     * Used both as a Context for services and toasts and as the Activity for runOnUiThread and
     * permission requests.
     */
    private final Activity context;
    /**
     * These are non-zero values for the status field of an error response. sendSuccessResponse
     * always writes 0, so the page can tell failure from success by status alone.
     */
    private static final int METHOD_NOT_FOUND = 2;  // 方法未找到
    private static final int INVALID_PARAMETERS = 3;  // 参数无效
    private static final int EXECUTION_FAILED = 4;  // 执行失败
    private static final int RESPONSE_FAILED = 5;  // 响应发送失败
    private static final int SYSTEM_ERROR = 1; // 系统错误
    private WeChatMiniProgramSharing weChatSharing;
    private final NetworkImagePrintUtil printUtil;
    private QRCodeScanner qrCodeScanner;
    private final BluetoothPrintManager btPrintManager;
    private final LabelBluetoothPrintManager labelPrintManager;

    /**
     * Passed to requestPermissions. handleBtPermissionsResult ignores any result that carries a
     * different code.
     */
    private static final int REQUEST_CODE_BT_PERMISSIONS = 2001;
    /**
     * Holds the id of the one btScan request that is waiting for a permission decision. It is
     * cleared once that decision is handled.
     */
    private String pendingBtScanId = null;

    public XbcBridge(WebView webView, Activity context){
        this.mWebView = webView;
        this.context = context;
        // The WeChat helper is created once here. Sharing, mini-program launch and payment
        // requests all reuse it.
        weChatSharing = new WeChatMiniProgramSharing(context, "YOUR_WECHAT_APP_ID");
        // The print utility only reports through the callback installed below. Its progress and
        // errors reach the user as toasts, not as responses to the page.
        printUtil = new NetworkImagePrintUtil(context);
        // 设置打印回调
        printUtil.setPrintCallback(new NetworkImagePrintUtil.PrintCallback() {
            @Override
            public void onSuccess(String message) {
                // 确保在主线程显示 Toast
                context.runOnUiThread(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onPrintDialogShown(String message) {
                // 确保在主线程显示 Toast
                context.runOnUiThread(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onPrintJobSubmitted(String message) {
                // 确保在主线程显示 Toast
                context.runOnUiThread(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String message) {
                // 确保在主线程显示 Toast
                context.runOnUiThread(() -> {
                    // Errors use the long toast duration, while every other print event uses the
                    // short one.
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                });
            }
        });
        // The scanner, receipt manager and label manager are each created once. They live as long
        // as this bridge, so connection state carries over between requests.
        qrCodeScanner = new QRCodeScanner(context);
        btPrintManager = new BluetoothPrintManager(context);
        labelPrintManager = new LabelBluetoothPrintManager();
    }

    /**
     * Exposes the single scanner created in the constructor to code outside the bridge.
     */
    public QRCodeScanner getQRCodeScanner() {
        return qrCodeScanner;
    }

    /**
     * 处理Web请求
     */
    public void handleWebRequest(String url) {
        // The request arrives as a URL, and every argument travels in its query string. For
        // example, ?type=toast&id=7&data=["hi"] yields type "toast", id "7" and a one-element
        // array.
        Uri uri = Uri.parse(url);
        String type = uri.getQueryParameter("type");
        String id = uri.getQueryParameter("id");
        String data = uri.getQueryParameter("data");

        // Without an id the error still goes out. respondToWeb then formats the null id as the
        // text null inside the callback call.
        if (type == null || id == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid request: Missing type or id");
            return;
        }

        try {
            // parseData is called for every type, including ones that take no arguments. A request
            // with no data parameter, or with data equal to the text null, is rejected here, so
            // callers send at least [].
            JSONArray params = parseData(data);
            if (params == null) {
                sendErrorResponse(id, INVALID_PARAMETERS, "Invalid data format");
                return;
            }

            // 根据不同类型调用相应处理方法
            switch (type) {
                case "version":
                    // The version reply is built from fixed literals and does not read the package
                    // manager.
                    JSONObject versionInfo = new JSONObject();
                    versionInfo.put("version", "2.0.8");
                    versionInfo.put("code", 868);
                    versionInfo.put("hotCode", 0);
                    sendSuccessResponse(id, versionInfo);
                    break;

                case "qrcode":
                    handleQrcodeRequest(id);
                    break;

                case "printImage":
                    handlePrintImageRequest(id, params);
                    break;

                case "shareToWXMiniProgram":
                    handleShareToWXMiniProgramRequest(id, params);
                    break;

                case "shareImgWX":
                    handleShareImgWXRequest(id, params);
                    break;

                case "toast":
                    handleToastRequest(id, params);
                    break;

                case "phoneAuth":
                    handlePhoneAuthRequest(id);
                    break;

                case "openWxMiniProgram":
                    handleOpenWxMiniProgramRequest(id, params);
                    break;

                case "copyText":
                    handleCopyTextRequest(id, params);
                    break;

                case "btScan":
                    handleBtScanRequest(id);
                    break;

                case "btConnect":
                    handleBtConnectRequest(id, params);
                    break;

                case "btDisconnect":
                    handleBtDisconnectRequest(id, params);
                    break;

                case "btStatus":
                    handleBtStatusRequest(id);
                    break;

                case "btPrint":
                    handleBtPrintRequest(id, params);
                    break;

                case "btTestPrint":
                    handleBtTestPrintRequest(id);
                    break;

                case "btLabelPrint":
                    handleBtLabelPrintRequest(id, params);
                    break;

                case "btLabelTestPrint":
                    handleBtLabelTestPrintRequest(id);
                    break;

                case "wechatPay":
                    handleWechatPayRequest(id, params);
                    break;

                default:
                    sendErrorResponse(id, METHOD_NOT_FOUND, "Unknown request type");
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling web request: " + e.getMessage(), e);
            Log.e(TAG, "Request type: " + type + ", ID: " + id);
            Log.e(TAG, "Stack trace:", e);
            sendErrorResponse(id, SYSTEM_ERROR, "Internal error occurred: " + e.getMessage());
        }
    }


    private void handleQrcodeRequest(String id) {
        // Each of the three scanner outcomes produces exactly one response for this id. Cancel is
        // reported as EXECUTION_FAILED, not as a separate status.
        qrCodeScanner.startScan(new QRCodeScanner.QRCodeCallback() {
            @Override
            public void onSuccess(String result) {
                sendSuccessResponse(id, result);
            }

            @Override
            public void onFailure(String error) {
                sendErrorResponse(id, EXECUTION_FAILED, error);
            }

            @Override
            public void onCancel() {
                sendErrorResponse(id, EXECUTION_FAILED, "扫描被取消");
            }
        });
    }

    private void handlePrintImageRequest(String id, JSONArray params) {
        // optString with a null fallback gives null when the array has no first element, which is
        // what the check below catches.
        String url = params.optString(0, null);
        if (url == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing image url");
            return;
        }
        printUtil.printNetworkImage(url, "打印");
    }

    private void handleShareToWXMiniProgramRequest(String id, JSONArray params) throws JSONException {
        // getJSONObject throws on a missing or non-object element. The exception then propagates
        // to handleWebRequest rather than reaching the null check below.
        JSONObject reqData = params.getJSONObject(0);
        if (reqData == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing reqData");
            return;
        }
        if (!weChatSharing.isWeChatInstalled()) {
            Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        // path, title and img are required, and getString throws if any is absent. description
        // falls back to title, and the web page URL always comes from Config.BASE_URL rather than
        // from the request.
        String path = reqData.getString("path");
        String webpageUrl = Config.BASE_URL;
        String title = reqData.getString("title");
        String description = reqData.optString("description", title);
        String thumbImage = reqData.getString("img");
        weChatSharing.shareMiniProgram(
            "YOUR_MINI_PROGRAM_ID",
            path,
            webpageUrl,
            title,
            description,
            thumbImage,
            SendMessageToWX.Req.WXSceneSession  // 分享到微信好友
        );
    }

    private void handleShareImgWXRequest(String id, JSONArray params) {
        String url = params.optString(0, null);
        if (url == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing image url");
            return;
        }
        // The share outcome is reported asynchronously through ImageShareUtil's callback.
        // onSuccess sends the plain string Success as data.
        ImageShareUtil.shareImageAuto(url, context, new ImageShareUtil.ShareCallback() {
            @Override
            public void onSuccess() {
                sendSuccessResponse(id, "Success");
            }
            @Override
            public void onFailure(String error) {
                sendErrorResponse(id, EXECUTION_FAILED, error);
            }
        });
    }

    private void handleToastRequest(String id, JSONArray params) {
        String message = params.optString(0, null);
        if (message == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing toast message");
            return;
        }
        
        // 在主线程中显示Toast
        context.runOnUiThread(() -> {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                sendSuccessResponse(id, "Toast displayed successfully");
            } catch (Exception e) {
                Log.e(TAG, "Failed to display toast: " + e.getMessage(), e);
                sendErrorResponse(id, EXECUTION_FAILED, "Failed to display toast");
            }
        });
    }

    private void handlePhoneAuthRequest(String id) {
        // A failure response folds the SDK's error code and message into one string, so the page
        // sees both in the error field.
        PhoneAuthManager.getToken(context, new PhoneAuthManager.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                sendSuccessResponse(id, token);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                sendErrorResponse(id, EXECUTION_FAILED, "号码认证失败[" + errorCode + "]: " + errorMessage);
            }
        });
    }

    private void handleOpenWxMiniProgramRequest(String id, JSONArray params) throws JSONException {
        if (params == null || params.length() == 0) {
            sendErrorResponse(id, INVALID_PARAMETERS, "openWxMiniProgram: Missing data");
            return;
        }

        // The first element must be an object with a path string. Missing either throws
        // JSONException, which handleWebRequest reports as SYSTEM_ERROR.
        JSONObject data = params.getJSONObject(0);
        String path = data.getString("path");

        // 处理可选的 params 参数
        JSONObject paramsObj = data.optJSONObject("params");
        // The query string is appended only when params has at least one key. An empty or absent
        // object leaves the path untouched.
        if (paramsObj != null && paramsObj.length() > 0) {
            StringBuilder queryParams = new StringBuilder();
            queryParams.append("?");

            // 遍历 params 对象的所有键值对
            Iterator<String> keys = paramsObj.keys();
            boolean first = true;
            while (keys.hasNext()) {
                String key = keys.next();
                if (!first) {
                    queryParams.append("&");
                }
                String value;
                try {
                    value = java.net.URLEncoder.encode(paramsObj.getString(key), "UTF-8");
                } catch (Exception e) {
                    // If encoding throws, the raw value is appended in its place, so the key is
                    // never dropped.
                    value = paramsObj.getString(key);
                }
                queryParams.append(key).append("=").append(value);
                first = false;
            }
            path += queryParams;
        }

        Log.d(TAG, "openWxMiniProgram path: " + path);

        // openMiniProgram's boolean decides the reply. A successful launch sends a success with
        // null data, which JSONObject.put turns into a response with no data key.
        if(weChatSharing.openMiniProgram("YOUR_MINI_PROGRAM_ID", path)) {
            sendSuccessResponse(id, null);
        } else {
            sendErrorResponse(id, EXECUTION_FAILED, "发送请求失败，请确认已安装微信且已授权拉起小程序");
        }
    }

    private void handleCopyTextRequest(String id, JSONArray params) {
        // copyText never calls sendSuccessResponse or sendErrorResponse. Every outcome in this
        // method, including bad input, is only written to the log.
        if (params == null || params.length() == 0) {
            Log.e(TAG, "copyText: Missing data");
            return;
        }

        try {
            // get(0) returns the raw element, so strings, numbers, booleans, nested objects and
            // arrays all reach convertToText. A JSON null element arrives as JSONObject.NULL and
            // ends up as the text null.
            Object data = params.get(0);
            String text = convertToText(data);
            
            // Empty text stops the copy, so an empty string, an empty input or a conversion
            // failure all leave the clipboard unchanged.
            if (text == null || text.isEmpty()) {
                Log.e(TAG, "copyText: Converted text is empty");
                return;
            }

            // 在主线程中执行剪贴板操作
            context.runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                    Log.d(TAG, "copyText: Text copied successfully");
                } else {
                    Log.e(TAG, "copyText: ClipboardManager is null");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "copyText: Error copying text: " + e.getMessage(), e);
        }
    }

    /**
     * 将任意类型的数据转换为文本
     * @param data 待转换的数据（可能是 JSONObject, JSONArray, 字符串, 或其他类型）
     * @return 转换后的文本，如果转换失败则返回空字符串
     */
    private String convertToText(Object data) {
        // The checks run from most to least specific. Strings pass through unchanged, numbers and
        // booleans use String.valueOf, JSON containers use their compact toString, and Map or
        // Collection values are wrapped as JSON. Anything else falls back to toString.
        if (data == null) {
            return "";
        }

        // 如果已经是字符串类型，直接返回
        if (data instanceof String) {
            return (String) data;
        }

        // 如果是数字类型，转换为字符串
        if (data instanceof Number) {
            return String.valueOf(data);
        }

        // 如果是布尔类型，转换为字符串
        if (data instanceof Boolean) {
            return String.valueOf(data);
        }

        // 如果是 JSONObject 或 JSONArray，使用 toString()
        if (data instanceof JSONObject || data instanceof JSONArray) {
            try {
                return data.toString();
            } catch (Exception e) {
                Log.e(TAG, "convertToText: Error converting JSON to string: " + e.getMessage());
                return "";
            }
        }

        // 其他类型，尝试转换为 JSON 字符串
        try {
            if (data instanceof Map) {
                return new JSONObject((Map<?, ?>) data).toString();
            }
            if (data instanceof Collection) {
                return new JSONArray((Collection<?>) data).toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "convertToText: Could not convert to JSON, using toString: " + e.getMessage());
        }

        // 最后兜底：使用 toString()
        try {
            return data.toString();
        } catch (Exception e) {
            Log.e(TAG, "convertToText: Error converting to string: " + e.getMessage());
            return "";
        }
    }

    /**
     * 发送成功响应
     */
    private void sendSuccessResponse(String id, Object data) {
        // The success shape is {"status":0,"data":...}. Because put with a null value removes the
        // key, a null data argument leaves only status.
        JSONObject response = new JSONObject();
        try {
            response.put("status", 0);
            response.put("data", data);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create success response: " + e.getMessage(), e);
            // If building the success object fails, the page still gets one reply for this id, as
            // RESPONSE_FAILED.
            sendErrorResponse(id, RESPONSE_FAILED, "Failed to create success response");
            return;
        }
        respondToWeb(id, response.toString());
    }

    /**
     * 发送错误响应
     */
    private void sendErrorResponse(String id, int status, String error) {
        // The error shape is {"status":code,"error":message}. It is sent even if a put fails, so
        // the page is never left without a reply from this path.
        JSONObject response = new JSONObject();
        try {
            response.put("status", status);
            response.put("error", error);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create error response: " + e.getMessage(), e);
        }
        respondToWeb(id, response.toString());
    }

    /**
     * 解析JSON字符串
     */
    private JSONArray parseData(String data) {
        // Returning null both for absent input and for unparseable JSON lets handleWebRequest
        // reject the two cases with the same INVALID_PARAMETERS reply.
        if (data == null || "null".equals(data)) {
            return null;
        }
        try {
            return new JSONArray(data);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse data: " + e.getMessage(), e);
            return null;
        }
    }


    /**
     * 通过 XBC.callback 将结果返回给网页
     */
    private void respondToWeb(String id, String data) {
        // 转义 id，避免其内容跳出 JS 字符串字面量
        String safeId = id != null ? id.replace("\\", "\\\\").replace("'", "\\'") : null;
        // Backslashes are doubled before quotes are escaped. Reversing the order would double the
        // backslash just added for a quote, so an id like a'b must become a\'b. The data argument
        // is inserted as raw JSON, which is valid as a script expression.
        String js = String.format("javascript:XBC.callback('%s', %s)", safeId, data);
        // loadUrl must run on the UI thread, and responses can originate on SDK or Bluetooth
        // callback threads.
        context.runOnUiThread(() -> mWebView.loadUrl(js));
    }

    // =========================================================================
    // 蓝牙打印相关方法
    // =========================================================================

    /** 处理蓝牙权限结果回调 */
    public boolean handleBtPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_BT_PERMISSIONS) return false;
        // An empty grantResults array, which a cancelled request produces, counts as not granted.
        boolean allGranted = grantResults.length > 0;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; }
        }
        Log.d(TAG, "handleBtPermissionsResult allGranted=" + allGranted);
        if (allGranted && pendingBtScanId != null) {
            // The id is copied and the field cleared before scanning, so a later permission result
            // cannot resume the same request again.
            String id = pendingBtScanId;
            pendingBtScanId = null;
            doScanBluetooth(id);
        } else if (!allGranted && pendingBtScanId != null) {
            sendErrorResponse(pendingBtScanId, EXECUTION_FAILED, "蓝牙权限被拒绝，请在设置中手动授权");
            pendingBtScanId = null;
        }
        return true;
    }

    private void handleBtScanRequest(String id) {
        // When permission is missing, the scan is deferred. The id is stored and
        // handleBtPermissionsResult later continues with doScanBluetooth or sends a denial error.
        if (!btPrintManager.hasBluetoothPermission()) {
            pendingBtScanId = id;
            String[] perms;
            // On Android 12 and above, scanning and connecting need the runtime permissions
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT along with location. Older versions only need
            // fine location for discovery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                perms = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                };
            } else {
                perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            }
            ActivityCompat.requestPermissions(context, perms, REQUEST_CODE_BT_PERMISSIONS);
            return;
        }
        doScanBluetooth(id);
    }

    private void doScanBluetooth(String id) {
        // Devices are reported through onDevicesFound as a list of name, MAC and RSSI entries.
        // onScanFinished only logs, so the page's reply comes from onDevicesFound or onScanError.
        btPrintManager.scanDevices(new BluetoothPrintManager.ScanCallback() {
            @Override public void onDevicesFound(List<BluetoothPrintManager.BtDevice> devices) {
                try {
                    JSONArray arr = new JSONArray();
                    for (BluetoothPrintManager.BtDevice d : devices) {
                        JSONObject dev = new JSONObject();
                        // A device with no advertised name is sent as an empty string rather than
                        // null, so the name key is always present.
                        dev.put("name", d.name != null ? d.name : "");
                        dev.put("mac", d.mac);
                        dev.put("rssi", d.rssi);
                        arr.put(dev);
                    }
                    JSONObject result = new JSONObject();
                    result.put("devices", arr);
                    sendSuccessResponse(id, result);
                } catch (JSONException e) {
                    Log.e(TAG, "btScan response error", e);
                }
            }
            @Override public void onScanFinished() {
                Log.d(TAG, "btScan: scan finished");
            }
            @Override public void onScanError(String error) {
                sendErrorResponse(id, EXECUTION_FAILED, error);
            }
        });
    }

    private void handleBtConnectRequest(String id, JSONArray params) {
        try {
            JSONObject d = params.getJSONObject(0);
            String mac = d.optString("mac", "");
            // The address is read from mac and, when that is empty, from uuid. For example
            // {"uuid":"X"} connects to X.
            if (mac.isEmpty()) mac = d.optString("uuid", "");
            if (mac.isEmpty()) {
                sendErrorResponse(id, INVALID_PARAMETERS, "Missing mac address");
                return;
            }
            String category = d.optString("category", "receipt");
            // Only the exact category label goes to the label manager. Any other value, including
            // a misspelling, falls through to the receipt manager.
            if ("label".equals(category)) {
                labelPrintManager.connect(mac, new LabelBluetoothPrintManager.ConnectCallback() {
                    @Override public void onConnected(String dmac, String name) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("mac", dmac);
                            result.put("name", name != null ? name : "");
                            result.put("category", "label");
                            sendSuccessResponse(id, result);
                        } catch (JSONException e) {
                            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                        }
                    }
                    @Override public void onFailed(String error) {
                        sendErrorResponse(id, EXECUTION_FAILED, error);
                    }
                });
                return;
            }
            btPrintManager.connect(mac, new BluetoothPrintManager.ConnectCallback() {
                @Override public void onConnected(String dmac, String name) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("mac", dmac);
                        result.put("name", name != null ? name : "");
                        result.put("category", "receipt");
                        sendSuccessResponse(id, result);
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }
                @Override public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
        } catch (JSONException e) {
            // A missing or non-object first element is reported as INVALID_PARAMETERS here, not
            // SYSTEM_ERROR as in handleWebRequest.
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid params: " + e.getMessage());
        }
    }

    private void handleBtDisconnectRequest(String id, JSONArray params) {
        // The category defaults to all. A parse failure is ignored and keeps that default, so
        // malformed input disconnects both printers.
        String category = "all";
        try {
            if (params != null && params.length() > 0) {
                category = params.getJSONObject(0).optString("category", "all");
            }
        } catch (JSONException ignored) {
        }
        if ("label".equals(category)) {
            labelPrintManager.disconnect();
        } else if ("receipt".equals(category)) {
            btPrintManager.disconnect();
        } else {
            btPrintManager.disconnect();
            labelPrintManager.disconnect();
        }
        // The reply always says connected false, whichever managers were disconnected and whether
        // they had been connected.
        try {
            JSONObject result = new JSONObject();
            result.put("connected", false);
            sendSuccessResponse(id, result);
        } catch (JSONException e) {
            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
        }
    }

    private void handleBtStatusRequest(String id) {
        try {
            // The status getters are read fresh for each field. A change in connection state
            // between calls could mix values from before and after it.
            JSONObject receipt = new JSONObject();
            receipt.put("connected", btPrintManager.isConnected());
            receipt.put("mac", btPrintManager.getConnectedMac() != null ? btPrintManager.getConnectedMac() : "");
            receipt.put("name", btPrintManager.getConnectedName() != null ? btPrintManager.getConnectedName() : "");

            JSONObject label = new JSONObject();
            label.put("connected", labelPrintManager.isConnected());
            label.put("mac", labelPrintManager.getConnectedMac() != null ? labelPrintManager.getConnectedMac() : "");
            label.put("name", labelPrintManager.getConnectedName() != null ? labelPrintManager.getConnectedName() : "");

            JSONObject result = new JSONObject();
            result.put("receipt", receipt);
            result.put("label", label);
            // 兼容旧字段，等同于小票
            result.put("connected", btPrintManager.isConnected());
            result.put("mac", btPrintManager.getConnectedMac() != null ? btPrintManager.getConnectedMac() : "");
            result.put("name", btPrintManager.getConnectedName() != null ? btPrintManager.getConnectedName() : "");
            sendSuccessResponse(id, result);
        } catch (JSONException e) {
            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
        }
    }

    private void handleBtPrintRequest(String id, JSONArray params) {
        try {
            JSONObject d = params.getJSONObject(0);
            // image must be a non-empty string, and an absent key falls back to the empty string.
            // The image data is passed to printBase64Image unchanged.
            String image = d.optString("image", "");
            if (image.isEmpty()) {
                sendErrorResponse(id, INVALID_PARAMETERS, "Missing image data");
                return;
            }
            // The receipt print is submitted through LabelBluetoothPrintManager's static print
            // queue instead of running on the calling thread. The page's reply is sent from the
            // print callback.
            LabelBluetoothPrintManager.runOnPrintQueue(() -> {
                btPrintManager.printBase64Image(image, new BluetoothPrintManager.PrintCallback() {
                    @Override public void onSuccess() {
                        try {
                            sendSuccessResponse(id, new JSONObject().put("printed", true));
                        } catch (JSONException e) {
                            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                        }
                    }
                    @Override public void onFailed(String error) {
                        sendErrorResponse(id, EXECUTION_FAILED, error);
                    }
                });
            });
        } catch (JSONException e) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid params: " + e.getMessage());
        }
    }

    /**
     * 处理 wechatPay 请求：拉起微信支付
     *
     * 入参格式（data 参数为 JSONArray，params[0] 为 JSONObject）：
     * {
     *   "appid": "微信开放平台应用 appId",
     *   "partnerid": "微信商户号",
     *   "prepayid": "预支付交易会话 ID",
     *   "package": "Sign=WXPay",
     *   "noncestr": "随机字符串",
     *   "timestamp": "时间戳",
     *   "sign": "签名"
     * }
     *
     * @param id     web 通道请求 id
     * @param params web 参数数组
     */
    private void handleWechatPayRequest(String id, JSONArray params) {
        if (params == null || params.length() == 0) {
            sendErrorResponse(id, INVALID_PARAMETERS, "wechatPay: Missing data");
            return;
        }
        try {
            JSONObject d = params.getJSONObject(0);

            // 组装 PayReq
            PayReq request = new PayReq();
            request.appId = d.optString("appid", "");
            request.partnerId = d.optString("partnerid", "");
            request.prepayId = d.optString("prepayid", "");
            // package defaults to Sign=WXPay and is the only field not checked for emptiness
            // below.
            request.packageValue = d.optString("package", "Sign=WXPay");
            request.nonceStr = d.optString("noncestr", "");
            request.timeStamp = d.optString("timestamp", "");
            request.sign = d.optString("sign", "");

            // Only a masked form of the signature is logged. A 10-character sign ABCDEFGHIJ logs
            // as ABCD****GHIJ, and any sign of 8 or fewer characters logs as ****.
            String safeSign = request.sign.length() > 8
                ? request.sign.substring(0, 4) + "****" + request.sign.substring(request.sign.length() - 4)
                : "****";
            Log.d(TAG, String.format(
                "wechatPay params appId=%s partnerId=%s prepayId=%s package=%s nonceStr=%s timeStamp=%s signMask=%s",
                request.appId, request.partnerId, request.prepayId, request.packageValue,
                request.nonceStr, request.timeStamp, safeSign));

            // 基础参数校验
            if (request.appId.isEmpty() || request.partnerId.isEmpty() || request.prepayId.isEmpty()
                || request.nonceStr.isEmpty() || request.timeStamp.isEmpty() || request.sign.isEmpty()) {
                sendErrorResponse(id, INVALID_PARAMETERS, "wechatPay: missing required pay params");
                return;
            }

            // 登记 id，等待微信回调
            WXPayCallbackHolder.set(id, mWebView);

            // 拉起微信支付
            boolean sent = weChatSharing.sendPayReq(request);
            Log.d(TAG, String.format("wechatPay sendReq result=%s id=%s", sent, id));
            if (!sent) {
                WXPayCallbackHolder.consumeId();
                sendErrorResponse(id, EXECUTION_FAILED,
                    "发起微信支付失败，请确认已安装微信并已完成开放平台签名配置");
            }
        } catch (JSONException e) {
            String msg = e.getMessage() != null ? e.getMessage() : "unknown";
            Log.e(TAG, String.format("wechatPay parse params exception: %s", msg), e);
            sendErrorResponse(id, INVALID_PARAMETERS, "wechatPay: invalid params: " + msg);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "unknown";
            Log.e(TAG, String.format("wechatPay unexpected exception: %s", msg), e);
            sendErrorResponse(id, SYSTEM_ERROR, "wechatPay internal error: " + msg);
        }
    }

    private void handleBtTestPrintRequest(String id) {
        // The receipt test page goes through the same static print queue as handleBtPrintRequest.
        LabelBluetoothPrintManager.runOnPrintQueue(() -> {
            btPrintManager.printTestPage(new BluetoothPrintManager.PrintCallback() {
                @Override public void onSuccess() {
                    try {
                        sendSuccessResponse(id, new JSONObject().put("printed", true));
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }
                @Override public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
        });
    }

    private void handleBtLabelPrintRequest(String id, JSONArray params) {
        try {
            JSONObject d = params.getJSONObject(0);
            // The whole first object is passed to printLabels unchanged. This method does not read
            // or validate its fields, and the reply comes from the label print callback.
            labelPrintManager.printLabels(d, new LabelBluetoothPrintManager.PrintCallback() {
                @Override public void onSuccess() {
                    try {
                        sendSuccessResponse(id, new JSONObject().put("printed", true));
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }
                @Override public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
        } catch (JSONException e) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid params: " + e.getMessage());
        }
    }

    private void handleBtLabelTestPrintRequest(String id) {
        // Label test printing has no native implementation here. Every call returns
        // INVALID_PARAMETERS, telling the page to send a test payload through btLabelPrint
        // instead.
        sendErrorResponse(id, INVALID_PARAMETERS, "请使用 btLabelPrint 并传入测试 payload");
    }

}
