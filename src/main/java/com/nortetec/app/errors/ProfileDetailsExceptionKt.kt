package com.nortetec.app.errors

/**
 * Converts a ProfileDetailsException into a UNMError, copying domain and message and choosing the
 * numeric code by subtype.
 */
fun ProfileDetailsException.toUNMError(): UNMError {
    val code = when (this) {
        is ProfileDetailsException.ProfileDetailsLocalDataUnavailable,
        is ProfileDetailsException.ProfileDetailsFailure -> UNMErrorCodes.PROFILE_DETAILS_FAILURE
        is ProfileDetailsException.SharedDataNotSavedException -> UNMErrorCodes.SHARED_DATA_SAVING_ERROR
        is ProfileDetailsException.FailureException -> this.code
    }

    return UNMError(
        code = code,
        domain = domain,
        message = message
    )
}
