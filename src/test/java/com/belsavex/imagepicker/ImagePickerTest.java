package com.belsavex.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.belsavex.medmtm.diary.HealthActivity;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import host.Core;

/** The core asks for a picture; the gallery answers, the cropper crops it; the cropped file reaches the core. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest
{
    @Before
    public void setUp()
    {
        Core.reset();
    }

    @Test
    public void galleryPictureIsCroppedForTheCore() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ImagePicker.INSTANCE.setListener(77);

        ImagePicker.INSTANCE.getGalleryImage(activity, 120, 80);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", photo)));

        // Android starts the cropper; the user crops. The host has no GPU to ask for a texture limit: give the cropper its own fallback.
        ReflectionHelpers.setStaticField(Class.forName("com.canhub.cropper.BitmapUtils"), "mMaxTextureSize", 2048);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        CropImageView view = cropper.findViewById(com.canhub.cropper.R.id.cropImageView);
        Core.await(() -> view.getWholeImageRect() != null);
        // the picture lies below the cropper's action bar, drawn whole and centred in its image view
        View bar = cropper.findViewById(androidx.appcompat.R.id.action_bar_container);
        ImageView image = view.findViewById(com.canhub.cropper.R.id.ImageView_image);
        int[] barAt = new int[2], pictureAt = new int[2];
        bar.getLocationInWindow(barAt);
        image.getLocationInWindow(pictureAt);
        assertTrue(pictureAt[1] + " < " + barAt[1] + "+" + bar.getHeight(), pictureAt[1] >= barAt[1] + bar.getHeight() && bar.getHeight() > 0);
        RectF drawn = new RectF(view.getWholeImageRect());
        image.getImageMatrix().mapRect(drawn);
        int above = Math.round(drawn.top), below = image.getHeight() - Math.round(drawn.bottom);
        assertTrue(drawn + " in " + image.getWidth() + "x" + image.getHeight(),
                Math.round(drawn.left) >= 0 && Math.round(drawn.right) <= image.getWidth() && above >= 0 && below >= 0 && Math.abs(above - below) <= 1);
        shadowOf(cropper).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop);
        Core.await(cropper::isFinishing);
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String name = Core.last("onFileName");
        assertTrue(name, name.startsWith("onFileName(77, " + app.getApplicationInfo().dataDir + "/Temp/AvatarCropped"));
        // the thumbnail is the cropped file, cut to the requested aspect and size
        assertEquals("onThumbnail(77, 120x80)", Core.last("onThumbnail"));

        // the camera comes back without a picture
        ImagePicker.INSTANCE.getCameraImage(activity, 120, 80);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("onError(77, 1)", Core.last("onError"));
    }
}
