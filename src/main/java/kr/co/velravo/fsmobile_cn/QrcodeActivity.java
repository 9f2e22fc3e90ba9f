/*
 * A camera-preview QR scanner. onResume opens the camera and onPause releases it, while the
 * SurfaceHolder callbacks track whether a surface exists, and the preview starts in whichever of
 * the two comes second. Every preview frame reaches onPreviewFrame, which decodes the luminance
 * plane with ZXing and finishes on the first success.
 */
package kr.co.velravo.fsmobile_cn;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR 스캐너. Shows the camera preview and decodes each preview frame; the first QR code found is
 * returned to the caller as SCAN_RESULT with RESULT_OK.
 */
public class QrcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView surfaceView;
	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * Written only by the surface callbacks and read in onResume to decide whether the preview can
	 * start yet.
	 */
	private boolean hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// Read once per resume; every frame is decoded as having this size.
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		// When resuming after a pause the surface may still exist and surfaceCreated will not fire
		// again, so the preview starts here.
		if (hasSurface)
			startPreview(surfaceView.getHolder());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is cleared before release so no frame arrives for a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
			// Finishing without setResult gives the caller RESULT_CANCELED.
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// On first launch onResume runs before the surface exists, so the preview starts here
		// instead.
		if (camera != null)
			startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can still arrive between finish() and onPause; this keeps a second decode from
		// setting the result again.
		if (isFinishing())
			return;
		// Only the first width*height bytes, the NV21 Y plane, are read, with the whole frame used
		// as the crop; at 640x480 that is 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
		try {
			// Throws a ReaderException when no code is found, which keeps the scanner open for the
			// next frame.
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
			finish();
		} catch (ReaderException e) {
			// 이 프레임에는 QR 코드가 없음: 다음 프레임을 기다린다.
		}
	}
}
