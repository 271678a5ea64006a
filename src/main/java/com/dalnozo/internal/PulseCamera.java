package com.dalnozo.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import com.dalnozo.logger.Logger;

import java.io.IOException;
import java.util.List;

public class PulseCamera
{
    /**
     * Pulse camera listener interface.
     * Defines the callback methods the PulseCamera must implement
     */
    interface Listener
    {
        /**
         * This callback is called when new Red, Green and Blue values arrive
         * @param values{double[]} - rgb channels values
         */
        public void onNewData(double[] values);

        /**
         * This callback is called when the pulse camera initialisation is finished
         * @param success{boolean} - if pulse camera initialisation succeeded
         */
        public void onCameraInitialised(boolean success);
    }

    private Camera camera = null;
    private Camera.Size previewSize = null;
    private CameraThread cameraThread = null;
    private Listener listener = null;

    private SurfaceTexture surfaceTexture = null;

    /**
     * Preview callback
     */
    private Camera.PreviewCallback callback = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            synchronized (PulseCamera.this)
            {
                //A frame that comes after disconnect() has nothing to go to
                if (listener == null)
                    return;

                //Decode YUV to RGB
                double[] rgb_avg = ImageProcessing.decodeYUV420SPtoAvg(data.clone(), previewSize.width, previewSize.height);
                listener.onNewData(rgb_avg);
            }
        }
    };


    /**
     * PulseCamera constructor
     * @param context
     * @param listener
     */
    public PulseCamera(Context context, Listener listener)
    {
        this.listener = listener;

        if (cameraThread == null)
        {
            cameraThread = new CameraThread();
        }

        synchronized (cameraThread)
        {
            cameraThread.openCamera(context);
        }
    }

    private void notifyCameraInit(boolean success)
    {
        //disconnect() clears the listener
        Listener initListener = listener;
        if (!success)
            disconnect();

        initListener.onCameraInitialised(success);
    }
    
    /**
     * Disconnect and stop the camera and kill the camerathread.
     */
    public synchronized void disconnect()
    {
        Logger.str("PulseCamera disconnect");

        if (camera != null)
        {
            Logger.str("PerformCameraStopping");
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();

            callback = null;
            previewSize = null;

            //Free resource
            camera = null;
            listener = null;
            surfaceTexture = null;
        }

        if (cameraThread != null && cameraThread.isAlive())
        {
            Logger.str("KillingCameraThread");
            cameraThread.handler = null;

            cameraThread.quit();
            cameraThread.interrupt();
            cameraThread = null;
        }
    }

    /**
     * Initialise the camera
     * @param context{Context} - reference context
     * @return boolean - if camera initialisation succeeded
     */
    private boolean initCamera(Context context)
    {
        //Check if we have permission to use camera
        if (hasCameraPermission(context))
        {
            //Try to open back camera
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

            //If camera is available
            if (camera != null)
            {
                //Set vertical camera orientation
                camera.setDisplayOrientation(90);

                //Get camera parameters
                Camera.Parameters parameters = camera.getParameters();

                //Set flash mode to "torch" in order to use the flash light as a source of artificial lighting
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                //Smallest preview size to limit bandwith
                Camera.Size previewSize_ = getSmallestPreviewSize(parameters);

                //Set the preview size
                parameters.setPreviewSize(previewSize_.width, previewSize_.height);

                previewSize = previewSize_;

                //Set the camera parameters
                camera.setParameters(parameters);

                //The preview is not displayed, but the camera needs a surface texture to deliver image data
                surfaceTexture = new SurfaceTexture(10);

                //set preview and target texture to Camera
                try
                {
                    camera.setPreviewTexture(surfaceTexture);
                    camera.setPreviewCallback(callback);
                }
                catch (IOException e)
                {
                    return false;
                }

                //Set preview
                camera.startPreview();

                //Camera initalised
                return true;
            }
        }
        else
        {
            Logger.str("NoCameraPermission!");
        }

        return false;
    }

    /**
     * Get the smallest available size of the preview resolution from the camera parameter
     * to reduce the bandwidth
     *
     * @param parameters{Camera.Parameters} - camera parameters
     * @return{Camera.Size} the smallest preview resolution
     */
    private Camera.Size getSmallestPreviewSize(Camera.Parameters parameters)
    {
        Camera.Size size = null;

        //Get available sizes
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size_iter : previewSizes)
        {
            if (size == null || (size_iter.width * size_iter.height) < (size.width * size.height))
            {
                size = size_iter;
            }
        }

        return size;
    }

    /**
     * Check if user granted permission to use camera
     *
     * @param context{Context} - the context of the activity (for permission requests)
     *
     * @return boolean - if user granted permission to use the camera
     */
    private boolean hasCameraPermission(Context context)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    //Camera thread
    private class CameraThread extends HandlerThread
    {
        //Handler
        Handler handler = null;
        //Constructor
        public CameraThread()
        {
            super("CameraThread");
            start();
            handler = new Handler(this.getLooper());
        }

        void openCamera(final Context context)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    synchronized (PulseCamera.this)
                    {
                        //disconnect() came first: the camera stays closed
                        if (cameraThread == null)
                            return;

                        boolean success = false;
                        try
                        {
                            success = initCamera(context);
                        }
                        catch (RuntimeException e)
                        {
                            //The camera is in use or missing, or refuses the torch
                        }
                        notifyCameraInit(success);
                    }
                }
            });
        }
    }
}
