package host;

import com.belsavex.bluetooth.AudioDeviceConnector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Native core stand-in for AudioDeviceConnector: connection and recorded frames reach the core. */
@Implements(AudioDeviceConnector.class)
public class ShadowAudioDeviceConnector extends ShadowBroadcastReceiver
{
    @Implementation
    protected void onConnected(long listener)
    {
        Core.call("onConnected", null, listener);
    }

    /** A frame is recorded by its length and first sample. */
    @Implementation
    protected void onData(long listener, short[] frame)
    {
        Core.call("onData", null, listener, frame.length, frame[0]);
    }

    @Implementation
    protected void onDisconnected(long listener)
    {
        Core.call("onDisconnected", null, listener);
    }
}
