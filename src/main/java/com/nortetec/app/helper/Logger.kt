/*
 * A debug logger with one tag that sends each message to Logcat and then to each added
 * LoggerCallback.
 */
package com.nortetec.app.helper

import android.util.Log

object Logger {
    private const val TAG = "UNM-SDK"

    private val externalLogger: MutableList<LoggerCallback> = mutableListOf()

    fun addLogger(logger: LoggerCallback) {
        externalLogger.add(logger)
    }

    var enableLog: Boolean = false

    fun log(message: String) {
        // enableLog starts false, so nothing is written until a caller sets it.
        if(enableLog.not()) return
        Log.d(TAG, message)
        externalLogger.forEach {
            it.log(message)
        }
    }
}
