/*
 * Downloads an APK from the URL passed to execute into a fixed-name file at the root of external
 * storage, showing a horizontal progress dialog, then offers to install it. onPreExecute creates
 * the dialog on the UI thread, and doInBackground calls download. download starts a DownloadThread
 * and polls its volatile counters every half second, publishing the byte count through
 * onProgressUpdate. The worker sets the dialog maximum from the content length and assigns the
 * apkFile field. onPostExecute dismisses the dialog and shows a result dialog whose install button
 * calls installApk.
 */
package com.galsazo.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App版本更新
 */

public class UpdateTask extends AsyncTask {

    /**
     * Owner of every dialog shown here and the context used to launch the installer.
     */
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Assigned by the worker thread to the target file before the transfer begins.
     */
    private File apkFile;

    public UpdateTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * 下载
     * @param params 下载路径
     * @return 是否成功
     */
    protected Boolean download(final String... params) {
        try {
            URL url = new URL(params[0]);
            final DownloadThread downloadThread = new DownloadThread(url);
            downloadThread.start();
            // Polling starts only once the worker has read the content length; while total is
            // still zero the loop spins without sleeping or publishing.
            while (true) {
                if (downloadThread.getTotal() != 0) {
                    int totalReadBytes = downloadThread.getDownloaded();
                    // Delivered to onProgressUpdate on the UI thread, where it becomes the bar
                    // position against the max taken from total.
                    publishProgress(totalReadBytes);
                    // Stops when the bytes read reach the advertised length, e.g. total 5000 after
                    // reads of 2048, 2048 and 904.
                    if (totalReadBytes >= downloadThread.getTotal()) {
                        break;
                    }
                    if (!downloadThread.isRunning()) {
                        break; // download failed
                    }
                    Thread.sleep(500);
                }
            }
            // running is cleared only in the worker's catch, so true means the thread did not fail
            // and false reports a failure.
            return downloadThread.isRunning();

        } catch (Exception ex) {
            // A malformed URL, an empty params array or an interrupted sleep all end as a failed
            // download.
            return false;
        }
    }

    /**
     * 安装下载的APK
     */
    public void installApk(final Activity activity) {
        // Nothing is launched when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getPath();
            File file = new File(path);
            // Same fixed name the worker writes to, so this refers to the downloaded package.
            File apkFile = new File(file, "2131623984.apk");
            if (!apkFile.exists()) {
                try {
                    apkFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("zch", "文件存在");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Before Android N a file URI can go straight to the installer; from N on the file is
            // shared as a FileProvider content URI with read permission granted, which needs a
            // provider registered under the package name plus ".fileProvider".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String packageName = activity.getApplication().getPackageName();
                // The task's own activity supplies the context, while the package name comes from
                // the argument's application.
                Uri contentUri = FileProvider.getUriForFile(this.activity, packageName + ".fileProvider", apkFile);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            }
            activity.startActivity(intent);
        }
    }

    /**
     * 下载完成提示框
     */
    protected void showResult(final Boolean result) {
        // Runs on the UI thread after doInBackground returns, so the dialog from onPreExecute
        // exists by now.
        progressDialog.dismiss();

        AlertDialog.Builder builder;
        String title;
        String message;
        String button;
        DialogInterface.OnClickListener onClickListener;

        // On success the positive button starts installation; on failure the button carries no
        // listener and only closes the dialog.
        if (result) {
            builder = new AlertDialog.Builder(activity);
            title = "下载完毕";
            message = "将为您安装最新下载程序";
            button = "安装";

            // 安装
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    installApk(activity);
                }
            };
        } else {
            builder = new AlertDialog.Builder(activity);
            title = "下载失败";
            message = "请您稍后重新下载";
            button = "确定";
            onClickListener = null;
        }

        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the user has to press the single button to leave it.
        builder.setCancelable(false);
        builder.setPositiveButton(button, onClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void updateProgress(final Integer... params) {
        // An absolute byte count, not a percentage, because the bar's max was set to the content
        // length.
        progressDialog.setProgress(params[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params passed to execute must form a String array whose first element is the
        // download URL.
        return download((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The result is the Boolean returned by download.
        showResult((Boolean) o);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("下载最新版本...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer) values[0]);
    }

    /**
     * 下载线程
     */
    class DownloadThread extends Thread {

        private URL url;
        // read by the waiting task's loop on another thread
        private volatile int total = 0;
        /**
         * Running byte count, increased after each buffer is written.
         */
        private volatile int downloaded;
        /**
         * Starts true and is cleared only when the transfer throws, which lets the polling loop
         * tell a failure from a finished download.
         */
        private volatile boolean running = true;

        public DownloadThread(URL url) {
            this.url = url;
        }

        public int getDownloaded() {
            return downloaded;
        }

        public int getTotal() {
            return total;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                String path = Environment.getExternalStorageDirectory().getPath();
                // Sets the outer task's apkFile; an older copy is deleted so the new download does
                // not mix with old data.
                apkFile = new File(path, "2131623984.apk");
                if (apkFile.exists()) {
                    apkFile.delete();
                }

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setRequestMethod("GET");
                // Reading the length sends the request; the value becomes both the polling loop's
                // target and the dialog maximum.
                total = conn.getContentLength();
                // Called from this background thread on the dialog created in onPreExecute.
                progressDialog.setMax(total);
                in = conn.getInputStream();
                out = new FileOutputStream(apkFile);

                byte[] buffer = new byte[2048];
                int len;
                // read returns -1 at end of stream, which ends the loop; a zero-length read adds
                // nothing.
                while ((len = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                    downloaded += len;
                }

            } catch (Exception ex) {
                // Any network or file error marks the download as failed.
                running = false;

            } finally {
                // Both streams are closed whether or not the copy succeeded; close errors are
                // ignored.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                }
                if (conn != null) {
                    // The connection is released after its streams are closed.
                    conn.disconnect();
                }
            }
        }
    }
}
