/*
 * Builds the SDK objects once, in onCreate, and keeps them in public fields so the HTTP tests and
 * purchase flows reach these same instances.
 */
package com.Cydelia.rts

import android.app.Activity
import android.os.Bundle
import io.tormera.sdk.HttpRequestExecutor
import io.tormera.sdk.HttpService
import io.tormera.sdk.Logger
import io.tormera.sdk.NetworkMonitor
import io.tormera.sdk.PurchaseManager
import okhttp3.OkHttpClient

// The app's start: holds the SDK's HTTP service and purchase manager.
class MainActivity : Activity() {

    lateinit var httpService: HttpService
    lateinit var purchaseManager: PurchaseManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One Logger is shared, so both objects log under the same tag.
        val logger = Logger()
        httpService = HttpRequestExecutor(NetworkMonitor(), logger, OkHttpClient())
        purchaseManager = PurchaseManager(this, logger)
    }

}
