/*
 * Connects native code to Google Play Billing. Public entry points start the billing connection
 * through init, query product details or existing purchases, and report back through the external
 * functions in the companion object instead of return values. Subscription and one-time lookups go
 * through getSubscriptionOffer and getOneTimeProduct. Their callbacks either report prices or lead
 * to startPurchase, and the purchase result arrives later in onPurchasesUpdated. All calls share
 * the one billingClient field, which is built on first use and cleared on disconnect so that the
 * next init builds it again.
 */
package com.belsavex.subscriptions

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.belsavex.logger.Logger
import java.text.NumberFormat
import java.util.Currency

class SubscriptionsController(
    private val activity: Activity
) : PurchasesUpdatedListener {

    companion object {
        @JvmStatic
        private external fun onPurchaseError(subscriptionId: String, errorCode: Int)

        @JvmStatic
        private external fun onOneTimeInfo(productId: String, priceStr: String, priceMonth: String, price: Long)

        @JvmStatic
        private external fun onPurchaseSuccess(subscriptionId: String, token: String)

        @JvmStatic
        external fun onPurchaseInfo(baseOfferId: String, offerId: String, introductoryPrice: String, priceTwo: String, introductoryPriceDurationDays: Int, introductoryPriceCycles: Int, priceCents: Long, priceMonthly: String)

        @JvmStatic
        external fun onPromocodeExistsResult(offerId: String, exists: Boolean)

        /**
         * These are the error codes sent to native code; getCode maps Play Billing response codes
         * onto them.
         */
        const val RESULT_OK = 0
        const val RESULT_BILLING_UNAVAILABLE = 1
        const val RESULT_NOT_SUPPORTED = 2
        const val RESULT_ALREADY_OWNED = 3
        const val RESULT_ITEM_UNAVAILABLE = 4
        const val RESULT_SERVICE_DISCONNECTED = 5
        const val RESULT_TIMEOUT = 6
        const val RESULT_SERVICE_UNAVAILABLE = 7
        const val RESULT_CANCEL = 8
        const val NO_SUCH_OFFER = 9
        const val RESULT_OTHER = 10
    }

    /**
     * Created lazily by init and reset to null when the service disconnects, so a later init
     * builds a fresh client.
     */
    internal var billingClient: BillingClient? = null

    fun purchaseSubscription(subscriptionId: String, baseOfferId: String, preferredOffer: String, userId: String) {
        Logger.str("SubscriptionsController::purchaseSubscription($subscriptionId, $baseOfferId, $preferredOffer)")

        // A connection failure is reported here as a purchase error, mapped by getCode, before any
        // product query is made.
        init { result ->
            if (result != BillingClient.BillingResponseCode.OK) {
                onPurchaseError(subscriptionId, getCode(result))
                return@init
            }

            // For example, preferredOffer "promo" queries with base "" and "promo"; "free-trial"
            // keeps baseOfferId and passes "free-trial"; "" keeps baseOfferId and passes null.
            getSubscriptionOffer(
                subscriptionId,
                if (preferredOffer.isNotEmpty() && preferredOffer != "free-trial") "" else baseOfferId,
                if (preferredOffer.isEmpty()) null else preferredOffer,
                SubscriptionsControllerPurchaseSubscriptionClosure1x2(this, userId, subscriptionId)
            )
        }
    }

    fun purchaseOneTimeProduct(
        productId: String,
        userId: String
    ) {
        Logger.str("SubscriptionsController::purchaseOneTimeProduct($productId)")

        // Same sequence as purchaseSubscription, but it looks up an INAPP product and passes
        // userId and productId to the closure with the details.
        init { code ->
            if (code != BillingClient.BillingResponseCode.OK) {
                onPurchaseError(
                    productId,
                    getCode(code)
                )
                return@init
            }

            getOneTimeProduct(productId, SubscriptionsControllerPurchaseOneTimeProductClosure1x1(this, userId, productId))
        }
    }

    fun getSubscriptionInfo(subscriptionId: String, baseOfferId: String, preferredOffer: String) {
        // Unlike purchaseSubscription, preferredOffer is passed unchanged, so an empty string
        // stays empty rather than becoming null.
        getSubscriptionOffer(
            subscriptionId,
            baseOfferId,
            preferredOffer,
            SubscriptionsControllerGetSubscriptionInfoClosure(baseOfferId, preferredOffer, this))
    }

    fun getOneTimeInfo(productId: String, monthsLength: Int) {
        // Reports empty price strings and a price of 0 when the product or its one-time offer
        // details are missing, so native code always gets an answer.
        getOneTimeProduct(productId) { productDetails, _ ->
            productDetails?.oneTimePurchaseOfferDetails?.let { details ->
                val format = NumberFormat.getCurrencyInstance()
                format.maximumFractionDigits = 2
                // A minimum of 0 fraction digits drops a trailing ".00", so a price of 12.0
                // formats without decimals, in the device's default locale.
                format.minimumFractionDigits = 0
                format.currency = Currency.getInstance(details.priceCurrencyCode)
                // Prices come in micros: 12_990_000 becomes 12.99.
                val price = details.priceAmountMicros.toDouble() / 1_000_000
                val priceStr = format.format(price)
                // Per-month price: 12.99 over monthsLength 3 gives 4.33 after rounding to two
                // digits.
                val month = format.format(price / monthsLength)

                onOneTimeInfo(productId, priceStr, month, details.priceAmountMicros)
            } ?: onOneTimeInfo(productId, "", "", 0)
        }
    }

    /**
     * Maps ISO 8601 billing periods to approximate day counts (a month counts as 30 days, a year
     * as 365); any other period, such as "P3M", gives 0.
     */
    internal fun getDurationDaysFromPhase(phase: ProductDetails.PricingPhase): Int = when(phase.billingPeriod) {
        "P1W" -> 7
        "P2W" -> 14
        "P1M" -> 30
        "P2M" -> 60
        "P1Y" -> 365
        else -> 0
    }

    fun existsPromocode(subscriptionId: String, preferredOffer: String) {
        // An empty code can never match an offer, so the answer is false without querying Play.
        if(preferredOffer.isEmpty()) {
            onPromocodeExistsResult(preferredOffer, false)
            return
        }

        // True only when the offer returned for this code has exactly the requested offerId; a
        // null offer gives false.
        getSubscriptionOffer(subscriptionId, "", preferredOffer) { _, offerDetails, _ ->
            onPromocodeExistsResult(preferredOffer, offerDetails?.offerId == preferredOffer)
        }
    }

    /**
     * Finds purchases that are still unacknowledged and re-reports them as successes, so native
     * code can finish handling them.
     */
    fun getBoughtProducts() {
        init { result ->
            if(result != 0) return@init

            // The two queries run one after the other: SUBS starts only after the INAPP callback
            // has run onFinish.
            doQueryBoughtProducts(BillingClient.ProductType.INAPP) {
                doQueryBoughtProducts(BillingClient.ProductType.SUBS) {}
            }
        }
    }

    internal fun doQueryBoughtProducts(productType: String, onFinish: ()->Unit) {
        val purchasesParams =
            QueryPurchasesParams.newBuilder().setProductType(productType).build()

        // If billingClient is null, no query runs and onFinish is never called.
        billingClient?.queryPurchasesAsync(
            purchasesParams
        ) { result, purchases ->
            Logger.str("SubscriptionsController::doQueryBoughtProducts($productType) result: ${result.responseCode}, count: ${purchases.size}")
            // Only isAcknowledged is tested; acknowledged purchases are skipped, and an
            // unacknowledged one is reported with its first product id, or "" if it has none.
            purchases.forEach { purchase ->
                if (!purchase.isAcknowledged) {
                    val subscriptionId = purchase.products.firstOrNull()?.let {
                        it
                    } ?: ""

                    onPurchaseSuccess(
                        subscriptionId,
                        purchase.purchaseToken
                    )
                }
            }

            onFinish()
        }
    }

    /**
     * Passes the raw Play Billing response code, not a RESULT_ constant, to onInitFinished;
     * callers map it themselves.
     */
    fun init(onInitFinished: (Int) -> Unit) {
        // Reuses the existing client, so repeated calls only start the connection again and don't
        // create a new listener.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                .setListener(this).enablePendingPurchases().build()
        }

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Clearing the field makes the next init build a new client rather than reconnect
                // a dead one.
                billingClient = null
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Logger.str("SubscriptionsController:onBillingSetupFinished(${billingResult.responseCode})")

                onInitFinished(billingResult.responseCode)
            }
        })
    }

    /**
     * onOffer receives the product, the chosen offer and a response code; the offer is chosen by
     * the closure passed to init.
     */
    private fun getSubscriptionOffer(
        subscriptionId: String,
        baseOfferId: String,
        preferredOffer: String?,
        onOffer: (ProductDetails?, ProductDetails.SubscriptionOfferDetails?, Int) -> Unit
    ) {
        Logger.str("SubscriptionsController::getSubscriptionOffer(${subscriptionId}, ${baseOfferId}, ${preferredOffer})")
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(subscriptionId)
                    .setProductType(BillingClient.ProductType.SUBS).build()
            )
        ).build()

        // The product query runs only after init reports its result to this closure, with the base
        // plan and preferred offer.
        init(SubscriptionsControllerGetSubscriptionOfferClosure(onOffer, this, params, preferredOffer, baseOfferId))
    }

    /**
     * onProduct gets null plus the raw response code when connection fails, or the first matching
     * product (null if the list is empty) plus the query's code.
     */
    private fun getOneTimeProduct(
        productId: String,
        onProduct: (ProductDetails?, Int) -> Unit
    ) {
        Logger.str("SubscriptionsController::getOneTimeProduct($productId)")

        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP).build()
            )
        ).build()

        init { result ->
            if (result != BillingClient.BillingResponseCode.OK) {
                onProduct(null, result)
                return@init
            }

            billingClient?.queryProductDetailsAsync(
                params
            ) { billingResult, skuDetailsList ->
                Logger.str("SubscriptionsController::getOneTimeProduct($productId) found ${skuDetailsList.size} products")
                onProduct(skuDetailsList.firstOrNull(), billingResult.responseCode)
            }
        }
    }

    /**
     * Requires a non-null billingClient: the !! below throws NullPointerException if a disconnect
     * cleared it.
     */
    internal fun startPurchase(product: ProductDetails, offer: ProductDetails.SubscriptionOfferDetails?, userId: String) {
        Logger.str("SubscriptionsController::startPurchase(${product.productId}, ${offer?.basePlanId}, ${offer?.offerId})")
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(product)
                // The offer token is only set when a subscription offer is given
                .apply { offer?.let { setOfferToken(offer.offerToken) } }
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                productDetailsParamsList
            )
            .setObfuscatedAccountId(userId)
            .build()

        // Only a failure to launch is reported here; the result of a launched flow arrives in
        // onPurchasesUpdated.
        billingClient!!.launchBillingFlow(activity, billingFlowParams)
            .apply {
                if(responseCode != BillingClient.BillingResponseCode.OK)
                    notifyPurchaseError(product.productId, responseCode)
            }
    }


    /**
     * Only the first purchase in the list is examined.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Logger.str("SubscriptionsController::onPurchasesUpdated(${billingResult.responseCode} ${billingResult.debugMessage})")
        purchases?.firstOrNull()?.let { purchase ->
            val subscriptionId = purchase.products.firstOrNull()?.let {
                it
            } ?: ""
            // A purchase in any state other than PURCHASED, for example PENDING, goes to the error
            // callback with the billing result's code mapped by getCode.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                notifyPurchaseError(
                    subscriptionId,
                    billingResult.responseCode
                )
                return
            }
            notifyPurchaseSuccess(
                subscriptionId,
                purchase.purchaseToken
            )
            return
        }

        // Reached when purchases is null or empty, for example after USER_CANCELED, which arrives
        // as RESULT_CANCEL (8) with an empty id.
        notifyPurchaseError("", billingResult.responseCode)
    }

    internal fun notifyPurchaseError(subscriptionId: String, result: Int) {
        onPurchaseError(subscriptionId, getCode(result))
    }

    private fun notifyPurchaseSuccess(subscriptionId: String, token: String) {
        onPurchaseSuccess(subscriptionId, token)
    }

    /**
     * Any code not listed, for example DEVELOPER_ERROR or ERROR, becomes RESULT_OTHER (10).
     */
    fun getCode(responseCode: Int) = when(responseCode) {
        BillingClient.BillingResponseCode.USER_CANCELED -> RESULT_CANCEL
        BillingClient.BillingResponseCode.OK -> RESULT_OK
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> RESULT_BILLING_UNAVAILABLE
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> RESULT_NOT_SUPPORTED
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> RESULT_ALREADY_OWNED
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> RESULT_ITEM_UNAVAILABLE
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> RESULT_SERVICE_DISCONNECTED
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> RESULT_TIMEOUT
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> RESULT_SERVICE_UNAVAILABLE
        else -> RESULT_OTHER
    }
}
