package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in: Logger.log prints each line that reaches the core. */
@Implements(com.belsavex.logger.Logger.class)
public class ShadowLogger
{
    @Implementation
    protected static void log(String msg, int logPriority)
    {
        Core.call("log", null, logPriority, msg);
    }
}
