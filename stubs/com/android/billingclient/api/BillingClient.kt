// Stand-in for the Google Play Billing Library, which no reachable registry serves: only what the
// project calls. It answers unpaid: every purchase flow launches, then the user cancels it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder internal constructor() {
        private lateinit var listener: PurchasesUpdatedListener

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    // The library calls its listener on the main thread.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Handler(Looper.getMainLooper()).post {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null)
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }

}

class BillingResult(val responseCode: Int, val debugMessage: String)

class BillingFlowParams(val productId: String)

class Purchase(val products: List<String>)

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
