package host;

import com.belsavex.SmartLock.SmartLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for SmartLock: the credential results and errors that reach the core. */
@Implements(SmartLock.class)
public class ShadowSmartLock
{
    @Implementation
    protected static void onSaveResult(long listener, boolean result)
    {
        Core.call("onSaveResult", null, listener, result);
    }

    @Implementation
    protected static void onReadResult(long listener, boolean result, String login, String password)
    {
        Core.call("onReadResult", null, listener, result, login, password);
    }

    @Implementation
    protected static void onGoogleTokenReadResult(long listener, String login, String googleToken)
    {
        Core.call("onGoogleTokenReadResult", null, listener, login, googleToken);
    }

    @Implementation
    protected static void onError(String error)
    {
        Core.call("onError", null, error);
    }
}
