/*
 * Shares WeChat mini-program cards, opens mini-programs and forwards payment requests through one
 * IWXAPI that the constructor creates and registers with the given app ID. shareMiniProgram fills
 * a WXMiniProgramObject and WXMediaMessage on the calling thread, then hands the message to
 * SetThumbnailTask. That task downloads and crops the thumbnail in the background and, back on the
 * main thread, attaches JPEG bytes and sends the request. Each public entry point shows a toast
 * instead of sending when WeChat is not installed. The stored Context is used for toasts and for
 * loading the fallback thumbnail, so it must stay valid while a share is pending.
 */
package com.velsano.xbc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 微信开放平台小程序分享工具类
 */
public class WeChatMiniProgramSharing {
    private static final String TAG = "WeChatMiniProgramSharing";
    /**
     * Upper bound in bytes for thumbData; compressBitmap lowers JPEG quality until the encoded
     * image fits or the quality floor is reached.
     */
    private static final int MAX_THUMB_DATA_SIZE = 31000; // 32KB - 1KB 预留
    private static final int THUMB_SIZE = 1200; // 缩略图大小

    /**
     * Created once in the constructor and used for sharing, launching and payment alike.
     */
    private IWXAPI wxApi;
    private Context context;
    private String appId;

    public WeChatMiniProgramSharing(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        registerToWeChat();
    }

    /**
     * 注册到微信
     */
    private void registerToWeChat() {
        // The third argument turns on the SDK's signature check, and registerApp announces the app
        // ID to WeChat before any request is sent.
        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);
    }

    /**
     * 检查微信是否已安装
     * @return 如果微信已安装返回true，否则返回false
     */
    public boolean isWeChatInstalled() {
        return wxApi.isWXAppInstalled();
    }

    /**
     * 分享小程序
     * @param miniProgramId 小程序原始ID
     * @param miniProgramPath 小程序页面路径（带参数）
     * @param webPageUrl 兼容低版本微信的网页链接
     * @param title 分享标题
     * @param description 分享描述
     * @param thumbUrl 缩略图URL
     * @param scene 分享目标：SendMessageToWX.Req.WXSceneSession（会话）或 SendMessageToWX.Req.WXSceneTimeline（朋友圈）
     */
    public void shareMiniProgram(String miniProgramId,
                                String miniProgramPath,
                                String webPageUrl,
                                String title,
                                String description,
                                String thumbUrl,
                                int scene) {
        // Returning here means no message is built and no background download starts.
        if (!isWeChatInstalled()) {
            Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建小程序对象
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webPageUrl;
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE; // 正式版
        miniProgramObj.userName = miniProgramId;
        miniProgramObj.path = miniProgramPath;

        // 创建消息
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        msg.description = description;

        // 下载并设置缩略图
        new SetThumbnailTask(msg, scene).execute(thumbUrl);
    }

    /**
     * 异步设置缩略图的任务
     */
    private class SetThumbnailTask extends AsyncTask<String, Void, byte[]> {
        private WXMediaMessage msg;
        private int scene;

        SetThumbnailTask(WXMediaMessage msg, int scene) {
            this.msg = msg;
            this.scene = scene;
        }

        @Override
        protected byte[] doInBackground(String... params) {
            // Only the first URL is used; a null bitmap or any exception gives null, which
            // onPostExecute treats as a failed download.
            String thumbUrl = params[0];
            try {
                // 下载图片
                Bitmap bitmap = downloadImage(thumbUrl);
                if (bitmap != null) {
                    // 压缩图片到32KB以内
                    return compressBitmap(bitmap);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error downloading thumbnail: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(byte[] thumbData) {
            // Runs on the main thread. A null array falls back to the bundled drawable, and if
            // that also fails, thumbData stays unset and the request is still sent.
            if (thumbData != null) {
                msg.thumbData = thumbData;
            } else {
                // 如果下载失败，使用默认图标
                try {
                    Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.logo216216);
                    msg.thumbData = compressBitmap(defaultBitmap);
                } catch (Exception e) {
                    Log.e(TAG, "Error setting default thumbnail: " + e.getMessage());
                }
            }

            // 发送分享请求
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("miniProgram");
            req.message = msg;
            req.scene = scene;

            // False here is shown as a toast; WeChat's own share result arrives later through the
            // WXEntryActivity callback.
            boolean success = wxApi.sendReq(req);
            if (!success) {
                Toast.makeText(context, "分享失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from doInBackground, so it blocks on the network. An IOException is logged and turned
     * into null, and other exceptions reach the caller's catch.
     */
    private Bitmap downloadImage(String urlStr) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();

            if (bitmap != null) {
                int width = bitmap.getWidth();

                // 高度不超过宽度时直接使用
                if (bitmap.getHeight() <= width) {
                    return bitmap;
                }
                // 否则从顶部裁剪为正方形
                return Bitmap.createBitmap(bitmap, 0, 0, width, width);
            }
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Error downloading image: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Starts at quality 100 and steps down by 10, so it encodes at most ten times (100, 90, ...,
     * 10). It stops at quality 10 even if the bytes still exceed MAX_THUMB_DATA_SIZE, so the
     * returned array can be larger than the limit.
     */
    private byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // 逐步降低质量直到大小满足要求
        while (baos.toByteArray().length > MAX_THUMB_DATA_SIZE && quality > 10) {
            // Clearing the buffer first makes the next size check see only the new encoding.
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        return baos.toByteArray();
    }

    /**
     * 直接打开小程序（不显示分享界面）
     * @param miniProgramId 小程序原始ID
     * @param miniProgramPath 小程序页面路径
     */
    public boolean openMiniProgram(String miniProgramId, String miniProgramPath) {
        if (!isWeChatInstalled()) {
            Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Opens the release build directly; the return value only says whether sendReq accepted
        // the request, not whether the page opened.
        WXLaunchMiniProgram.Req launchReq = new WXLaunchMiniProgram.Req();
        launchReq.userName = miniProgramId;
        launchReq.path = miniProgramPath;
        launchReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 正式版
        return wxApi.sendReq(launchReq);
    }

    /**
     * Builds the type followed by the current time in milliseconds, such as "miniProgram" plus the
     * clock digits; a null type gives only the digits.
     */
    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The payment outcome comes back through WXPayEntryActivity.onResp, not through this return
     * value.
     */
    public boolean sendPayReq(PayReq req) {
        if (wxApi == null) {
            return false;
        }
        if (!isWeChatInstalled()) {
            Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return false;
        }
        return wxApi.sendReq(req);
    }

}
