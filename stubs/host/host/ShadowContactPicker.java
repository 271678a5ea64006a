package host;

import com.belsavex.contactpicker.ContactPicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for ContactPicker: the picked contact or the error that reaches the core. */
@Implements(ContactPicker.class)
public class ShadowContactPicker
{
    @Implementation
    protected static void onContact(String name, String phone, String email, String avatarPath)
    {
        Core.call("onContact", null, name, phone, email, avatarPath);
    }

    @Implementation
    protected static void onError()
    {
        Core.call("onError", null);
    }
}
