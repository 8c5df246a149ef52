/*
 * Starts a billing flow for one product on behalf of PurchaseManager.
 */
package io.tormera.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult

class BillingLauncher(private val billingClient: BillingClient) {

    /**
     * Only productId reaches BillingFlowParams; the purchase outcome comes later through the
     * client's listener, not in this return value.
     */
    fun launch(activity: Activity, params: PurchaseRequest): BillingResult =
        billingClient.launchBillingFlow(activity, BillingFlowParams(params.productId))

}
