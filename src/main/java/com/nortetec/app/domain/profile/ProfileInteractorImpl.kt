/*
 * Refreshes the stored user's profile from the API and saves it back. Stored user data must exist
 * before the call, and it must still exist with a userId afterwards. The fetched profile is mapped
 * with that userId, paired with the stored session, and upserted through sharedStorage. HTTP
 * errors, bodies not reporting success, failed saves and thrown errors each become a
 * ProfileDetailsException failure.
 */
package com.nortetec.app.domain.profile

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.accountmanager.toUserData
import com.nortetec.app.errors.ProfileDetailsException
import com.nortetec.app.extensions.errorBodyToApiResponse
import com.nortetec.app.helper.json.JsonAdapter
import com.nortetec.app.remote.services.ProfileApiService
import com.nortetec.app.storage.UNMGlobalSharedStorage
import com.nortetec.app.utils.tryApiCall

internal class ProfileInteractorImpl(private val profileApiService: ProfileApiService, private val sharedStorage: UNMGlobalSharedStorage, private val jsonAdapter: JsonAdapter) : ProfileInteractor {

    override suspend fun getProfileDetails(): Result<UNMAuthenticatedUserData> {
        // check if there is local data to use
        if (sharedStorage.getUserData() == null) {
            return Result.failure(ProfileDetailsException.ProfileDetailsLocalDataUnavailable)
        }
        // proceed with remote call
        try {
            // MAX_RETRY (3) is passed as retryMaxAttempt, and the result is handled as nullable,
            // so a null response skips the error branch.
            val response = tryApiCall(retryMaxAttempt = MAX_RETRY) {
                profileApiService.getProfileDetails()
            }

            if (response != null && !response.isSuccessful) {
                val errorResponse = response.errorBody()?.errorBodyToApiResponse(jsonAdapter)
                return Result.failure(
                    ProfileDetailsException.FailureException(
                        response.code(),
                        errorResponse?.code,
                        errorResponse?.errors
                    )
                )
            }
            // A null response or body makes !! throw, and the catch turns that into
            // FailureException(ex).
            val successResponse = response?.body()!!
            if (successResponse.isSuccess()) {
                // successful API call try to save the fetched data
                val savedUserData = sharedStorage.getUserData()
                    ?: return Result.failure(ProfileDetailsException.ProfileDetailsLocalDataUnavailable)
                val userId = savedUserData.userInfo?.userId
                    ?: return Result.failure(ProfileDetailsException.ProfileDetailsLocalDataUnavailable)

                // Only userInfo is replaced by the fetched profile, and the stored session is kept
                // unchanged.
                val toBeSavedUserData = UNMAuthenticatedUserData(
                    userInfo = successResponse.toUserData(userId),
                    session = savedUserData.session
                )
                // A false result from upsertUserData becomes SharedDataNotSavedException instead
                // of success.
                val didSaveSuccessfully = sharedStorage.upsertUserData(toBeSavedUserData)
                if (!didSaveSuccessfully) {
                    return Result.failure(ProfileDetailsException.SharedDataNotSavedException)
                }
                return Result.success(toBeSavedUserData)
            } else {
                // The HTTP call succeeded but the body reports failure, so the status code is
                // paired with the body's own code and errors.
                return Result.failure(
                    ProfileDetailsException.FailureException(
                        response.code(),
                        successResponse.code,
                        successResponse.errors
                    )
                )
            }
        } catch (ex: Throwable) {
            return Result.failure(ProfileDetailsException.FailureException(ex))
        }
    }

    companion object {
        /**
         * Passed to tryApiCall as retryMaxAttempt.
         */
        const val MAX_RETRY = 3
    }
}
