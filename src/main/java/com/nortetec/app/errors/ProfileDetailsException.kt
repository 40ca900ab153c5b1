/*
 * Defines the errors the profile details flow can raise, each tagged with a key of the form
 * ProfileDetails.<reason>. Three fixed cases are singleton objects over BaseException.
 * FailureException carries either response details or a thrown cause over BaseFailureException.
 */
package com.nortetec.app.errors

import com.nortetec.app.errors.base.BaseException
import com.nortetec.app.errors.base.BaseFailureException

sealed interface ProfileDetailsException {
    val domain: String
    val message: String?

    companion object {
        private const val DOMAIN = "ProfileDetails"
    }

    object ProfileDetailsLocalDataUnavailable : BaseException(
        "$DOMAIN.profileDetailsLocalDataUnavailable"
    ), ProfileDetailsException

    object ProfileDetailsFailure : BaseException(
        "$DOMAIN.profileDetailsFailure"
    ), ProfileDetailsException

    /**
     * Uses the same reason as the auth and refresh-token versions but a different domain, so the
     * key ProfileDetails.failedSaveToLocal stays distinct.
     */
    object SharedDataNotSavedException : BaseException(
        "$DOMAIN.failedSaveToLocal"
    ), ProfileDetailsException

    class FailureException : BaseFailureException, ProfileDetailsException {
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
