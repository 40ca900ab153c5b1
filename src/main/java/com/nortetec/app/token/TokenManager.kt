/*
 * Refreshes the token through the interactor and converts its Result into a UNMResult, mapping any
 * failure to a UNMError via ErrorUtils. One form suspends and returns the outcome. The other runs
 * the same call on the I/O dispatcher and reports through a callback.
 */
package com.nortetec.app.token

import com.nortetec.app.domain.token.RefreshTokenModel
import com.nortetec.app.domain.token.TokenInteractor
import com.nortetec.app.errors.UNMError
import com.nortetec.app.helper.Logger
import com.nortetec.app.provider.DispatcherProvider
import com.nortetec.app.result.UNMResult
import com.nortetec.app.utils.ErrorUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TokenManager internal constructor(
  private val tokenInteractor: TokenInteractor,
  private val dispatcherProvider: DispatcherProvider
) {

  suspend fun refreshToken(): UNMResult<RefreshTokenModel, UNMError> {
    // runCatching also catches anything the interactor throws, which getOrElse then maps to a
    // failure instead of letting it propagate.
    return runCatching {
      val result = tokenInteractor.refreshToken()
      when (result.isSuccess) {
        true -> UNMResult.success(result.getOrThrow())
        else -> UNMResult.failure(ErrorUtils.getError(result.exceptionOrNull()))
      }.also {
        Logger.log("TokenManager - refreshToken onSuccess - $it")
      }
    }.onFailure {
      Logger.log("TokenManager - refreshToken ${it.stackTraceToString()}")
    }.getOrElse {
      UNMResult.failure(ErrorUtils.getError(it))
    }
  }

  fun refreshToken(callback: (UNMResult<RefreshTokenModel, UNMError>) -> Unit): Job {
    // Gets exceptions that escape the coroutine body, so the callback still receives a failure
    // result.
    val handler = CoroutineExceptionHandler { _, exception ->
      Logger.log("Refresh token flow error by system: ${exception.message}")
      callback(UNMResult.failure(ErrorUtils.getError(exception)))
    }

    // The new scope has no parent, so the returned Job is the caller's handle for cancelling it;
    // the callback runs on the I/O dispatcher.
    return CoroutineScope(dispatcherProvider.io()).launch(handler) {
      val result = tokenInteractor.refreshToken()
      result.onFailure {
        Logger.log("TokenManager - refreshToken ${it.stackTraceToString()}")
        callback(UNMResult.failure(ErrorUtils.getError(it)))
      }.onSuccess {
        Logger.log("TokenManager - refreshToken onSuccess - $it")
        callback(UNMResult.Success(it))
      }
    }
  }
}
