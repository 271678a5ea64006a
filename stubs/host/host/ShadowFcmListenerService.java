package host;

import com.belsavex.medmtm.diary.FcmListenerService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Native core stand-in for FcmListenerService: push messages and the token that reach the core. */
@Implements(FcmListenerService.class)
public class ShadowFcmListenerService extends ShadowService
{
    @Implementation
    protected static boolean onRemoteNotification(boolean foreground, String message)
    {
        return Core.call("onRemoteNotification", false, foreground, message);
    }

    @Implementation
    protected static void setFCMRegistrationID(String token)
    {
        Core.call("setFCMRegistrationID", null, token);
    }
}
