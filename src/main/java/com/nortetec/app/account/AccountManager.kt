/*
 * Exposes logout and profile fetching as UNMResult values by converting each interactor's Kotlin
 * Result, with every failure mapped through ErrorUtils.getError. Each operation has two forms. The
 * suspend form returns the result to the calling coroutine. The callback form starts its own
 * coroutine on the io dispatcher and returns that Job. No state is kept beyond the injected
 * dependencies.
 */
package com.nortetec.app.account

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.domain.logout.LogoutInteractor
import com.nortetec.app.domain.profile.ProfileInteractor
import com.nortetec.app.errors.UNMError
import com.nortetec.app.helper.Logger
import com.nortetec.app.provider.DispatcherProvider
import com.nortetec.app.result.UNMResult
import com.nortetec.app.utils.ErrorUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AccountManager constructor(
    private val logoutInteractor: LogoutInteractor,
    private val profileInteractor: ProfileInteractor,
    private val dispatcherProvider: DispatcherProvider
) {
    suspend fun logout(): UNMResult<Boolean, UNMError> {
        return try {
            val response = logoutInteractor.logout()
            if (response.isSuccess) {
                UNMResult.success(response.getOrThrow())
            } else {
                // Kotlin's Result carries an exception whenever isSuccess is false, so
                // exceptionOrNull is non-null on this branch.
                UNMResult.failure(ErrorUtils.getError(response.exceptionOrNull()))
            }
        } catch (ex: Throwable) {
            // This covers exceptions thrown by the interactor itself rather than returned inside a
            // failed Result, so callers always receive an UNMResult.
            UNMResult.failure(ErrorUtils.getError(ex))
        }
    }

    fun logout(callback: (UNMResult<Boolean, UNMError>) -> Unit): Job {
        // Exceptions thrown inside the launched block, rather than returned as a failed Result,
        // end up here, so the callback still gets a failure.
        val errorHandler = CoroutineExceptionHandler { _, exception ->
            Logger.log("Logout flow error by system: ${exception.message}")
            callback(UNMResult.failure(ErrorUtils.getError(exception)))
        }

        // A fresh scope is built on every call and is tied to no lifecycle, so the returned Job is
        // the caller's only way to cancel. The callback also runs on the io dispatcher.
        return CoroutineScope(dispatcherProvider.io()).launch(errorHandler) {
            val response = logoutInteractor.logout()
            response.fold(
                onSuccess = { callback(UNMResult.Success(it)) },
                onFailure = { callback(UNMResult.failure(ErrorUtils.getError(it))) }
            )
        }
    }

    suspend fun fetchAuthenticatedUser(): UNMResult<UNMAuthenticatedUserData, UNMError> {
        return try {
            val response = profileInteractor.getProfileDetails()
            if (response.isSuccess) {
                UNMResult.success(response.getOrThrow())
            } else {
                UNMResult.failure(ErrorUtils.getError(response.exceptionOrNull()))
            }
        } catch (ex: Throwable) {
            UNMResult.failure(ErrorUtils.getError(ex))
        }
    }

    /**
     * This mirrors the callback form of logout, with the same io-dispatcher scope, handler
     * fallback and Job return.
     */
    fun fetchAuthenticatedUser(callback: (UNMResult<UNMAuthenticatedUserData, UNMError>) -> Unit): Job {
        return CoroutineScope(dispatcherProvider.io()).launch(
            CoroutineExceptionHandler { _, exception ->
                Logger.log("get Profile flow error by system: ${exception.message}")
                callback(UNMResult.failure(ErrorUtils.getError(exception)))
            }) {
            val response = profileInteractor.getProfileDetails()
            response.fold(
                onSuccess = { callback(UNMResult.Success(it)) },
                onFailure = { callback(UNMResult.failure(ErrorUtils.getError(it))) }
            )
        }
    }
}
