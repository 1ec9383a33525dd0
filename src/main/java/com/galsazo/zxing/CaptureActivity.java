/*
 * Opens the rear camera on resume and starts the preview once both the camera and the preview
 * surface exist. Whichever of onResume and surfaceCreated comes second starts it, with hasSurface
 * tracking the surface between them. Every preview frame's luminance goes to zxing. The first
 * successful decode stops the frame callback and finishes with RESULT_OK and the text in extra
 * "deviceNo". onPause releases the camera, so every resume opens it again.
 */
package com.galsazo.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.myView.ToastUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫一扫：解码相机预览帧中的二维码/条形码，把结果放在 deviceNo 中返回
 */
public class CaptureActivity extends Activity implements View.OnClickListener,
        SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceView surfaceView;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * True from surfaceCreated until surfaceDestroyed. onResume reads it to either start the
     * preview at once or wait for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * One reader is reused for every frame; it is reset after each attempt.
     */
    private MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_context)).setText(R.string.capture_title);
        surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A RuntimeException here, for example a camera held by another app, ends the screen
            // with a toast.
            camera = Camera.open();//后置摄像头
        } catch (RuntimeException e) {
            ToastUtil.show(getString(R.string.msg_no_camera));
            finish();
            return;
        }
        // Rotates only what is shown. Frame bytes keep the sensor's orientation, and they are
        // decoded that way.
        camera.setDisplayOrientation(90);
        // Read once per resume; onPreviewFrame relies on it to know the frame's width and height.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        SurfaceHolder holder = surfaceView.getHolder();
        if (hasSurface) {
            startPreview(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // camera is null when onResume failed to open it.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // While the surface exists the callback stays registered so surfaceDestroyed can still
        // clear hasSurface.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            ToastUtil.show(getString(R.string.msg_no_camera));
        }
    }

    /**
     * 解码预览帧的亮度数据，第一次解出文字即返回
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The source reads just the first width·height bytes, the Y plane of an NV21 frame, over
        // the full frame with no crop and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            // Runs on both success and failure, so the reader's state never carries over to the
            // next frame.
            reader.reset();
        }
        if (camera != null) {
            // Stops further frames so a later decode cannot set the result a second time.
            camera.setPreviewCallback(null);
        }
        setResult(RESULT_OK, new Intent().putExtra("deviceNo", result.getText()));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Repeated surfaceCreated calls start the preview only once per surface.
        if (!hasSurface) {
            hasSurface = true;
            if (camera != null) {
                startPreview(holder);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, the next onResume waits for surfaceCreated again.
        hasSurface = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }
    }
}
