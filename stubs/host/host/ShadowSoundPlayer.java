package host;

import com.belsavex.soundplayer.SoundPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for SoundPlayer: the completion callback that reaches the core. */
@Implements(SoundPlayer.class)
public class ShadowSoundPlayer
{
    @Implementation
    protected static void onSoundCompleted(long nativePlayerPtr)
    {
        Core.call("onSoundCompleted", null, nativePlayerPtr);
    }
}
