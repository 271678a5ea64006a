package host;

import com.belsavex.logger.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for logger.Utils: the core's background-operation settings the services ask for. */
@Implements(Utils.class)
public class ShadowUtils
{
    @Implementation
    protected static boolean areBackgroundOperationsEnabled()
    {
        return Core.call("areBackgroundOperationsEnabled", false);
    }

    @Implementation
    protected static boolean shouldKeepForegroundService()
    {
        return Core.call("shouldKeepForegroundService", false);
    }

    @Implementation
    protected static void postForegroundServiceCheck()
    {
        Core.call("postForegroundServiceCheck", null);
    }
}
