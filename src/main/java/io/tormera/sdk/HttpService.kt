/*
 * Defines the suspend HTTP calls that HttpRequestExecutor implements; a plain RequestData is sent
 * as GET, while a PostRequestData is sent as POST carrying its body.
 */
package io.tormera.sdk

import java.io.InputStream

interface HttpService {

    suspend fun fetchStream(request: RequestData): InputStream

    suspend fun fetchString(request: RequestData): String

}

open class RequestData(val url: String, val headers: Map<String, String>)

class PostRequestData(url: String, headers: Map<String, String>, val body: String) : RequestData(url, headers)

class NetworkMonitor
