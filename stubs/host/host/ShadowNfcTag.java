package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * A made-up NFC tag in the field (Robolectric has no NfcA/NfcF/NfcV transceive): it answers a command with the
 * number of the technology it was reached through (TagTechnology.NFC_A = 1, NFC_F = 4, NFC_V = 5) and the command.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowNfcTag extends ShadowBasicTagTechnology
{
    @RealObject
    private Object realTech;

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException
    {
        if (!isConnected())
        {
            throw new IOException("Tag not connected");
        }
        byte[] answer = new byte[data.length + 1];
        answer[0] = (byte) (int) ReflectionHelpers.getField(realTech, "mSelectedTechnology");
        System.arraycopy(data, 0, answer, 1, data.length);
        return answer;
    }
}
