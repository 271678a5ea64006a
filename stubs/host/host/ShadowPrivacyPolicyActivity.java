package host;

import com.belsavex.HealthConnect.PrivacyPolicyActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Native core stand-in for PrivacyPolicyActivity: the privacy-policy URL (Core.answers may give another). */
@Implements(PrivacyPolicyActivity.class)
public class ShadowPrivacyPolicyActivity extends ShadowActivity
{
    @Implementation
    protected static String getPrivacyPolicyURL()
    {
        return Core.call("getPrivacyPolicyURL", "https://example.org/privacy");
    }
}
