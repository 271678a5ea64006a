package com.belsavex.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import host.Core;

/** The core starts a scan; the scanning screen decodes the camera's frames; the text reaches the core. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest
{
    @Before
    public void setUp()
    {
        Core.reset();
    }

    @Test
    public void scannedTextReachesTheCore() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Barcode.init(app);
        Barcode.setListener(33);
        assertTrue(Barcode.startScan(0));
        Intent scan = shadowOf(app).getNextStartedActivity();

        BarcodeActivity activity = Robolectric.buildActivity(BarcodeActivity.class, scan).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
        }
        ShadowCamera camera = shadowOf(activity.m_camera);
        assertTrue(camera.isPreviewing());

        // a frame without a barcode, then one showing a made-up QR code
        Camera.Size size = activity.m_camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        camera.invokePreviewCallback(frame.clone());
        assertFalse(activity.isFinishing());
        BitMatrix code = new QRCodeWriter().encode("DIARY-42", BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++)
        {
            for (int x = 0; x < size.width; x++)
            {
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        camera.invokePreviewCallback(frame);
        assertEquals("onResult(33, DIARY-42)", Core.last("onResult"));
        assertTrue(activity.isFinishing());

        // the user leaves the screen without a barcode
        ActivityController<BarcodeActivity> left = Robolectric.buildActivity(BarcodeActivity.class, scan).setup();
        left.get().finish();
        left.pause();
        assertEquals("onError(33, 2)", Core.last("onError"));
        assertNull(left.get().m_camera);
    }
}
