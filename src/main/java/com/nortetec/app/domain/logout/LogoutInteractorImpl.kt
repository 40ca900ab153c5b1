/*
 * Sends one logout request and maps it to a Result whose success value is always true. HTTP errors
 * become FailureException with the status code plus the code and errors parsed from the error
 * body. A body reporting success or INVALID_SESSION succeeds, any other body gives LogoutFailure,
 * and anything thrown is wrapped in FailureException.
 */
package com.nortetec.app.domain.logout

import com.nortetec.app.errors.LogoutException
import com.nortetec.app.extensions.errorBodyToApiResponse
import com.nortetec.app.helper.json.JsonAdapter
import com.nortetec.app.remote.services.LogoutApiService

internal class LogoutInteractorImpl(private val logoutApiService: LogoutApiService, private val jsonAdapter: JsonAdapter) : LogoutInteractor {

    override suspend fun logout(): Result<Boolean> {
        try {
            val response = logoutApiService.logout()
            if (!response.isSuccessful) {
                // With no error body, errorResponse is null, so both API fields pass on as null.
                val errorResponse = response.errorBody()?.errorBodyToApiResponse(jsonAdapter)
                return Result.failure(
                    LogoutException.FailureException(
                        response.code(),
                        errorResponse?.code,
                        errorResponse?.errors
                    )
                )
            }
            val successRes = response.body()!!
            if (successRes.isSuccess()) {
                return Result.success(true)
            }

            // an invalid session counts as already logged out
            if ("INVALID_SESSION" == successRes.code) {
                return Result.success(true)
            }

            // other failure reason, other that a successful logout
            return Result.failure(LogoutException.LogoutFailure)
        } catch (ex: Throwable) {
            return Result.failure(LogoutException.FailureException(ex))
        }
    }
}
