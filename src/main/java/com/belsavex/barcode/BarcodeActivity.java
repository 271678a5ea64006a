package com.belsavex.barcode;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belsavex.logger.Logger;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * The scanning screen that {@link Barcode#startScan} starts: shows the camera preview, decodes its frames
 * with ZXing and reports the first barcode found with {@link Barcode#onResult}, or {@link Barcode#onError}
 * when the camera cannot be used or the screen is left without a result.
 */
public class BarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	static final int ERROR_CAMERA = 1;
	static final int ERROR_CANCELED = 2;

	Camera m_camera = null;
	private SurfaceHolder m_holder = null;
	private final MultiFormatReader m_reader = new MultiFormatReader();
	private boolean m_bReported = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			m_camera = Camera.open();
			m_camera.setPreviewCallback(this);
		}
		catch (RuntimeException ex)
		{
			Logger.err("BarcodeActivity: camera unavailable", ex);
			report(null, ERROR_CAMERA);
			return;
		}
		if (m_holder != null)
			startPreview();
	}

	@Override
	protected void onPause()
	{
		if (m_camera != null)
		{
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
		if (isFinishing())
			report(null, ERROR_CANCELED);
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		m_holder = holder;
		if (m_camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try
		{
			Result result = m_reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(frame)));
			report(result.getText(), 0);
		}
		catch (ReaderException ex)
		{
			// no barcode in this frame: wait for the next one
		}
		finally
		{
			m_reader.reset();
		}
	}

	private void startPreview()
	{
		try
		{
			m_camera.setPreviewDisplay(m_holder);
			m_camera.startPreview();
		}
		catch (IOException ex)
		{
			Logger.err("BarcodeActivity: no preview", ex);
			report(null, ERROR_CAMERA);
		}
	}

	private void report(String text, int errorCode)
	{
		if (m_bReported)
			return;
		m_bReported = true;
		if (text != null)
			Barcode.onResult(text);
		else
			Barcode.onError(errorCode);
		finish();
	}
}
