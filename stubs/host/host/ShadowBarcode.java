package host;

import com.belsavex.barcode.Barcode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for Barcode: the scanned text or the error that reaches the core. */
@Implements(Barcode.class)
public class ShadowBarcode
{
    @Implementation
    protected static void onResult(long listenerPtr, String barcode)
    {
        Core.call("onResult", null, listenerPtr, barcode);
    }

    @Implementation
    protected static void onError(long listenerPtr, int errorCode)
    {
        Core.call("onError", null, listenerPtr, errorCode);
    }
}
