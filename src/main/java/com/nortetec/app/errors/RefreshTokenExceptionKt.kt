package com.nortetec.app.errors

/**
 * Converts a RefreshTokenException into a UNMError with domain and message copied. For example,
 * TokenUndefinedException yields code 1001, the same code the auth mapper gives its token and
 * user-id cases.
 */
fun RefreshTokenException.toUNMError(): UNMError {
    val code = when (this) {
        is RefreshTokenException.RefreshTokenNotFoundException -> UNMErrorCodes.REFRESH_TOKEN_UNAVAILABLE
        is RefreshTokenException.TokenUndefinedException -> UNMErrorCodes.UNEXPECTED_RESPONSE_FROM_BE
        is RefreshTokenException.SharedDataNotSavedException -> UNMErrorCodes.SHARED_DATA_SAVING_ERROR
        is RefreshTokenException.FailureException -> this.code
    }

    return UNMError(
        code = code,
        domain = domain,
        message = message,
    )
}
