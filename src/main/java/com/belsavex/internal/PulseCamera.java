/*
 * Opens the back camera with the torch on, streams preview frames on a dedicated looper thread,
 * reduces each frame through ImageProcessing and hands the resulting array to a Listener. The
 * constructor posts the open to CameraThread. initCamera configures the smallest preview size and
 * an offscreen texture, and notifyCameraInit reports the outcome, tearing everything down on
 * failure. The preview callback, the posted open and disconnect() all lock the same PulseCamera
 * monitor, so frames, setup and teardown never overlap. disconnect() clears listener and
 * cameraThread, which turns late frames and a still-waiting open into no-ops.
 */
package com.belsavex.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import com.belsavex.logger.Logger;

import java.io.IOException;

public class PulseCamera
{
	private Camera camera = null;
	private Camera.Size previewSize = null;
	private CameraThread cameraThread = null;
	private Listener listener = null;
	private SurfaceTexture surfaceTexture = null;

	/**
	 * Runs once per preview frame; because Camera.open is called on CameraThread, the camera
	 * delivers these calls on that thread's looper.
	 */
	private Camera.PreviewCallback callback = new Camera.PreviewCallback()
	{
		public void onPreviewFrame(byte[] data, Camera cam)
		{
			synchronized (PulseCamera.this)
			{
				// a frame that comes after disconnect() has nothing to go to
				if (listener == null)
				{
					return;
				}

				// The decoder works on its own copy of the frame bytes.
				data = data.clone();

				// previewSize is the size chosen and set in initCamera, so these dimensions match
				// the frames being delivered.
				double results[] = ImageProcessing.decodeYUV420SPtoAvg(data, previewSize.width, previewSize.height);

				listener.onNewData(results);
			}
		}
	};

	/**
	 * Both methods are called on CameraThread while the PulseCamera monitor is held.
	 */
	interface Listener
	{
		void onCameraInitialised(boolean ok);
		void onNewData(double[] values);
	}

	public PulseCamera(Context context, Listener listener)
	{
		this.listener = listener;

		if (cameraThread == null)
		{
			cameraThread = new CameraThread();
		}

		synchronized(cameraThread)
		{
			cameraThread.openCamera(context);
		}
	}

	private void notifyCameraInit(boolean ok)
	{
		// Captured first because disconnect() below sets listener to null, and a failure still has
		// to be reported.
		Listener initListener = listener;
		if (!ok)
		{
			disconnect();
		}

		initListener.onCameraInitialised(ok);
	}

	public synchronized void disconnect()
	{
		Logger.str("PulseCamera disconnect");

		if (camera != null)
		{
			Logger.str("PerformCameraStopping");
			camera.stopPreview();
			camera.setPreviewCallback(null);
			// The preview is stopped and the callback detached before release(), after which this
			// Camera object must not be used again.
			camera.release();
			camera = null;
			listener = null;
			callback = null;
			previewSize = null;
			surfaceTexture = null;
		}

		if ((cameraThread != null) && (cameraThread.isAlive()))
		{
			Logger.str("KillingCameraThread");
			// quit() drops messages still queued, so an open that has not started is discarded;
			// one already waiting on the monitor finds cameraThread == null when it gets in.
			cameraThread.handler = null;
			cameraThread.quit();
			cameraThread.interrupt();
			cameraThread = null;
		}
	}

	private class CameraThread extends HandlerThread
	{
		Handler handler = null;

		public CameraThread()
		{
			super("CameraThread");

			// The thread must be started before getLooper(), which returns null for a thread that
			// is not alive and otherwise waits until the looper exists.
			start();

			handler = new Handler(this.getLooper());
		}

		void openCamera(final Context context)
		{
			handler.post(
				new Runnable()
				{
					public void run()
					{
						synchronized (PulseCamera.this)
						{
							// disconnect() came first: the camera stays closed
							if (cameraThread == null)
							{
								return;
							}

							boolean ok = false;
							try
							{
								ok = initCamera(context);
							}
							catch (RuntimeException e)
							{
								// the camera is in use or missing, or refuses the torch
							}
							notifyCameraInit(ok);
						}
					}
				}
			);
		}
	}

	private boolean initCamera(Context context)
	{
		if (hasCameraPermission(context))
		{
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

			if (camera != null)
			{
				camera.setDisplayOrientation(90);
				Camera.Parameters params = camera.getParameters();
				// Torch mode keeps the flash lit for as long as the preview runs.
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				// The smallest supported size gives the decoder the fewest pixels per frame;
				// previewSize keeps it for the callback.
				Camera.Size size = getSmallestPreviewSize(params);
				params.setPreviewSize(size.width, size.height);
				previewSize = size;

				camera.setParameters(params);

				// A preview needs a target surface; this offscreen texture supplies one without
				// any view on screen.
				surfaceTexture = new SurfaceTexture(10);
				try
				{
					camera.setPreviewTexture(surfaceTexture);
				}
				catch (IOException e)
				{
					// Returning false makes notifyCameraInit call disconnect(), which releases the
					// camera opened above.
					return false;
				}

				camera.setPreviewCallback(callback);
				camera.startPreview();

				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			Logger.str("NoCameraPermission!");
			return false;
		}
	}

	/**
	 * Keeps the entry with the least width*height; ties keep the earlier entry, and an empty list
	 * gives null. Example: 640x480 (307200) against 176x144 (25344) picks 176x144.
	 */
	private Camera.Size getSmallestPreviewSize(Camera.Parameters params)
	{
		Camera.Size result = null;

		for(Camera.Size size : params.getSupportedPreviewSizes())
		{
			if (result == null)
			{
				result = size;
			}
			else
			{
				int resultArea = result.width * result.height;
				int newArea = size.width * size.height;
				if(newArea < resultArea)
					result = size;
			}
		}

		return result;
	}

	private boolean hasCameraPermission(Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}
}
