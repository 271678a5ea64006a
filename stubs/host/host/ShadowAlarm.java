package host;

import com.belsavex.alarm.Alarm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Native core stand-in for Alarm: the fired alarm that reaches the core. */
@Implements(Alarm.class)
public class ShadowAlarm extends ShadowBroadcastReceiver
{
    @Implementation
    protected static void onAlarm(String alarm)
    {
        Core.call("onAlarm", null, alarm);
    }
}
