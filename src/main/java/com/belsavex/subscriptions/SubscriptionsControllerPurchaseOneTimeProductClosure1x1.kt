package com.belsavex.subscriptions

import com.android.billingclient.api.ProductDetails

/**
 * Product callback used by SubscriptionsController.purchaseOneTimeProduct. Starts the purchase
 * without an offer when the product was found, otherwise reports the error.
 */
internal class SubscriptionsControllerPurchaseOneTimeProductClosure1x1(
    private val controller: SubscriptionsController,
    private val userId: String,
    private val productId: String
) : (ProductDetails?, Int) -> Unit {
    override fun invoke(productDetails: ProductDetails?, responseCode: Int) {
        if (productDetails != null) {
            controller.startPurchase(productDetails, null, userId)
        } else {
            controller.notifyPurchaseError(productId, responseCode)
        }
    }
}
