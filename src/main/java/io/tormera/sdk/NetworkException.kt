package io.tormera.sdk

// Not an IOException: HttpRequestExecutor's IOException handler must pass it on.
sealed class NetworkException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    class HttpStatusException(val code: Int) : NetworkException("HTTP status $code")

    class EmptyBodyException(errorCode: ErrorCode, cause: Throwable?) : NetworkException(errorCode.name, cause)

    class ConnectionException(message: String) : NetworkException(message)

}

enum class ErrorCode { INPUT_DATA_NULL_OR_ZERO_LENGTH }
