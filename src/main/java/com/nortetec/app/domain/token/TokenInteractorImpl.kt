/*
 * Refreshes the stored session tokens through TokenService and writes the new pair back to
 * UNMGlobalSharedStorage. A first read without the lock captures the refresh token to send and the
 * access token seen on entry. The mutex then lets only one caller reach the network at a time. A
 * caller whose stored access token changed while it waited returns the stored tokens instead of
 * refreshing again. Every outcome comes back as a Result, including thrown exceptions, which the
 * catch wraps in FailureException.
 */
package com.nortetec.app.domain.token

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.errors.RefreshTokenException
import com.nortetec.app.extensions.errorBodyToApiResponse
import com.nortetec.app.helper.Logger
import com.nortetec.app.helper.json.JsonAdapter
import com.nortetec.app.remote.entities.RefreshTokenRequestBody
import com.nortetec.app.remote.services.TokenService
import com.nortetec.app.storage.UNMGlobalSharedStorage
import com.nortetec.app.utils.tryApiCall
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TokenInteractorImpl(
    private val tokenService: TokenService,
    private val unmGlobalSharedStorage: UNMGlobalSharedStorage,
    private val jsonAdapter: JsonAdapter,
) : TokenInteractor {

    companion object {
        /**
         * Passed to tryApiCall as retryMaxAttempt for the refresh request.
         */
        const val MAX_RETRY = 3
    }

    /**
     * Shared by all calls on this instance, so concurrent refreshes queue here and a later caller
     * can see an earlier caller's result in storage.
     */
    private val mutex = Mutex()

    override suspend fun refreshToken(): Result<RefreshTokenModel> {
        Logger.log("start refreshToken")

        try {
            // Read before taking the lock, so the access token captured here shows whether another
            // caller refreshed while this one waited.
            val startUserData = unmGlobalSharedStorage.getUserData()
            val startSession = startUserData?.session
            val request = RefreshTokenRequestBody(
                sessionRefreshToken = startSession?.refreshToken ?: ""
            )

            if (startSession == null || request.sessionRefreshToken.isBlank()) {
                return Result.failure(RefreshTokenException.RefreshTokenNotFoundException)
            }

            mutex.withLock {
                // Storage is read again under the lock because another caller may have replaced or
                // cleared the session meanwhile.
                val userData =
                    unmGlobalSharedStorage.getUserData()
                        ?: return Result.failure(RefreshTokenException.RefreshTokenNotFoundException)

                val id = userData.session?.id ?: ""
                val accessToken = userData.session?.accessToken ?: ""
                val refreshToken = userData.session?.refreshToken ?: ""

                if (accessToken.isBlank() || refreshToken.isBlank()) {
                    return Result.failure(RefreshTokenException.RefreshTokenNotFoundException)
                }

                // Another caller already refreshed the token while we waited for the lock
                if (startSession.accessToken != accessToken) {
                    // For example, if callers A and B both start with access token a1 and A stores
                    // a2, B sees a2 differ from a1 and returns the stored tokens without a network
                    // call.
                    return Result.success(
                        RefreshTokenModel(
                            id = id,
                            accessToken = accessToken,
                            refreshToken = refreshToken,
                        )
                    )
                }

                val res = tryApiCall(retryMaxAttempt = MAX_RETRY) {
                    tokenService.refreshToken(body = request)
                }

                // A null res skips this branch, so the non-null assertion below throws and the
                // catch reports it as FailureException.
                if (res?.isSuccessful == false) {
                    val errorBody = res.errorBody()
                    // The error body is parsed into an ApiResponse so the server's own code and
                    // errors travel with the HTTP status.
                    val apiError = errorBody?.errorBodyToApiResponse(
                        jsonAdapter = jsonAdapter
                    )
                    return Result.failure(
                        RefreshTokenException.FailureException(
                            responseCode = res.code(),
                            code = apiError?.code,
                            errors = apiError?.errors,
                        )
                    )
                }

                val response = res?.body()!!

                // An HTTP success can still carry a failing body, which is reported with that
                // body's code and errors.
                if (response.isSuccess()) {
                    val newData = response.toTokenModel()
                    // Only a non-blank token pair is stored; the id may still be empty, because
                    // toTokenModel defaults it.
                    if (newData.accessToken.isNotBlank() && newData.refreshToken.isNotBlank()) {
                        val updatedUserData = userData.copy(
                            session = UNMAuthenticatedUserData.SessionData(
                                id = newData.id,
                                accessToken = newData.accessToken,
                                refreshToken = newData.refreshToken,

                                )
                        )
                        // If saving fails, the call reports failure even though the server already
                        // issued new tokens.
                        if (!unmGlobalSharedStorage.upsertUserData(updatedUserData)) {
                            return Result.failure(RefreshTokenException.SharedDataNotSavedException)
                        }
                        return Result.success(newData)
                    }
                    return Result.failure(RefreshTokenException.TokenUndefinedException)
                } else {
                    return Result.failure(
                        RefreshTokenException.FailureException(
                            responseCode = res.code(),
                            code = response.code,
                            errors = response.errors,
                        )
                    )
                }
            }
        } catch (t: Throwable) {
            // The full stack trace is logged before the throwable is wrapped, so the cause stays
            // visible in the log.
            Logger.log("refreshToken ${t.stackTraceToString()}")
            return Result.failure(RefreshTokenException.FailureException(t))
        }
    }
}
