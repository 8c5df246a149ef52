/*
 * Value types exchanged by PurchaseManager and its callers: the request, a tracked analytics
 * event, and a success-or-failure outcome.
 */
package io.tormera.sdk

import com.android.billingclient.api.Purchase

sealed class PurchaseResult {

    data class PurchaseSuccess(val purchase: Purchase) : PurchaseResult()

    data class PurchaseFailure(val message: String) : PurchaseResult()

}

data class PurchaseRequest(val productId: String, val details: String)

data class AnalyticsEvent(val name: String, val data: Map<String, String>)
