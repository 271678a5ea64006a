package host;

import com.belsavex.medmtm.diary.AppUpdater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for AppUpdater: the update offer that reaches the core. */
@Implements(AppUpdater.class)
public class ShadowAppUpdater
{
    @Implementation
    protected static void askUserToUpdate(int version)
    {
        Core.call("askUserToUpdate", null, version);
    }
}
