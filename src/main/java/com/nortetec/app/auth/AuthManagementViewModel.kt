/*
 * Holds the state of one authorization run and exchanges the returned authorization code for user
 * data. The caller first stores the PKCE code verifier and marks the run as started.
 * verifyCodeChallenge then pairs the redirect's auth code with that stored verifier and calls the
 * authentication interactor inside viewModelScope. It records Success or Failure in the observed
 * state, and every write goes through the update extension on the single MutableLiveData.
 */
package com.nortetec.app.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.nortetec.app.auth.model.AuthRedirectionModel
import com.nortetec.app.auth.state.AuthManagementState
import com.nortetec.app.auth.state.VerifyCodeChallengeState
import com.nortetec.app.domain.auth.AuthenticationInteractor
import com.nortetec.app.extensions.update
import com.nortetec.app.helper.Logger
import com.nortetec.app.provider.DomainProvider
import com.nortetec.app.remote.entities.VerifyCodeChallengeRequestBody
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class AuthManagementViewModel(
    private val authenticationInteractor: AuthenticationInteractor,
    initialState: AuthManagementState
) : ViewModel() {
    companion object {
        /**
         * Builds the view model with the interactor from DomainProvider and a default
         * AuthManagementState, so the LiveData starts with a value.
         */
        val factory = viewModelFactory {
            initializer {
                AuthManagementViewModel(
                    authenticationInteractor = DomainProvider.getAuthenticationInteractor(),
                    AuthManagementState()
                )
            }
        }
    }

    private val _stateLiveData = MutableLiveData(initialState)
    val stateLiveData: LiveData<AuthManagementState> = _stateLiveData

    fun setCodeVerifier(codeVerifier: String) {
        this._stateLiveData.update {
            it.copy(codeVerifier = codeVerifier)
        }
    }

    fun markAuthorizationStarted() {
        this._stateLiveData.update {
            it.copy(hasAuthorizationStarted = true)
        }
    }

    /**
     * A null state counts as not started, so the non-null assertion below is reached only when a
     * value exists.
     */
    fun hasAuthorizationStarted(): Boolean = when (stateLiveData.value) {
        null -> false
        else -> stateLiveData.value!!.hasAuthorizationStarted
    }

    /**
     * setCodeVerifier must be called before this, because the request pairs the redirect's auth
     * code with the verifier held in state. A missing state yields an empty verifier instead.
     */
    fun verifyCodeChallenge(model: AuthRedirectionModel) {
        viewModelScope.launch {
            try {
                val verifyCodeChallengeRequestBody = VerifyCodeChallengeRequestBody(
                    authCode = model.authCode,
                    codeVerifier = _stateLiveData.value?.codeVerifier ?: ""
                )

                val result = authenticationInteractor.verifyCodeChallenge(verifyCodeChallengeRequestBody)
                // A Result failure returned by the interactor and an exception thrown by the call
                // both end as VerifyCodeChallengeState.Failure. The catch block below handles the
                // thrown case.
                result
                    .onSuccess {
                        // prev is the current state, so the stored verifier and the started flag
                        // are kept and only the challenge state changes.
                        _stateLiveData.update { prev ->
                            prev.copy(
                                verifyCodeChallengeState = VerifyCodeChallengeState.Success(
                                    userData = it
                                )
                            )
                        }
                        Logger.log("AuthManagementViewModel - verifyCodeChallenge - success")
                    }
                    .onFailure {
                        _stateLiveData.update { prev ->
                            prev.copy(
                                verifyCodeChallengeState = VerifyCodeChallengeState.Failure(
                                    exception = it
                                )
                            )
                        }
                        Logger.log("AuthManagementViewModel - verifyCodeChallenge - error $result")
                    }
            } catch (error: Throwable) {
                // Catches anything thrown while building the request or calling the interactor,
                // logs the full stack trace, then records the error as a Failure.
                Logger.log("AuthManagementViewModel - verifyCodeChallenge ${error.stackTraceToString()}")
                _stateLiveData.update { prev ->
                    prev.copy(
                        verifyCodeChallengeState = VerifyCodeChallengeState.Failure(
                            exception = error
                        )
                    )
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()

        viewModelScope.coroutineContext.cancel()
    }
}
