/*
 * Runs a single in-app purchase against state held on a shared PurchaseManager. An atomic
 * in-progress flag turns away overlapping calls. The winning call stores its listener and
 * parameters on the manager, tracks an initiation event and launches billing. When the launch
 * succeeds, the call suspends until the continuation stored on the manager is resumed. A finally
 * block then clears the shared state.
 */
package io.tormera.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.suspendCancellableCoroutine

class PurchaseFlow(
    private val manager: PurchaseManager,
    private val params: PurchaseRequest,
    private val onEvent: ((AnalyticsEvent) -> Unit)?,
    private val activity: Activity,
) {

    /**
     * Initiates an in-app purchase using the provided parameters.
     *
     * @return Result of the purchase operation.
     */
    suspend fun run(): PurchaseResult {
        manager.logger.d { "makeInAppPurchase - entry - productId = ${params.productId}, details = ${params.details}" }
        // This early return sits outside the try, so its finally does not run. That keeps a
        // purchase already underway from losing its flag, listener and parameters.
        if (manager.inProgress.getAndSet(true)) {
            manager.logger.d { "makeInAppPurchase - already in progress - productId = ${params.productId}, details = ${params.details}" }
            val data = manager.buildEventData(params).toMap() + mapOf(
                "reason" to "already_in_progress",
                "detailed_reason" to "",
            )
            manager.track(AnalyticsEvent("purchase_failed", data))
            return PurchaseResult.PurchaseFailure("Purchase already in progress")
        }

        // These are set before billing launches, so the manager already holds them while the
        // purchase is running.
        manager.onEvent = onEvent
        manager.currentParams = params
        val initEvent = manager.buildEventData(params.productId, params.details)
        manager.track(AnalyticsEvent("purchase_initiated", initEvent.toMap()))
        return try {
            val billingResult = manager.billingLauncher.launch(activity, params)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                manager.logger.d { "makeInAppPurchase - success - productId = ${params.productId}" }
                // Resumed once the purchase update for this request arrives
                suspendCancellableCoroutine {
                    // The purchase result is whatever value this stored continuation is later
                    // resumed with.
                    manager.pendingContinuation = it
                }
            } else {
                // Any response code other than OK skips suspending. The manager converts it into
                // the returned result.
                manager.failureFromBilling(
                    billingResult,
                    params.productId,
                    params.details,
                )
            }
        } catch (e: Exception) {
            manager.logger.d { "makeInAppPurchase - exception - productId = ${params.productId}" }
            val messageText = e.message ?: "Unknown error"
            val data = manager.buildEventData(params).toMap() + mapOf(
                "reason" to "purchase_exception",
                "detailed_reason" to messageText,
            )
            manager.track(AnalyticsEvent("purchase_failed", data))
            PurchaseResult.PurchaseFailure(messageText)
        } finally {
            // This runs on every exit from the try, including after the suspended call resumes, so
            // another purchase can start afterwards.
            manager.onEvent = null
            manager.currentParams = null
            manager.inProgress.set(false)
        }
    }

}
