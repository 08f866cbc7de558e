/*
 * Downloads an image over HTTP on a background thread, then on the main thread either hands it to
 * the system print service or writes it straight into a one-page PDF file. Both public entry
 * points create an ImageDownloadTask, whose onPostExecute picks showPrintDialog or saveAsPdf by
 * its directSavePdf flag. Every path reports through the single PrintCallback set with
 * setPrintCallback. That callback is read when each event happens, so it should be set before a
 * task starts. While it is null, results and errors are only logged or dropped.
 */
package com.velsano.xbc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片打印工具类
 * 实现从网络下载图片并进行打印的功能
 */
public class NetworkImagePrintUtil {
    private static final String TAG = "NetworkImagePrintUtil";
    /**
     * Used to look up the print service in showPrintDialog and to build the PrintedPdfDocument in
     * onWrite.
     */
    private Context context;
    private PrintCallback printCallback;

    // 打印结果回调接口
    public interface PrintCallback {
        /**
         * Called from onWrite once the PDF has been handed back to the print framework, not when
         * the dialog first opens.
         */
        void onPrintJobSubmitted(String message);
        /**
         * Called right after PrintManager.print returns, before the user has chosen a printer.
         */
        void onPrintDialogShown(String message);
        /**
         * Receives download, dialog, PDF save and print write failures, each as a message with its
         * own prefix.
         */
        void onError(String errorMessage);
        /**
         * Only saveAsPdf calls this, passing a message that includes the saved path.
         */
        void onSuccess(String message);
    }

    public NetworkImagePrintUtil(Context context) {
        this.context = context;
    }

    /**
     * 设置打印回调
     */
    public void setPrintCallback(PrintCallback callback) {
        this.printCallback = callback;
    }

    /**
     * 从网络URL获取图片并打印
     *
     * @param imageUrl 网络图片URL
     * @param jobName 打印作业名称
     */
    public void printNetworkImage(String imageUrl, String jobName) {
        // Each call starts a separate task. jobName later serves as the print job name and, with
        // ".pdf" appended, as the document name. No PDF path is needed on this path.
        new ImageDownloadTask(imageUrl, jobName, false, null).execute();
    }

    /**
     * 从网络URL获取图片并直接保存为PDF
     * 不显示打印对话框，直接保存
     *
     * @param imageUrl 网络图片URL
     * @param pdfPath PDF保存路径
     */
    public void saveNetworkImageAsPdf(String imageUrl, String pdfPath) {
        // The fixed job name is carried along but is only read by the print path; saveAsPdf uses
        // only pdfPath.
        new ImageDownloadTask(imageUrl, "PDF导出", true, pdfPath).execute();
    }

    /**
     * 图片下载任务类
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private String imageUrl;
        private String jobName;
        private boolean directSavePdf; // 是否直接保存为PDF
        private String pdfPath; // PDF保存路径
        /**
         * Set in doInBackground only when an IOException occurs, then read in onPostExecute; it
         * stays null when decoding simply yields no bitmap.
         */
        private String errorMessage;

        public ImageDownloadTask(String imageUrl, String jobName, boolean directSavePdf, String pdfPath) {
            this.imageUrl = imageUrl;
            this.jobName = jobName;
            this.directSavePdf = directSavePdf;
            this.pdfPath = pdfPath;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                // 连接到图片URL
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                // 读取输入流
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode without throwing, so bitmap
                // stays null and onPostExecute reports the generic message.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException e) {
                // The assignment inside the log call records the text for onPostExecute, which
                // runs on the main thread after this method returns.
                Log.e(TAG, errorMessage = "下载图片失败: " + e.getMessage(), e);
            } finally {
                if (connection != null) {
                    // Done in finally so the connection is released after both a successful
                    // download and a failed one.
                    connection.disconnect();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the UI thread, so the print dialog, the PDF write and all
            // callbacks run there.
            if (bitmap != null) {
                if (directSavePdf) {
                    // 直接保存为PDF
                    saveAsPdf(bitmap, pdfPath);
                } else {
                    // 显示打印对话框
                    showPrintDialog(bitmap, jobName);
                }
            } else {
                if (printCallback != null) {
                    // Falls back to a fixed message when the bitmap is null but no IOException
                    // recorded a reason.
                    printCallback.onError(errorMessage != null ? errorMessage : "图片下载失败");
                }
            }
        }
    }

    /**
     * 显示打印对话框
     */
    private void showPrintDialog(Bitmap bitmap, String jobName) {
        try {
            // 创建打印作业
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

            PrintDocumentAdapter printAdapter = new PrintBitmapAdapter(bitmap, jobName);
            // The system print UI then drives PrintBitmapAdapter, calling onLayout before onWrite.
            // The empty attributes builder presets nothing.
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

            if (printCallback != null) {
                printCallback.onPrintDialogShown("打印对话框已显示，请选择打印机或'保存为PDF'选项");
            }
        } catch (Exception e) {
            if (printCallback != null) {
                printCallback.onError("显示打印对话框失败: " + e.getMessage());
            }
        }
    }

    /**
     * 保存图片为PDF
     * 图片超出A4尺寸时按比例缩小
     */
    private void saveAsPdf(Bitmap bitmap, String pdfPath) {
        // 创建PdfDocument对象
        PdfDocument pdfDocument = new PdfDocument();
        // pdfDocument is closed on both the success path and the IOException path.
        try {
            // 获取图片尺寸
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            // 计算缩放比例
            float scaleFactor = 1.0f;
            // The page starts at the bitmap's pixel size, used directly as PDF points. An image
            // that fits within 595x842 therefore gets a page exactly its own size.
            int pageWidth = imageWidth;
            int pageHeight = imageHeight;

            // 使用A4纸张大小（595x842磅）作为参考
            int maxWidth = 595;  // A4宽度（磅）
            int maxHeight = 842; // A4高度（磅）

            // Example: a 1190x842 image gives widthRatio 0.5 and heightRatio 1.0. The smaller
            // ratio, 0.5, wins, so the page becomes 595x421.
            if (imageWidth > maxWidth || imageHeight > maxHeight) {
                // 计算宽度和高度的缩放比例，取较小值以确保图片完全显示在页面内
                float widthRatio = (float)maxWidth / imageWidth;
                float heightRatio = (float)maxHeight / imageHeight;
                scaleFactor = Math.min(widthRatio, heightRatio);

                // 应用缩放比例
                pageWidth = (int)(imageWidth * scaleFactor);
                // The int cast truncates, so the page can be up to a point smaller than the
                // exactly scaled image.
                pageHeight = (int)(imageHeight * scaleFactor);
            }

            // 创建页面信息
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo
                    .Builder(pageWidth, pageHeight, 1)
                    .create();

            // 开始页面
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);

            // 获取画布
            Canvas canvas = page.getCanvas();

            // 应用缩放
            if (scaleFactor != 1.0f) {
                // Scaling the canvas lets the bitmap be drawn at its own pixel coordinates from
                // 0,0 while landing inside the reduced page.
                canvas.scale(scaleFactor, scaleFactor);
            }

            // 绘制图片
            canvas.drawBitmap(bitmap, 0, 0, null);

            // 完成页面
            pdfDocument.finishPage(page);

            // 保存PDF文件
            File pdfFile = new File(pdfPath);
            // 确保目录存在
            File parentDir = pdfFile.getParentFile();
            // getParentFile is null when the path has no directory part, and then no directory is
            // created.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // try-with-resources closes the stream before the document itself is closed below.
            try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                pdfDocument.writeTo(fos);
            }
            pdfDocument.close();

            // Reported only after writeTo has finished and the stream is closed.
            if (printCallback != null) {
                printCallback.onSuccess("PDF已保存至: " + pdfPath);
            }
        } catch (IOException e) {
            pdfDocument.close();
            if (printCallback != null) {
                printCallback.onError("保存PDF失败: " + e.getMessage());
            }
        }
    }

    /**
     * 自定义PrintDocumentAdapter实现，用于打印位图
     */
    private class PrintBitmapAdapter extends PrintDocumentAdapter {
        private Bitmap bitmap;
        private String documentName;
        /**
         * Captured in onLayout and used by onWrite to size the PrintedPdfDocument, so onWrite
         * relies on onLayout having run first.
         */
        private PrintAttributes printAttributes;

        public PrintBitmapAdapter(Bitmap bitmap, String documentName) {
            this.bitmap = bitmap;
            this.documentName = documentName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                           PrintAttributes newAttributes,
                           CancellationSignal cancellationSignal,
                           LayoutResultCallback callback,
                           Bundle metadata) {
            // Stored before the cancellation check so the latest attributes are kept even for a
            // cancelled pass. The layout reports one photo page and flags a change only when the
            // attributes differ from the previous pass.
            this.printAttributes = newAttributes;

            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // 创建打印文档信息
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder(documentName + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                    .setPageCount(1)
                    .build();

            // 返回布局结果
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pageRanges,
                          ParcelFileDescriptor destination,
                          CancellationSignal cancellationSignal,
                          WriteResultCallback callback) {

            // A cancelled write reports cancellation and produces no PDF or app callback.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            // 创建PDF文档
            PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, printAttributes);
            try {
                // 开始新页面
                PdfDocument.Page page = pdfDocument.startPage(0);

                // 计算绘制区域
                float scaleX = (float) page.getCanvas().getWidth() / bitmap.getWidth();
                float scaleY = (float) page.getCanvas().getHeight() / bitmap.getHeight();
                float scale = Math.min(scaleX, scaleY);

                // 计算居中位置
                float offsetX = (page.getCanvas().getWidth() - bitmap.getWidth() * scale) / 2;
                // Centers the leftover space. With the example above, offsetX is 0 and offsetY is
                // (792 - 396) / 2 = 198.
                float offsetY = (page.getCanvas().getHeight() - bitmap.getHeight() * scale) / 2;

                // 创建变换矩阵
                Matrix matrix = new Matrix();
                // Scaling comes before translating, so each point maps to scale*p + offset; the
                // reverse order would scale the offsets too.
                matrix.postScale(scale, scale);
                matrix.postTranslate(offsetX, offsetY);

                // 绘制图片
                page.getCanvas().drawBitmap(bitmap, matrix, null);

                // 完成页面
                pdfDocument.finishPage(page);

                // 写入PDF到文件
                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));

                // 关闭文档
                pdfDocument.close();

                // 写入完成
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                // Fires only after the framework has been told the write finished.
                if (printCallback != null) {
                    printCallback.onPrintJobSubmitted("打印任务已提交");
                }
            } catch (IOException e) {
                // On failure the document is closed and the error goes both to the print framework
                // and to the app callback.
                pdfDocument.close();
                callback.onWriteFailed(e.getMessage());
                if (printCallback != null) {
                    printCallback.onError("打印失败: " + e.getMessage());
                }
            }
        }
    }
}
