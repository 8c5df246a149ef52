/*
 * Listens for billing updates and hands each one back to a single suspended caller as a
 * PurchaseResult. A caller stores its request in currentParams and its continuation in
 * pendingContinuation before it starts a flow through billingLauncher. onPurchasesUpdated reads
 * both, clears the continuation, and resumes it with either a success or a tracked failure.
 * Tracking always logs, and it also reports to onEvent when one is set.
 */
package io.tormera.sdk

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// The purchase update handler: resumes the PurchaseFlow that waits for the update.
class PurchaseManager(context: Context, val logger: Logger) : PurchasesUpdatedListener {

    val inProgress = AtomicBoolean(false)
    var onEvent: ((AnalyticsEvent) -> Unit)? = null
    var currentParams: PurchaseRequest? = null
    /**
     * Cleared before resuming, so a later update for the same flow finds null and is dropped
     * instead of resuming twice, which would throw.
     */
    var pendingContinuation: CancellableContinuation<PurchaseResult>? = null
    val billingLauncher = BillingLauncher(BillingClient.newBuilder(context).setListener(this).build())

    fun buildEventData(params: PurchaseRequest) = buildEventData(params.productId, params.details)

    fun buildEventData(productId: String, details: String) = mapOf("product_id" to productId, "details" to details)

    fun track(event: AnalyticsEvent) {
        logger.d { "track - ${event.name}, data = ${event.data}" }
        onEvent?.invoke(event)
    }

    /**
     * Example: code 1, "User canceled", product gems and details d track purchase_failed with
     * reason billing_response_1, then return PurchaseFailure("User canceled").
     */
    fun failureFromBilling(billingResult: BillingResult, productId: String, details: String): PurchaseResult {
        val data = buildEventData(productId, details) + mapOf(
            "reason" to "billing_response_${billingResult.responseCode}",
            "detailed_reason" to billingResult.debugMessage,
        )
        track(AnalyticsEvent("purchase_failed", data))
        return PurchaseResult.PurchaseFailure(billingResult.debugMessage)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val params = currentParams ?: return
        val continuation = pendingContinuation ?: return
        pendingContinuation = null
        val purchase = purchases?.firstOrNull { params.productId in it.products }
        continuation.resume(
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
                PurchaseResult.PurchaseSuccess(purchase)
            } else {
                failureFromBilling(billingResult, params.productId, params.details)
            }
        )
    }

}
