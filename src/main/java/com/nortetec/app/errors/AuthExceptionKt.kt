package com.nortetec.app.errors

/**
 * Converts any AuthException into a UNMError, picking the numeric code by subtype and copying
 * domain and message across unchanged.
 */
fun AuthException.toUNMError(): UNMError {
    // The when has no else, so a new AuthException subtype fails to compile until it is mapped
    // here.
    val code = when (this) {
        is AuthException.BrowserNotFoundException -> UNMErrorCodes.CUSTOM_TAB_NOT_SUPPORTED
        is AuthException.AuthCodeUndefinedException,
        is AuthException.ExtractStateException,
        is AuthException.ParcelableParsingException -> UNMErrorCodes.AUTHENTICATION_ERROR
        is AuthException.TokenUndefinedException,
        is AuthException.UserIdUndefinedException -> UNMErrorCodes.UNEXPECTED_RESPONSE_FROM_BE
        is AuthException.SharedDataNotSavedException -> UNMErrorCodes.SHARED_DATA_SAVING_ERROR
        is AuthException.FailureException -> this.code
    }

    return UNMError(
        code = code,
        domain = domain,
        message = message,
    )
}
