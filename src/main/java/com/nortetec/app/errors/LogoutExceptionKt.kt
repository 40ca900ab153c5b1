package com.nortetec.app.errors

/**
 * Maps a LogoutException to a UNMError: LogoutFailure becomes LOGOUT_FAILURE (1007), and
 * FailureException keeps its own code.
 */
fun LogoutException.toUNMError(): UNMError {
    val code = when (this) {
        is LogoutException.LogoutFailure -> UNMErrorCodes.LOGOUT_FAILURE
        is LogoutException.FailureException -> this.code
    }

    return UNMError(
        code = code,
        domain = domain,
        message = message
    )
}
