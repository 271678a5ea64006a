package host;

import com.belsavex.network.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Native core stand-in for Network: the notification actions, browser returns and install referrers that reach the core. */
@Implements(Network.class)
public class ShadowNetwork extends ShadowBroadcastReceiver
{
    @Implementation
    protected static void onNotificationAction(int actionId, String actionExtra)
    {
        Core.call("onNotificationAction", null, actionId, actionExtra);
    }

    @Implementation
    protected static void onBrowserClosed()
    {
        Core.call("onBrowserClosed", null);
    }

    @Implementation
    protected static void onReferrerId(String referrerURL)
    {
        Core.call("onReferrerId", null, referrerURL);
    }
}
