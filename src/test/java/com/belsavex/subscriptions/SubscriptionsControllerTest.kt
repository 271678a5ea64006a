package com.belsavex.subscriptions

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.*
import host.Core
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Locale

/** The core drives SubscriptionsController over Play Billing 7.1.1. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionsControllerTest {
    private lateinit var controller: SubscriptionsController

    @Before
    fun setUp() {
        Core.reset()
        controller = SubscriptionsController(Robolectric.buildActivity(Activity::class.java).create().get())
    }

    @Test
    fun withoutPlayStoreEverythingStaysUnpaid() {
        controller.purchaseSubscription("premium", "yearly", "", "u1")
        idle()
        controller.purchaseOneTimeProduct("lifetime", "u1")
        idle()
        controller.getSubscriptionInfo("premium", "yearly", "")
        idle()
        controller.existsPromocode("premium", "")
        controller.existsPromocode("premium", "spring")
        idle()
        controller.getOneTimeInfo("lifetime", 12)
        idle()
        controller.getBoughtProducts()
        idle()
        assertEquals(listOf("onPurchaseError(premium, 1)", "onPurchaseError(lifetime, 1)"), Core.calls("onPurchaseError"))
        assertEquals(listOf("onPurchaseInfo(yearly, , , , 0, 0, 0, )"), Core.calls("onPurchaseInfo"))
        assertEquals(listOf("onPromocodeExistsResult(, false)", "onPromocodeExistsResult(spring, false)"), Core.calls("onPromocodeExistsResult"))
        assertEquals(listOf("onOneTimeInfo(lifetime, , , 0)"), Core.calls("onOneTimeInfo"))
        assertEquals(emptyList<String>(), Core.calls("onPurchaseSuccess"))
    }

    @Test
    fun purchasesSucceedWithATestPlayStore() {
        Locale.setDefault(Locale.US)
        val store = TestPlayStore()
        controller.billingClient = store
        val premium = product("{'productId':'premium','type':'subs','title':'P','name':'P','subscriptionOfferDetails':[" +
            "{'basePlanId':'yearly','offerIdToken':'a','pricingPhases':[${phase(59990000, "P1Y")}]}," +
            "{'basePlanId':'yearly','offerId':'free-trial','offerIdToken':'b','pricingPhases':[${phase(0, "P1W")},${phase(59990000, "P1Y")}]}," +
            "{'basePlanId':'yearly','offerId':'spring','offerIdToken':'c','pricingPhases':[${phase(9990000, "P1M")},${phase(59990000, "P1Y")}]}]}")
        val lifetime = product("{'productId':'lifetime','type':'inapp','title':'L','name':'L','oneTimePurchaseOfferDetails':" +
            "{'priceAmountMicros':29990000,'priceCurrencyCode':'USD','formattedPrice':'$29.99'}}")
        store.products.addAll(listOf(listOf(premium), listOf(premium), listOf(premium), listOf(premium), listOf(premium), listOf(lifetime), listOf(lifetime)))
        controller.getSubscriptionInfo("premium", "yearly", "free-trial")
        controller.getSubscriptionInfo("premium", "yearly", "spring")
        controller.existsPromocode("premium", "spring")
        controller.existsPromocode("premium", "autumn")
        controller.purchaseSubscription("premium", "yearly", "spring", "u1")
        controller.getOneTimeInfo("lifetime", 12)
        controller.purchaseOneTimeProduct("lifetime", "u1")
        assertEquals(listOf("onPurchaseInfo(yearly, free-trial, $59.99, $59.99, 7, 0, 59990000, $5)",
            "onPurchaseInfo(yearly, spring, $9.99, $59.99, 0, 30, 9990000, $9.99)"), Core.calls("onPurchaseInfo"))
        assertEquals(listOf("onPromocodeExistsResult(spring, true)", "onPromocodeExistsResult(autumn, false)"), Core.calls("onPromocodeExistsResult"))
        assertEquals("onOneTimeInfo(lifetime, $29.99, $2.5, 29990000)", Core.last("onOneTimeInfo"))
        assertEquals(listOf("premium/c", "lifetime/null"), store.launched)

        // Play answers a purchase flow through onPurchasesUpdated: only a purchased state is a success
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        controller.onPurchasesUpdated(ok, listOf(purchase("lifetime", 4, "t1", false)))
        controller.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null)
        controller.onPurchasesUpdated(ok, listOf(purchase("premium", 1, "t2", false)))
        assertEquals(listOf("onPurchaseError(lifetime, 0)", "onPurchaseError(, 8)"), Core.calls("onPurchaseError"))
        assertEquals(listOf("onPurchaseSuccess(premium, t2)"), Core.calls("onPurchaseSuccess"))

        // restore: the owned purchases not yet acknowledged, in-app ones first
        store.purchases.addAll(listOf(listOf(purchase("lifetime", 1, "t3", false)), listOf(purchase("premium", 1, "t2", true))))
        Core.reset()
        controller.getBoughtProducts()
        assertEquals(listOf("onPurchaseSuccess(lifetime, t3)"), Core.calls("onPurchaseSuccess"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun phase(micros: Long, period: String) =
        "{'priceAmountMicros':$micros,'priceCurrencyCode':'USD','formattedPrice':'x','billingPeriod':'$period','recurrenceMode':1}"

    private fun product(json: String): ProductDetails =
        ReflectionHelpers.callConstructor(ProductDetails::class.java, ClassParameter.from(String::class.java, json.replace('\'', '"')))

    private fun purchase(productId: String, state: Int, token: String, acknowledged: Boolean) = Purchase(
        "{\"productIds\":[\"$productId\"],\"purchaseState\":$state,\"purchaseToken\":\"$token\",\"acknowledged\":$acknowledged}", "signature")

    /** Test only: a Play Store that is there, answering with the products and purchases the test queues. */
    private class TestPlayStore : BillingClient() {
        val products = ArrayDeque<List<ProductDetails>>()
        val purchases = ArrayDeque<List<Purchase>>()
        val launched = mutableListOf<String>()
        private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

        override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
        override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
            listener.onProductDetailsResponse(ok, products.removeFirst())
        override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
            listener.onQueryPurchasesResponse(ok, purchases.removeFirst())
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            val product = params.zzh()[0] as BillingFlowParams.ProductDetailsParams // billing 7.1.1's names for what was launched
            launched.add(product.zza().productId + "/" + product.zzb())
            return ok
        }
        override fun isReady() = true
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun endConnection() {}
        override fun isFeatureSupported(feature: String): BillingResult = TODO()
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = TODO()
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = TODO()
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = TODO()
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = TODO()
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = TODO()
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
        override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = TODO()
        override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = TODO()
        override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = TODO()
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = TODO()
    }
}
