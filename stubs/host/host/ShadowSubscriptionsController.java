package host;

import com.belsavex.subscriptions.SubscriptionsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for SubscriptionsController (Play Billing): the results that reach the core. */
@Implements(SubscriptionsController.class)
public class ShadowSubscriptionsController
{
    @Implementation
    protected static void onPurchaseError(String subscriptionId, int errorCode)
    {
        Core.call("onPurchaseError", null, subscriptionId, errorCode);
    }

    @Implementation
    protected static void onOneTimeInfo(String productId, String priceStr, String priceMonth, long price)
    {
        Core.call("onOneTimeInfo", null, productId, priceStr, priceMonth, price);
    }

    @Implementation
    protected static void onPurchaseSuccess(String subscriptionId, String token)
    {
        Core.call("onPurchaseSuccess", null, subscriptionId, token);
    }

    @Implementation
    protected static void onPurchaseInfo(String baseOfferId, String offerId, String priceFirst, String priceRest, int lengthTrial, int lengthFirst, long price, String monthly)
    {
        Core.call("onPurchaseInfo", null, baseOfferId, offerId, priceFirst, priceRest, lengthTrial, lengthFirst, price, monthly);
    }

    @Implementation
    protected static void onPromocodeExistsResult(String offerId, boolean exists)
    {
        Core.call("onPromocodeExistsResult", null, offerId, exists);
    }
}
