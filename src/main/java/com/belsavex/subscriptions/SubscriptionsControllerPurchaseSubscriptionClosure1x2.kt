package com.belsavex.subscriptions

import com.android.billingclient.api.ProductDetails

/**
 * Offer callback used by SubscriptionsController.purchaseSubscription. Starts the purchase when
 * an offer was found, otherwise reports the error.
 */
internal class SubscriptionsControllerPurchaseSubscriptionClosure1x2(
    private val controller: SubscriptionsController,
    private val userId: String,
    private val subscriptionId: String
) : (ProductDetails?, ProductDetails.SubscriptionOfferDetails?, Int) -> Unit {
    override fun invoke(details: ProductDetails?, offerDetails: ProductDetails.SubscriptionOfferDetails?, responseCode: Int) {
        if (offerDetails != null) {
            controller.startPurchase(details!!, offerDetails, userId)
        } else {
            controller.notifyPurchaseError(subscriptionId, responseCode)
        }
    }
}
