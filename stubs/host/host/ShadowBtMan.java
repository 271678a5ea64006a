package host;

import com.belsavex.bluetooth.BtMan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for BtMan: outside adapter changes reach the core, which may keep Bluetooth on. */
@Implements(BtMan.class)
public class ShadowBtMan
{
    @Implementation
    protected static void onOutsideBluetoothChange(boolean enabled)
    {
        Core.call("onOutsideBluetoothChange", null, enabled);
    }

    @Implementation
    protected static boolean keepBluetoothTurnedOn()
    {
        return Core.call("keepBluetoothTurnedOn", false);
    }
}
