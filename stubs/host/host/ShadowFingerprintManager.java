package host;

import com.belsavex.FingerprintManager.FingerprintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for FingerprintManager: the authentication results that reach the core. */
@Implements(FingerprintManager.class)
public class ShadowFingerprintManager
{
    @Implementation
    protected static void onResult(boolean result, String error)
    {
        Core.call("onResult", null, result, error);
    }
}
