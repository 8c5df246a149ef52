/*
 * Writes debug messages to Logcat, always under one fixed tag.
 */
package io.tormera.sdk

import android.util.Log

class Logger {

    fun d(message: () -> String) {
        Log.d("TormeraSdk", message())
    }

}
