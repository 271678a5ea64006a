/*
 * Runs once the billing connection attempt finishes: on success it queries product details,
 * chooses one subscription offer, and hands the product, the offer and the response code to
 * onOffer. Only the first returned product is considered. Offers are narrowed to the baseOfferId
 * base plan when that is non-empty, then matched against preferredOffer, falling back to the offer
 * with no offerId.
 */
package com.belsavex.subscriptions

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.belsavex.logger.Logger

/**
 * Connection callback used by SubscriptionsController.getSubscriptionOffer. Queries the product
 * details and picks the matching subscription offer, falling back to the plain base plan.
 */
internal class SubscriptionsControllerGetSubscriptionOfferClosure(
    private val onOffer: (ProductDetails?, ProductDetails.SubscriptionOfferDetails?, Int) -> Unit,
    private val controller: SubscriptionsController,
    private val params: QueryProductDetailsParams,
    private val preferredOffer: String?,
    private val baseOfferId: String
) : (Int) -> Unit {
    override fun invoke(responseCode: Int) {
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            onOffer(null, null, responseCode)
            return
        }
        // If billingClient is null, no query runs and onOffer is not called.
        controller.billingClient?.queryProductDetailsAsync(params) { result, productDetailsList ->
            Logger.str("SubscriptionsController: found ${productDetailsList.size} products")
            val productDetails = productDetailsList.firstOrNull()
            if (productDetails == null) {
                onOffer(null, null, result.responseCode)
                return@queryProductDetailsAsync
            }
            val offers = productDetails.subscriptionOfferDetails
            if (offers == null) {
                onOffer(productDetails, null, result.responseCode)
                return@queryProductDetailsAsync
            }
            offers.forEach { Logger.str("basePlan:" + it.basePlanId + " offer:" + it.offerId) }

            // The value "free-trial" switches from exact offerId matching to a substring match, so
            // an offer id such as "plan-free-trial" would be picked.
            val findFreeTrail = preferredOffer == "free-trial"

            var filteredOffers: List<ProductDetails.SubscriptionOfferDetails> = offers
            if (baseOfferId.isNotEmpty()) {
                filteredOffers = offers.filter { it.basePlanId == baseOfferId }
            }

            var offerDetails = filteredOffers.firstOrNull {
                (!findFreeTrail && it.offerId == preferredOffer) ||
                (findFreeTrail && (it.offerId?.contains("free-trial") == true))
            }

            if (offerDetails == null) {
                // In the billing library the base plan itself appears as an offer whose offerId is
                // null; if that is absent too, onOffer gets a null offer.
                offerDetails = filteredOffers.firstOrNull {
                    it.offerId == null
                }
            }

            onOffer.invoke(productDetails, offerDetails, result.responseCode)
        }
    }
}
