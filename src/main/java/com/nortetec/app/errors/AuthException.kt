/*
 * Defines every error the auth flow can raise as a sealed set, so the mapper in AuthExceptionKt
 * must handle each one. Fixed cases are singleton objects over BaseException, keyed as
 * Auth.<reason>, and FailureException wraps either a response's code and errors or a thrown cause
 * over BaseFailureException.
 */
package com.nortetec.app.errors

import com.nortetec.app.errors.base.BaseException
import com.nortetec.app.errors.base.BaseFailureException

sealed interface AuthException {
    val domain: String
    val message: String?

    companion object {
        // Public here, unlike the DOMAIN constants of the other error interfaces.
        const val DOMAIN = "Auth"
    }

    object UserIdUndefinedException : BaseException(
        "$DOMAIN.parsingResponseFailure"
    ), AuthException

    /**
     * Shares the key Auth.parsingResponseFailure with UserIdUndefinedException, so only the type
     * tells the two apart.
     */
    object TokenUndefinedException : BaseException(
        "$DOMAIN.parsingResponseFailure"
    ), AuthException

    object AuthCodeUndefinedException : BaseException(
        "$DOMAIN.authCodeUndefined"
    ), AuthException

    object SharedDataNotSavedException : BaseException(
        "$DOMAIN.failedSaveToLocal"
    ), AuthException

    object BrowserNotFoundException : BaseException(
        "$DOMAIN.browserSupportCustomTabNotFound"
    ), AuthException

    object ExtractStateException : BaseException(
        "$DOMAIN.extractStateFailure"
    ), AuthException

    object ParcelableParsingException : BaseException(
        "$DOMAIN.parcelableParsingError"
    ), AuthException

    class FailureException : BaseFailureException, AuthException {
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
