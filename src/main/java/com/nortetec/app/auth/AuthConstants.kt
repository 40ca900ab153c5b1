/*
 * Result codes and Intent extra keys shared by the activity that writes an authorization result
 * and the helper that reads it back.
 */
package com.nortetec.app.auth

import android.app.Activity

object AuthConstants {
    const val RESULT_CODE_SUCCESS = Activity.RESULT_OK
    const val RESULT_CODE_CANCELLED = Activity.RESULT_CANCELED
    /**
     * Failure uses the first user-defined result code, so it stays distinct from both success and
     * cancel.
     */
    const val RESULT_CODE_FAILURE = Activity.RESULT_FIRST_USER
    const val KEY_UNM_ERROR = "KEY_UNM_ERROR"
    const val KEY_USER_DATA = "KEY_USER_DATA"
    const val KEY_AUTH_INTENT = "KEY_AUTH_INTENT"
    const val KEY_CODE_VERIFIER = "KEY_CODE_VERIFIER"
    const val KEY_AUTH_URL_REDIRECTION = "KEY_AUTH_URL_REDIRECTION"
}
