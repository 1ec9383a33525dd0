/*
 * Shows a short toast on the application object from MyData.getInstance(). A call from any other
 * thread is posted to a main-looper Handler, so the toast is always created on the main thread.
 */
package com.galsazo.myView;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galsazo.activity.MyData;

/**
 * 全局提示：用应用对象弹出 Toast。可在任意线程调用，非主线程时转到主线程显示。
 */
public class ToastUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(final String msg) {
        // On the main thread the toast is shown at once, with no posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MyData.getInstance(), msg, Toast.LENGTH_SHORT).show();
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyData.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 与 show 相同
     */
    public static void showToast(String msg) {
        show(msg);
    }
}
