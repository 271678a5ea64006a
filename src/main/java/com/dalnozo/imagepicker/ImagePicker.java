package com.dalnozo.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImage;
import com.dalnozo.logger.Logger;

import java.io.File;
import java.io.IOException;

/**
 * ImagePicker
 * <p>
 * Code that can deal with images picked from the Camera or the gallery, and output
 * images cropped to preset dimensions.
 */
public class ImagePicker
{
    /**
     * Error codes passed to native onError; a plain 0 is used for cancellation and generic
     * failures.
     */
    private static final int PICK_ERROR = 1;
    private static final int CROP_ERROR = 2;
    private static final int PERMISSION_ERROR = 3;


    // used for all camera, gallery and crop/rotate UI
    private static Activity m_activity = null;

    // Image width and height - i.e. the width and height to which we will crop the image
    private static int m_dImageWidth, m_dImageHeight;

    // File image name returned by Camera activity
    private static Uri m_imageUri;

    // Uri the cropping activity writes the cropped image to
    private static Uri m_CropUri;

    // Name prefixes of the temp image file and cropped file
    private static final String IMAGE_NAME = "Avatar";
    private static final String CROPPED_IMAGE_NAME = "AvatarCropped";

    /**
     * Only ever 2 here, so a cancelled crop always reports CROP_ERROR rather than the generic
     * code.
     */
    private static int m_dNumberOfCropAgents = 2;

    /**
     * Request codes for this picker; onActivityResult ignores any code not accepted by
     * isImagePickerRequest.
     */
    private static final int RESULT_FROM_CAMERA=5101;
    private static final int RESULT_FROM_GALLERY=5100;
    private static final int RESULT_FROM_CROP=203;

    // A pointer to a native instance of a class derived from ImagePicker::Listener
    private static long m_nListenerPtr;


    // Paths of the camera image file and the cropped image file
    private static String m_cameraImageFile;
    private static String m_cropFile;

    // Set the activity to be used to prompt user for image source (camera or gallery)
    public static void init (Activity activity)
    {
        m_activity = activity;
    }

    // Set the Listener callback
    public static void setListener (long nListener)
    {
        m_nListenerPtr = nListener;
    }

    /////////////////////////////////////////////////////////////////////////////////
    /// fetch image in cropped form

    private static void setPictureProperties (int cropWidthPixel, int cropHeightPixel)
    {
        m_dImageHeight = cropHeightPixel;
        m_dImageWidth = cropWidthPixel;
    }

// get image from gallery
    public static boolean getGalleryImage(int cropWidthPixel, int cropHeightPixel)
    {
        Logger.str ("ImagePicker::getGalleryImage()");

        // Returns false without reporting an error when init has not been called; the caller must
        // handle this.
        if (m_activity == null)  {
            return false;
        }

        setPictureProperties(cropWidthPixel, cropHeightPixel);
        doGetGalleryImage();
        return true;
    }

    /*
       Choose an image from gallery
       */
    private static void doGetGalleryImage ()
    {
        if (m_activity == null) {
            onError(m_nListenerPtr, PERMISSION_ERROR);
            return;
        }
        //Create an Intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media. EXTERNAL_CONTENT_URI);
        // Launch the Intent
        m_activity.startActivityForResult(intent, RESULT_FROM_GALLERY);
    }

// get image from camera
    /*
     Choose an image from Camera
      */
    public static boolean getCameraImage(int cropWidthPixel, int cropHeightPixel)
    {
        Logger.str ("ImagePicker::getCameraImage()");
        if (m_activity == null) {
            return false;
        }

        setPictureProperties(cropWidthPixel, cropHeightPixel);
        doGetCameraImage();
        return true;
    }

    private static void doGetCameraImage() {
        if (m_activity == null) {
            onError(m_nListenerPtr, PERMISSION_ERROR);
            return;
        }
        File pictureDirectory = m_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imgFile = null;
        File fout = null;
        try {
            // Both temp files are created before launching the camera so the capture and crop
            // outputs have FileProvider URIs. If creation fails, the listener gets the generic
            // error and the camera is not launched.
            imgFile = File.createTempFile(IMAGE_NAME, ".jpg", pictureDirectory);
            fout = File.createTempFile(CROPPED_IMAGE_NAME, ".jpg", pictureDirectory);
            m_cameraImageFile = imgFile.getAbsolutePath();
            // The authority is the package name plus ".provider", which must match the provider
            // declared for this app.
            m_imageUri = FileProvider.getUriForFile(m_activity, m_activity.getPackageName() + ".provider", imgFile);
            m_cropFile = fout.getAbsolutePath();
            m_CropUri = FileProvider.getUriForFile(m_activity, m_activity.getPackageName() + ".provider", fout);

        } catch (IOException e) {
            Logger.str("Exception while creating file: " + e.getMessage());
            e.printStackTrace();
            onError(m_nListenerPtr, 0);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_imageUri);
        try {
            m_activity.startActivityForResult(intent, RESULT_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(m_activity, "No camera app available", Toast.LENGTH_SHORT).show();
            onError(m_nListenerPtr, 0);
            }
    }

    // Dispatches results of image picker requests; other request codes are ignored.
    public static void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if ( m_nListenerPtr == 0 )        // failsafe
            return;

        if (!isImagePickerRequest(requestCode)) {
            // We ignore activity results that are not pertaining to image picker
            return;
        }

        Logger.str("ImagePicker.onActivityResult: " + resultCode);
        // Any other result code (the crop activity's error) is reported as a cancel is.
        if (resultCode == Activity.RESULT_CANCELED) {
            processActivityResultCancelled(requestCode);
        } else if (resultCode == Activity.RESULT_OK) {
            processActivityResultOk(requestCode, data);
        } else {
            processActivityResultCancelled(requestCode);
        }
    }

    private static void processActivityResultCancelled(int requestCode) {
        // A cancelled or failed crop reports CROP_ERROR; a cancelled camera or gallery pick
        // reports the generic code 0.
        if (requestCode == RESULT_FROM_CROP && m_dNumberOfCropAgents > 1) {
            Logger.str("Crop fail");
            onError(m_nListenerPtr, CROP_ERROR);
        } else {
            Logger.str("Generic fail");
            onError(m_nListenerPtr, 0);
        }
    }

    private static void processActivityResultOk(int requestCode, Intent data) {
        switch (requestCode) {
            case RESULT_FROM_CAMERA:
                processActivityResultFromCamera();
                break;

            case RESULT_FROM_GALLERY:
                processActivityResultFromGallery(data);
                break;

            // request code used by the crop activity
            case RESULT_FROM_CROP:
                processActivityResultFromCrop(data);
                break;

            default:
                Logger.str("[E]ImagePicker::processActivityResultOk() for unknown operation");
                return;
        }
    }

    /*
     Handles an image chosen from the gallery
     */
    private static void processActivityResultFromGallery(Intent data)
    {
        Logger.str("ImagePicker::processActivityResultFromGallery()");
        if (data == null) {
            onError(m_nListenerPtr, 0);
            return;
        }

        //Get the Uri of the selected file
        m_imageUri = data.getData();
        File dest = null;
        File pictureDirectory = m_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // The crop output file is created before the picked URI is checked, so a null URI
            // leaves an empty temp file behind.
            dest = File.createTempFile(CROPPED_IMAGE_NAME, ".jpg", pictureDirectory);
            m_CropUri = FileProvider.getUriForFile(
                    m_activity, m_activity.getPackageName()+ ".provider", dest);
            m_cropFile = dest.getAbsolutePath();
        } catch (IOException e) {
            Logger.str("Exception creating temp file: " + e.getMessage());
            e.printStackTrace();
            onError(m_nListenerPtr, 0);
            return;
        }

        // PICK_ERROR is reported only when the gallery result carries no URI.
        if (m_imageUri == null) {
            onError(m_nListenerPtr, PICK_ERROR);
            return;
        }

        Logger.str("File chosen: "+m_imageUri.getPath());
        CropPicture (m_imageUri, m_dImageWidth, m_dImageHeight);
    }

    // Callback when an image is captured by the camera app
    private static void processActivityResultFromCamera ()
    {
        Logger.str ("ImagePicker:: processActivityResultFromCamera()");
        CropPicture(m_imageUri, m_dImageWidth, m_dImageHeight);
    }

    /*
      Crop an image to the desired dimensions
       @param pictureUri - image to crop/rotate
       @param width      - desired width
       @param height     - desired height
     */
    private static void CropPicture (Uri pictureUri, int width, int height)
    {
        // The crop output always goes to m_CropUri, which was prepared by the camera or gallery
        // path before this call.
        InvokeCrop(m_CropUri, pictureUri, width, height);
    }

    /*
     Conversion from Uri to Bitmap
     */
    private static void processActivityResultFromCrop(Intent data)
    {
        Logger.str("ImagePicker::processActivityResultFromCrop()");
        if (data == null) {
            onError(m_nListenerPtr, 0);
            return;
        }
        //Get the crop image
        Bundle extras = data.getExtras();
        Bitmap thePic = null;
        if (extras != null) {
            // An inline bitmap in the "data" extra is preferred; the decoded crop file is used
            // only when none is present.
            thePic = extras.getParcelable("data");
        }

        if (thePic == null) {
            // Fall back to the cropped image file
            thePic = BitmapFactory.decodeFile(m_cropFile);
        }

        // The file name is sent before the thumbnail, and the thumbnail may be null if decoding
        // failed.
        onFileName(m_nListenerPtr, m_cropFile);
        onThumbnail(m_nListenerPtr, thePic);

        // Delete the picture taken and saved
        if (m_cameraImageFile != null) {
            File file = new File(m_cameraImageFile);
            file.delete();
        }
    }

    /*
      Caller to the crop activity
      */
    private static void InvokeCrop(Uri cropOutput, Uri motherImage, int width, int height)
    {
        Logger.str ("InvokeCrop::" + width + "x" + height);
        CropImage.activity(motherImage)
                .setOutputUri(cropOutput)
                .setAspectRatio(width, height)
                .setRequestedSize(width, height)
                .start(m_activity);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    /// whether the request code belongs to the image picker
    private static boolean isImagePickerRequest(int requestCode)
    {
        return requestCode == RESULT_FROM_CAMERA ||
                requestCode == RESULT_FROM_GALLERY ||
                requestCode == RESULT_FROM_CROP;
    }

    /// Bitmap
    private static native void onBitmap(long nListenerPtr, Bitmap bitmap);

    /// Thumbnail - same as bitmap but smaller
    private static native void onThumbnail(long nListenerPtr, Bitmap thumbnail);

    /// File name
    private static native void onFileName(long nListenerPtr, String path);

    /// The following function will be called if the operation was cancelled or if an error occurred
    private static native void onError(long nListenerPtr, int dError);
}
