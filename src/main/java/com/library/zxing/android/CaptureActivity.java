/*
 * Scans a QR code from the camera preview and returns its text to the caller. onResume opens the
 * camera, reads its preview size once and starts the preview with this activity as the frame
 * callback. surfaceCreated attaches the display only if the camera is already open. onPreviewFrame
 * decodes each frame, and the first success returns RESULT_OK with the launching extras plus the
 * text, then finishes. onPause detaches the callback before it stops and releases the camera.
 */
package com.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * <p>扫描二维码：相机预览帧交给zxing解码，结果连同启动时的参数返回</p>
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Extra key under which the decoded text goes back to the caller.
	 */
	private static final String DECODED_CONTENT_KEY = "codedContent";

	private final QRCodeReader reader = new QRCodeReader();
	private Camera camera;
	/**
	 * Read once in onResume and used as the size of every frame. Only the first width × height
	 * bytes of a frame, its luminance plane, are read.
	 */
	private Camera.Size previewSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		// The callback is cleared first so that no frame reaches onPreviewFrame after the camera
		// is released.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e(CaptureActivity.class.getName(), e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
				0, 0, previewSize.width, previewSize.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			// depth, from, teachingId 原样带回
			intent.putExtras(getIntent());
			intent.putExtra(DECODED_CONTENT_KEY, result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 这一帧没有二维码，等下一帧
		} finally {
			reader.reset();
		}
	}
}
