/*
 * Scans QR codes with the back camera and returns a detected one to the caller. onCreate builds a
 * QR-only detector whose MultiProcessor gets its trackers from a BarcodeTrackerFactory given this
 * activity. It wraps the detector in a CameraSource and registers for surface callbacks. The
 * camera can start only once the permission is granted and the preview surface is valid, which may
 * happen in either order, so both surfaceCreated and the permission result call startCamera.
 * onDetectedQrCode puts the Barcode in the result under "Barcode" with CommonStatusCodes.SUCCESS
 * and finishes.
 */
package com.selbebex.planyo.app.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Scans a QR code with the camera and returns it to the caller under the
 * extra "Barcode".
 */
public class BarcodeCaptureActivity extends Activity implements
		BarcodeTracker.BarcodeGraphicTrackerCallback, SurfaceHolder.Callback {

	private static final int CAMERA_PERMISSION_REQUEST = 2;

	private BarcodeDetector mDetector;
	private CameraSource mCameraSource;
	private SurfaceView mPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreview = new SurfaceView(this);
		setContentView(mPreview);

		mDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
		mDetector.setProcessor(new MultiProcessor.Builder<Barcode>(new BarcodeTrackerFactory(this)).build());
		mCameraSource = new CameraSource.Builder(this, mDetector)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setAutoFocusEnabled(true)
				.build();
		mPreview.getHolder().addCallback(this);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs whatever the user chose; startCamera checks the permission again, so a denial
		// leaves the preview blank instead of starting the camera.
		startCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCameraSource.stop();
	}

	private void startCamera() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| !mPreview.getHolder().getSurface().isValid()) {
			return;
		}
		try {
			mCameraSource.start(mPreview.getHolder());
		} catch (IOException e) {
			// If the camera cannot be opened, the activity finishes without setting a result.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the camera resources, which the stop call in surfaceDestroyed leaves held.
		mCameraSource.release();
	}

	@Override
	public void onDetectedQrCode(Barcode barcode) {
		Intent data = new Intent();
		data.putExtra("Barcode", barcode);
		setResult(CommonStatusCodes.SUCCESS, data);
		finish();
	}
}
