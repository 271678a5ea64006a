package host;

import com.belsavex.gsensor.GSensor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for GSensor: accelerometer values reach the core. */
@Implements(GSensor.class)
public class ShadowGSensor
{
    @Implementation
    protected static void onGSensorData(int x, int y, int z, long timestamp)
    {
        Core.call("onGSensorData", null, x, y, z, timestamp);
    }
}
