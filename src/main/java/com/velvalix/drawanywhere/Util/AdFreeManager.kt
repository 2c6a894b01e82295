package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.security.MessageDigest

/**
 * The one billing/premium manager (also called PremiumManager and BillingManager), on Play Billing.
 * The status comes only from the purchases Google Play reports: when Play cannot be reached the
 * answer is FREE with nothing bought.
 */
class AdFreeManager private constructor(private val context: Context) : PurchasesUpdatedListener {

    enum class AdFreeMode { FREE, AD_FREE_ONLY, PREMIUM_SUBSCRIBER, PRO }

    companion object {
        private const val TAG = "AdFreeManager"

        @Volatile
        private var instance: AdFreeManager? = null

        fun init(context: Context) {
            getInstance(context).refresh()
        }

        fun getInstance(context: Context): AdFreeManager {
            return instance ?: synchronized(this) {
                instance ?: AdFreeManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val modeState = MutableStateFlow(AdFreeMode.FREE)
    val adFreeMode: StateFlow<AdFreeMode> = modeState.asStateFlow()
    private val productsState = MutableStateFlow<Set<String>>(emptySet())
    val purchasedProducts: StateFlow<Set<String>> = productsState.asStateFlow()
    private val productDetails = mutableMapOf<String, ProductDetails>()
    private val pendingResults = mutableListOf<(Boolean, String?) -> Unit>()

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    private fun connect(onReady: (BillingResult) -> Unit) {
        if (billingClient.isReady) {
            onReady(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build())
            return
        }
        try {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    mainHandler.post { onReady(billingResult) }
                }

                override fun onBillingServiceDisconnected() {
                    Log.d(TAG, "Billing service disconnected")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Billing connection failed", e)
            onReady(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                    .setDebugMessage(e.message ?: "Billing unavailable").build()
            )
        }
    }

    /** Reloads the products' prices and the purchases from Google Play. */
    fun refresh() {
        connect { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Billing unavailable: ${result.debugMessage}")
                applyPurchases(emptyList())
                return@connect
            }
            queryProducts()
            queryPurchases { _, _ -> }
        }
    }

    private fun queryProducts() {
        val ids = AdConfigManager.getEnabledSubscriptions().map { it.product_id }
        if (ids.isEmpty()) return
        val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }).build()
        billingClient.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                mainHandler.post { details.forEach { productDetails[it.productId] = it } }
            }
        }
    }

    private fun queryPurchases(onResult: (Boolean, String) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            mainHandler.post {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    applyPurchases(purchases)
                    onResult(true, if (productsState.value.isEmpty()) "No purchases found" else "Purchases restored")
                } else {
                    onResult(false, "Could not reach Google Play: ${result.debugMessage}")
                }
            }
        }
    }

    private fun applyPurchases(purchases: List<Purchase>) {
        val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        owned.filter { !it.isAcknowledged }.forEach { purchase ->
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { r -> Log.d(TAG, "Acknowledged: ${r.responseCode}") }
        }
        val ids = owned.flatMap { it.products }.toSet()
        productsState.value = ids
        modeState.value = when {
            ids.any { it.contains("pro") } -> AdFreeMode.PRO
            ids.isNotEmpty() -> AdFreeMode.PREMIUM_SUBSCRIBER
            else -> AdFreeMode.FREE
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        mainHandler.post {
            val ok = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            if (ok && purchases != null) {
                queryPurchases { _, _ -> }
            }
            val message = when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> null
                BillingClient.BillingResponseCode.USER_CANCELED -> "Purchase cancelled"
                else -> "Purchase failed: ${billingResult.debugMessage}"
            }
            val callbacks = pendingResults.toList()
            pendingResults.clear()
            callbacks.forEach { it(ok && purchases != null, message) }
        }
    }

    /** The store's price text of a product, or null until Google Play has answered with it. */
    fun getFormattedPrice(productId: String): String? {
        val details = productDetails[productId] ?: return null
        return details.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
            ?: details.oneTimePurchaseOfferDetails?.formattedPrice
    }

    /** A one-way hash of this device's id, handed to Google Play with a purchase. */
    fun getObfuscatedAccountId(): String? {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: return null
        return MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(64)
    }

    fun launchPurchaseFlow(
        activity: Activity,
        productId: String,
        obfuscatedAccountId: String?,
        onResult: (Boolean, String?) -> Unit
    ) {
        connect { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                onResult(false, "Google Play billing is not available")
                return@connect
            }
            val details = productDetails[productId]
            val offerToken = details?.subscriptionOfferDetails?.firstOrNull()?.offerToken
            if (details == null || offerToken == null) {
                queryProducts()
                onResult(false, "Product not available: $productId")
                return@connect
            }
            val params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details)
                            .setOfferToken(offerToken)
                            .build()
                    )
                )
                .apply { if (obfuscatedAccountId != null) setObfuscatedAccountId(obfuscatedAccountId) }
                .build()
            val launch = billingClient.launchBillingFlow(activity, params)
            if (launch.responseCode == BillingClient.BillingResponseCode.OK) {
                pendingResults.add(onResult)
            } else {
                onResult(false, "Purchase failed: ${launch.debugMessage}")
            }
        }
    }

    fun restorePurchases(onResult: (Boolean, String) -> Unit) {
        connect { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                applyPurchases(emptyList())
                onResult(false, "Could not reach Google Play: ${result.debugMessage}")
                return@connect
            }
            queryPurchases(onResult)
        }
    }

    fun isPremium(): Boolean =
        modeState.value == AdFreeMode.PREMIUM_SUBSCRIBER || modeState.value == AdFreeMode.PRO

    fun isPro(): Boolean = modeState.value == AdFreeMode.PRO
}
