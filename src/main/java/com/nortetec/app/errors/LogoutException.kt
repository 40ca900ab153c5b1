/*
 * Defines the two errors the logout flow can raise. LogoutFailure is a singleton keyed
 * Logout.tokenNotFound. FailureException is keyed Logout.Failure and is built either from a
 * response's code, error code and errors, or from a thrown cause.
 */
package com.nortetec.app.errors

import com.nortetec.app.errors.base.BaseException
import com.nortetec.app.errors.base.BaseFailureException

sealed interface LogoutException {
    val domain: String
    val message: String?

    companion object {
        private const val DOMAIN = "Logout"
    }

    object LogoutFailure : BaseException(
        "$DOMAIN.tokenNotFound"
    ), LogoutException

    class FailureException : BaseFailureException, LogoutException {
        constructor(
            responseCode: Int,
            code: String?,
            errors: List<String>?
        ) : super(
            "$DOMAIN.Failure",
            responseCode,
            code,
            errors,
        )

        constructor(throwable: Throwable) : super(
            "$DOMAIN.Failure",
            throwable,
        )
    }
}
