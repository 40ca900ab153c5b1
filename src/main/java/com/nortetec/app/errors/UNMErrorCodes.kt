/*
 * Holds the numeric codes that the toUNMError mappers put into UNMError.
 */
package com.nortetec.app.errors

object UNMErrorCodes {
    const val PREFIX_ERROR = 3000
    const val UNKNOWN_ERROR = PREFIX_ERROR + 1000
    /**
     * Each following code is the previous one plus one, giving 1002 through 1008, so inserting a
     * code mid-chain renumbers every code after it.
     */
    const val UNEXPECTED_RESPONSE_FROM_BE = 1001
    const val AUTHENTICATION_ERROR = UNEXPECTED_RESPONSE_FROM_BE + 1
    const val SHARED_DATA_SAVING_ERROR = AUTHENTICATION_ERROR + 1
    const val CUSTOM_TAB_NOT_SUPPORTED = SHARED_DATA_SAVING_ERROR + 1
    const val REFRESH_TOKEN_UNAVAILABLE = CUSTOM_TAB_NOT_SUPPORTED + 1
    const val CONNECTION_UNAVAILABLE = REFRESH_TOKEN_UNAVAILABLE + 1
    const val LOGOUT_FAILURE = CONNECTION_UNAVAILABLE + 1
    const val PROFILE_DETAILS_FAILURE = LOGOUT_FAILURE + 1
}
