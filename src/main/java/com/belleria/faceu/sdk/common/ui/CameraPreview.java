/*
 * Drives one camera's preview on a SurfaceView and hands the newest NV21 frame to its user. open
 * finds the camera by facing, reads the preview size and starts the preview; if the surface
 * appears later, surfaceCreated attaches it and restarts the preview. Each preview callback
 * replaces the stored frame and pings the FrameListener, which can then call lastFrame to get that
 * frame as a Bitmap. close detaches the callback and releases the camera, and does nothing once
 * the camera is already released.
 */
package com.belleria.faceu.sdk.common.ui;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import java.io.IOException;

/**
 * The preview of one camera on a SurfaceView. It keeps the last preview frame and tells the
 * listener of each one; lastFrame() turns it into a Bitmap.
 */
public class CameraPreview implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface FrameListener {
        void onFrame();
    }

    private final SurfaceView mSurfaceView;
    private final FrameListener mListener;
    private Camera mCamera;
    private byte[] mLastFrame;
    private int mWidth, mHeight;

    public CameraPreview(SurfaceView surfaceView, FrameListener listener) {
        mSurfaceView = surfaceView;
        mListener = listener;
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Opens the camera that faces as asked (Camera.CameraInfo.CAMERA_FACING_*) and starts its
     * preview; false when there is none or it can't be opened.
     */
    public boolean open(int facing) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing) {
                    mCamera = Camera.open(id);
                    // The size is read once here, and lastFrame decodes every frame with it, so
                    // the preview size must stay unchanged after open.
                    Camera.Size size = mCamera.getParameters().getPreviewSize();
                    mWidth = size.width;
                    mHeight = size.height;
                    mCamera.setPreviewCallback(this);
                    // If the surface is not ready yet, the preview starts without a display and
                    // surfaceCreated attaches one later.
                    if (mSurfaceView.getHolder().getSurface() != null && mSurfaceView.getHolder().getSurface().isValid()) {
                        mCamera.setPreviewDisplay(mSurfaceView.getHolder());
                    }
                    mCamera.startPreview();
                    return true;
                }
            }
        } catch (Exception e) {
            ZQLog.w("CameraPreview", e.getMessage(), e);
            // Releases a camera that opened but failed afterwards, so a false result leaves no
            // camera held.
            close();
        }
        return false;
    }

    public void close() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame arrives for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The last preview frame, or null before the first one.
     */
    public Bitmap lastFrame() {
        // Converts on every call, on the caller's thread, from the array the camera passed to
        // onPreviewFrame.
        return mLastFrame == null ? null : BitmapUtil.nv21ToBitmap(mLastFrame, mWidth, mHeight);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mLastFrame = data;
        mListener.onFrame();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                ZQLog.w("CameraPreview", e.getMessage(), e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
