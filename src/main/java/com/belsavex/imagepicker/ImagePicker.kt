package com.belsavex.imagepicker

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.belsavex.logger.Logger

import java.io.File
import java.io.IOException

/**
 * Native image picker class using the Android Image Cropper library
 */
object ImagePicker {
    //region Member variables
    /**
     * Native listener identifier to use for callbacks
     */
    private var listenerPtr: Long = 0
    //endregion

    //region Constants
    private const val PICK_ERROR = 1
    private const val CROP_ERROR = 2
    private const val IMAGE_NAME = "Avatar"
    private const val CROPPED_IMAGE_NAME = "AvatarCropped"
    //endregion

    //region Static variables
    private lateinit var cameraRequester: ActivityResultLauncher<Uri>
    private lateinit var galleryRequester: ActivityResultLauncher<String>
    private lateinit var cropRequester: ActivityResultLauncher<CropImageContractOptions>
    internal var requestedWidth: Int = 0
    internal var requestedHeight: Int = 0

    private var cropUri: Uri? = null
    private var cropFilePath = ""
    private var cameraImageUri: Uri? = null
    //endregion

    //region Functions
    /**
     * Set the native callback listener identifier. Must be called at least once successfully with a
     * valid identifier before the completion callbacks are triggered.
     * @param nListenerPtr The identifier
     */
    fun setListener(nListenerPtr: Long) {
        listenerPtr = nListenerPtr
    }

    /**
     * Register the activity to listen for results from the image picker plugin
     * @param activity The activity to listen for results
     */
    fun init(activity: FragmentActivity) {
        cameraRequester = activity.registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { isSuccess ->
            if (isSuccess) {
                invokeCrop(cameraImageUri!!, cropUri!!)
            } else {
                onError(listenerPtr, PICK_ERROR)
            }
        }

        galleryRequester = activity.registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { data ->
            processActivityResultFromGallery(activity, data)
        }

        cropRequester = activity.registerForActivityResult(
            CropImageContract()
        ) { result ->
            if (result.isSuccessful) {
                onFileName(listenerPtr, cropFilePath)
                // Fall back to the cropped file when the result carries no bitmap
                val bitmap = result.bitmap ?: BitmapFactory.decodeFile(cropFilePath)
                onThumbnail(listenerPtr, bitmap!!)
            } else {
                onError(listenerPtr, CROP_ERROR)
            }
        }
    }

    /**
     * Launches the intent to navigate through the system gallery to pick an image. The result
     * will be provided by way of [onFileName] and [onThumbnail] or [onError] (depending on the result)
     * @param context The application context
     * @param width Requested width of the cropped image
     * @param height Requested height of the cropped image
     */
    fun getGalleryImage(context: Context, width: Int, height: Int) {
        Logger.str("ImagePicker::getGalleryImage()")
        requestedWidth = width
        requestedHeight = height

        galleryRequester.launch("image/*")
    }

    /**
     * Launches the intent to navigate through the system camera app to capture an image. The result
     * will be provided by way of [onFileName] and [onThumbnail] or [onError] (depending on the result)
     * @param context The application context
     * @param width Requested width of the cropped image
     * @param height Requested height of the cropped image
     */
    fun getCameraImage(context: Context, width: Int, height: Int) {
        Logger.str("ImagePicker::getCameraImage()")
        requestedWidth = width
        requestedHeight = height

        // Define a unique path where the files are stored - this is needed to use the file provider correctly
        val imagePath = File(context.applicationInfo.dataDir + "/Temp")
        imagePath.mkdirs()
        try {
            val originalImageFile = File.createTempFile(IMAGE_NAME, ".jpg", imagePath)
            val cropImageFile = File.createTempFile(CROPPED_IMAGE_NAME, ".jpg", imagePath)
            cropFilePath = cropImageFile.absolutePath

            cameraImageUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",  //(use your app signature + ".provider" )
                originalImageFile
            )
            cropUri = Uri.fromFile(cropImageFile)

            cameraRequester.launch(cameraImageUri!!)
        } catch (ioException: IOException) {
            Logger.str("Exception while creating file: " + ioException.message)
            ioException.printStackTrace()
            onError(listenerPtr, PICK_ERROR)
        } catch (activityException: ActivityNotFoundException) {
            Toast.makeText(context, "No camera app available", Toast.LENGTH_SHORT).show()
            onError(listenerPtr, PICK_ERROR)
        }
    }

    /**
     * Processes the result from an activity result where the request was for the gallery intent
     */
    private fun processActivityResultFromGallery(context: Context, data: Uri?) {
        Logger.str("ImagePicker::processActivityResultFromGallery()")
        if (data == null) {
            onError(listenerPtr, PICK_ERROR)
            return
        }

        // Define a unique path where the files are stored - this is needed to use the file provider correctly
        val imagePath = File(context.applicationInfo.dataDir + "/Temp")
        imagePath.mkdirs()
        try {
            val imageFile = File.createTempFile(CROPPED_IMAGE_NAME, ".jpg", imagePath)
            val destinationUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                imageFile
            )

            Logger.str("File chosen: ${data.path}")
            cropFilePath = imageFile.absolutePath
            invokeCrop(data, destinationUri!!)
        } catch (fileExcept: IOException) {
            Logger.str("Exception creating temp file: ${fileExcept.message}")
            fileExcept.printStackTrace()
            onError(listenerPtr, PICK_ERROR)
        }
    }

    /**
     * Launches the crop image activity
     * @param picUri The image to crop
     * @param outputUri Where the cropped image is written
     */
    private fun invokeCrop(picUri: Uri, outputUri: Uri) {
        Logger.str("InvokeCrop::${requestedWidth}x$requestedHeight")
        if (requestedWidth > 0 && requestedHeight > 0) {
            cropRequester.launch(CropImageContractOptions(picUri, CropImageOptions().apply {
                customOutputUri = outputUri
                aspectRatioX = requestedWidth; aspectRatioY = requestedHeight; fixAspectRatio = true
                outputRequestWidth = requestedWidth; outputRequestHeight = requestedHeight; outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE
            }))
        }
    }
    //endregion

    //region JNI functions
    private external fun onError(listenerPtr: Long, nCode: Int)
    private external fun onFileName(listenerPtr: Long, strFileName: String)
    private external fun onBitmap(listenerPtr: Long, bitmap: Bitmap)
    private external fun onThumbnail(listenerPtr: Long, bitmap: Bitmap)
    //endregion
}
