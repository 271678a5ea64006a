/*
 * Turns the pricing phases of a chosen subscription offer into display strings and reports them
 * through onPurchaseInfo. The priced phase is the first one, or the second when the first is free,
 * and the phase after it, if any, gives the follow-up price. Amounts are micros divided by
 * 1,000,000 and formatted in that phase's currency.
 */
package com.belsavex.subscriptions

import com.android.billingclient.api.ProductDetails
import com.belsavex.logger.Logger
import java.text.NumberFormat
import java.util.Currency

/**
 * Offer callback used by SubscriptionsController.getSubscriptionInfo. Formats the prices and
 * durations of the offer's pricing phases and reports them through onPurchaseInfo.
 */
internal class SubscriptionsControllerGetSubscriptionInfoClosure(
    private val baseOfferId: String,
    private val preferredOffer: String,
    private val controller: SubscriptionsController
) : (ProductDetails?, ProductDetails.SubscriptionOfferDetails?, Int) -> Unit {
    override fun invoke(details: ProductDetails?, offerDetails: ProductDetails.SubscriptionOfferDetails?, responseCode: Int) {
        val pricingPhases = offerDetails?.pricingPhases?.pricingPhaseList
        offerDetails?.offerId
        Logger.str("SubscriptionsController: pricing phases ${pricingPhases?.size}")
        val firstPricingPhase = pricingPhases?.firstOrNull()
        // With no offer or no phases the info is still reported, with empty strings and zero
        // amounts.
        if (firstPricingPhase == null) {
            SubscriptionsController.onPurchaseInfo(
                baseOfferId,
                preferredOffer,
                introductoryPrice = "",
                priceTwo = "",
                introductoryPriceDurationDays = 0,
                introductoryPriceCycles = 0,
                priceCents = 0L,
                priceMonthly = ""
            )
            return
        }
        val priceAmountMicros = firstPricingPhase.priceAmountMicros
        val isFreeTrail = priceAmountMicros == 0L
        // A free first phase is followed by the paid phase whose price is shown
        val usePricePhaseIndex = if (isFreeTrail && pricingPhases.size > 1) 1 else 0
        // For free, intro and regular phases the priced index is 1 and the next is 2; for only
        // free and regular both are 1.
        val nextIncomePricePhaseIndex = if (pricingPhases.size > usePricePhaseIndex + 1) usePricePhaseIndex + 1 else usePricePhaseIndex
        val usePricePhase = pricingPhases[usePricePhaseIndex]
        val usePricePhaseDurationDays = controller.getDurationDaysFromPhase(usePricePhase)
        // Phases of 365 days or more are split over 12 months by integer division, so a yearly
        // 59,990,000 micros gives 4,999,166 micros a month.
        val priceMonthlyMicros = if (usePricePhaseDurationDays >= 365) usePricePhase.priceAmountMicros / 12 else usePricePhase.priceAmountMicros
        val introductoryPriceDurationDays = if (isFreeTrail) controller.getDurationDaysFromPhase(firstPricingPhase) else 0
        // The priced phase's days are passed only when a later phase follows it, otherwise 0.
        val usePricePhaseDurationDaysFinal = if (usePricePhaseIndex != nextIncomePricePhaseIndex) usePricePhaseDurationDays else 0
        // Separators and symbol placement follow the default locale, and Currency.getInstance
        // throws on an unknown currency code.
        val dollarFormat = NumberFormat.getCurrencyInstance()
        dollarFormat.maximumFractionDigits = 2
        dollarFormat.minimumFractionDigits = 0
        dollarFormat.currency = Currency.getInstance(pricingPhases[usePricePhaseIndex].priceCurrencyCode)
        Logger.str("currency code ${pricingPhases[usePricePhaseIndex].priceCurrencyCode}")
        // priceCents receives the raw micros amount, unlike the formatted strings.
        SubscriptionsController.Companion.onPurchaseInfo(
            baseOfferId,
            preferredOffer,
            introductoryPrice = dollarFormat.format(usePricePhase.priceAmountMicros / 1000000.0),
            priceTwo = dollarFormat.format(pricingPhases[nextIncomePricePhaseIndex].priceAmountMicros / 1000000.0),
            introductoryPriceDurationDays = introductoryPriceDurationDays,
            introductoryPriceCycles = usePricePhaseDurationDaysFinal,
            priceCents = pricingPhases[usePricePhaseIndex].priceAmountMicros,
            priceMonthly = dollarFormat.format(priceMonthlyMicros / 1000000.0)
        )
    }
}
