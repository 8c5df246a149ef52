/*
 * Sends HTTP requests through a shared OkHttp client and hands back the response body as a stream
 * or as a string. Both fetch methods log and then go through executeRequest, which builds the
 * OkHttp request, runs it synchronously and turns failures into NetworkException subtypes.
 * Non-success status codes and missing bodies become their own exceptions. Timeouts and other I/O
 * failures become ConnectionException, whose message comes from buildErrorMessage.
 */
package io.tormera.sdk

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

internal class HttpRequestExecutor(
    networkMonitor: NetworkMonitor,
    private val logger: Logger,
    private val httpClient: OkHttpClient,
) : HttpService {

    @Throws(NetworkException::class)
    override suspend fun fetchStream(request: RequestData): InputStream {
        logger.d { "makeFileRequest - url = ${request.url}" }
        val response = executeRequest(request)
        // Only the body's stream is returned here, so reading it and closing it is left to the
        // caller.
        return response.byteStream()
    }

    @Throws(NetworkException::class)
    override suspend fun fetchString(request: RequestData): String {
        logger.d { "makeRequest - url = ${request.url}" }
        val response = executeRequest(request)
        // OkHttp's string() reads the whole body and closes it, so nothing stays open after this
        // returns.
        return response.string()
    }

    @Throws(NetworkException::class)
    suspend fun executeRequest(request: RequestData): ResponseBody {
        try {
            logger.d { "createRequest - headers = ${request.headers}" }
            val requestBuilder = Request.Builder()
                .headers(request.headers.toHeaders())
                .url(request.url)
            // Only PostRequestData gets a JSON body. Any other request keeps the builder's default
            // method, which is GET.
            if (request is PostRequestData) {
                requestBuilder.post(request.body.toRequestBody(contentType = JSON_HEADER.toMediaTypeOrNull()))
            }
            val okHttpRequest = requestBuilder.build()

            val call = httpClient.newCall(okHttpRequest)
            call.execute().let { response ->
                if (!response.isSuccessful) {
                    logger.d { "execute - not successful, statusCode = ${response.code}" }
                    // The body is closed before throwing because the caller never sees this
                    // response.
                    response.body?.close()
                    throw NetworkException.HttpStatusException(response.code)
                }
                return response.body
                    ?: throw NetworkException.EmptyBodyException(ErrorCode.INPUT_DATA_NULL_OR_ZERO_LENGTH, null)
            }
        } catch (ste: InterruptedIOException) {
            val failureDescription = buildErrorMessage(
                e = ste,
                default = "Connection timed out",
                listOf(
                    "Failed to connect to api.prod.vendor.example",
                )
            )
            throw NetworkException.ConnectionException(failureDescription)
        } catch (ioe: IOException) {
            val failureDescription = buildErrorMessage(
                e = ioe,
                default = "IOException",
                listOf(
                    "Unable to resolve host \"api.prod.vendor.example\"",
                    "Failed to connect to api.prod.vendor.example",
                    "SSL handshake aborted",
                    "Failure in SSL library, usually a protocol error error:10000458:SSL routines:OPENSSL_internal:TLSV1_ALERT_UNRECOGNIZED_NAME",
                ),
            )
            throw NetworkException.ConnectionException(failureDescription)
        }
    }

    /**
     * With no exception message, this returns the default alone. Otherwise the first listed
     * problem found in the message, compared case-insensitively, follows the default; if none
     * matches, the original message follows it instead. For example, an IOException whose message
     * contains "ssl handshake aborted" yields "IOException: SSL handshake aborted".
     */
    fun buildErrorMessage(
        e: Exception,
        default: String,
        possibleProblems: List<String>,
    ): String =
        (e.message ?: return default).lowercase().let { rawError ->
            "$default: ${
                possibleProblems.firstOrNull { problem ->
                    rawError.contains(problem.lowercase())
                }
                    ?: e.message
            }"
        }

    private companion object {

        const val JSON_HEADER = "application/json; charset=utf-8"

    }

}
