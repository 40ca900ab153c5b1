/*
 * Defines the errors of the RefreshToken domain. Three fixed singleton cases over BaseException
 * are keyed tokenNotFound, parsingResponseFailure and failedSaveToLocal. FailureException wraps
 * either response details or a thrown cause over BaseFailureException.
 */
package com.nortetec.app.errors

import com.nortetec.app.errors.base.BaseException
import com.nortetec.app.errors.base.BaseFailureException

sealed interface RefreshTokenException {
    val domain: String
    val message: String?

    companion object {
        // Private, so each key is built only inside this interface as RefreshToken.<reason>.
        private const val DOMAIN = "RefreshToken"
    }

    object RefreshTokenNotFoundException : BaseException(
        "$DOMAIN.tokenNotFound"
    ), RefreshTokenException

    object TokenUndefinedException : BaseException(
        "$DOMAIN.parsingResponseFailure"
    ), RefreshTokenException

    object SharedDataNotSavedException : BaseException(
        "$DOMAIN.failedSaveToLocal"
    ), RefreshTokenException

    class FailureException : BaseFailureException, RefreshTokenException {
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
            throwable
        )
    }
}
