/*
 * Verifies an auth code with the authentication service and turns the reply into stored user data.
 * verifyCodeChallenge checks the code locally and calls the service. An HTTP error body or a body
 * reporting failure becomes AuthException.FailureException. Otherwise the user id and tokens are
 * validated before the data is upserted into shared storage. Each outcome comes back as a Result,
 * and any thrown error is wrapped as a failure instead of propagating.
 */
package com.nortetec.app.domain.auth

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.accountmanager.toUserData
import com.nortetec.app.errors.AuthException
import com.nortetec.app.extensions.errorBodyToApiResponse
import com.nortetec.app.helper.json.JsonAdapter
import com.nortetec.app.remote.entities.VerifyCodeChallengeRequestBody
import com.nortetec.app.remote.services.AuthenticationService
import com.nortetec.app.storage.UNMGlobalSharedStorage

/**
 * Implementation of [AuthenticationInteractor] interface.
 *
 * Responsible for managing authentication operations and user session management.
 *
 * @property authenticationService Service for authentication operations
 * @property unmGlobalSharedStorage Shared storage for authentication data
 * @property jsonAdapter JSON adapter for parsing error response body
 */
internal class AuthenticationInteractorImpl (
    private val authenticationService: AuthenticationService,
    private val unmGlobalSharedStorage: UNMGlobalSharedStorage,
    private val jsonAdapter: JsonAdapter
): AuthenticationInteractor {

    override suspend fun verifyCodeChallenge(param: VerifyCodeChallengeRequestBody): Result<UNMAuthenticatedUserData> {
        return try {
            // A blank code is rejected before any network call is made.
            if (param.authCode.isBlank()) {
                return Result.failure(AuthException.AuthCodeUndefinedException)
            }

            val responseVerification = authenticationService.verifyCodeChallenge(param)

            if (!responseVerification.isSuccessful) {
                val errorResponse = responseVerification.errorBody()?.errorBodyToApiResponse(jsonAdapter)
                return Result.failure(
                    AuthException.FailureException(
                        responseCode = responseVerification.code(),
                        code = errorResponse?.code,
                        errors = errorResponse?.errors
                    )
                )
            }

            // A successful HTTP response with no body throws here and is caught below as a
            // FailureException.
            val body = responseVerification.body()!!
            if (body.isSuccess()) {

                val authData = body.toUserData()
                // Only an explicit id of 0 fails here; a null userInfo or null userId passes this
                // check.
                if (authData.userInfo?.userId == 0L) {
                    return Result.failure(AuthException.UserIdUndefinedException)
                }

                // Both tokens are required, and a null session leaves both null, so it fails too.
                if (
                    authData.session?.accessToken.isNullOrBlank() ||
                    authData.session?.refreshToken.isNullOrBlank()
                ) {
                    return Result.failure(AuthException.TokenUndefinedException)
                }

                // Data is returned only when storage reports that it was saved.
                val sharedDataSaved = unmGlobalSharedStorage.upsertUserData(authData)
                if (!sharedDataSaved) {
                    return Result.failure(AuthException.SharedDataNotSavedException)
                }

                Result.success(authData)
            } else {
                // HTTP succeeded but the body reports failure, so the body's own code and errors
                // are used.
                Result.failure(
                    AuthException.FailureException(
                        responseCode = responseVerification.code(),
                        code = body.code,
                        errors = body.errors
                    )
                )
            }

        } catch (t: Throwable) {
            Result.failure(AuthException.FailureException(t))
        }
    }
}
