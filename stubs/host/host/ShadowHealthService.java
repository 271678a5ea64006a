package host;

import com.belsavex.medmtm.diary.HealthService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Native core stand-in for HealthService: the default foreground notification and what reaches the core. */
@Implements(HealthService.class)
public class ShadowHealthService extends ShadowService
{
    @Implementation
    protected static String getDefaultNotificationJSON()
    {
        return Core.call("getDefaultNotificationJSON",
                "{\"title\":\"Diary\",\"text\":\"Working in the background\",\"channelId\":\"service\",\"channelName\":\"Service\"}");
    }

    @Implementation
    protected static void initHealthService(android.content.Context context)
    {
        Core.call("initHealthService", null, context.getClass().getSimpleName());
    }

    @Implementation
    protected static void setMinTimerIntervalInBG(int millis)
    {
        Core.call("setMinTimerIntervalInBG", null, millis);
    }

    @Implementation
    protected static void stopHealthService()
    {
        Core.call("stopHealthService", null);
    }

    @Implementation
    protected static void onSensorData(byte[] data, int count, boolean fromJob)
    {
        Core.call("onSensorData", null, data, count, fromJob);
    }
}
