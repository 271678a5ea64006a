package host;

import com.belsavex.medmtm.diary.SystemEventReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Native core stand-in for SystemEventReceiver: the system event that reaches the core. */
@Implements(SystemEventReceiver.class)
public class ShadowSystemEventReceiver extends ShadowBroadcastReceiver
{
    @Implementation
    protected static void OnSystemEvent(int eventType)
    {
        Core.call("OnSystemEvent", null, eventType);
    }
}
