package host;

import com.belsavex.medmtm.diary.GcmListenerService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Native core stand-in for GcmListenerService: push messages and the token that reach the core. */
@Implements(GcmListenerService.class)
public class ShadowGcmListenerService extends ShadowService
{
    @Implementation
    protected static boolean onGCMMessageReceived(String tag, String msg, String protocolHostPort, String obsId,
            String medicalRecord, String occuredAt, String state)
    {
        return Core.call("onGCMMessageReceived", false, tag, msg, protocolHostPort, obsId, medicalRecord, occuredAt, state);
    }

    @Implementation
    protected static void setGCMRegistrationID(String registrationID)
    {
        Core.call("setGCMRegistrationID", null, registrationID);
    }
}
