package host;

import com.belsavex.medmtm.diary.AlarmReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Native core stand-in for AlarmReceiver: the alarm that reaches the core. */
@Implements(AlarmReceiver.class)
public class ShadowAlarmReceiver extends ShadowBroadcastReceiver
{
    @Implementation
    protected static void OnAlarm()
    {
        Core.call("OnAlarm", null);
    }
}
