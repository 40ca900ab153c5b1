/*
 * Receives each Logger message after Logcat, but only while logging is enabled.
 */
package com.nortetec.app.helper

interface LoggerCallback {
    fun log(message: String)
}
