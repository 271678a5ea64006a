package host;

import com.belsavex.medmtm.diary.StepCounterBackgroundService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobService;

/** Native core stand-in for StepCounterBackgroundService: the core's connect/send calls the jobs make. */
@Implements(StepCounterBackgroundService.class)
public class ShadowStepCounterBackgroundService extends ShadowJobService
{
    @Implementation
    protected static void forceConnect()
    {
        Core.call("forceConnect", null);
    }

    @Implementation
    protected static void forceDisconnect()
    {
        Core.call("forceDisconnect", null);
    }

    @Implementation
    protected static void forceDisconnectAndSend()
    {
        Core.call("forceDisconnectAndSend", null);
    }
}
