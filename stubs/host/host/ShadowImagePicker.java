package host;

import android.graphics.Bitmap;

import com.belsavex.imagepicker.ImagePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for ImagePicker: the cropped file, its thumbnail (as its size) or the error that reaches the core. */
@Implements(ImagePicker.class)
public class ShadowImagePicker
{
    @Implementation
    protected void onError(long listenerPtr, int code)
    {
        Core.call("onError", null, listenerPtr, code);
    }

    @Implementation
    protected void onFileName(long listenerPtr, String fileName)
    {
        Core.call("onFileName", null, listenerPtr, fileName);
    }

    @Implementation
    protected void onThumbnail(long listenerPtr, Bitmap bitmap)
    {
        Core.call("onThumbnail", null, listenerPtr, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
