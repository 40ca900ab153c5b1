/*
 * Runs one authorization round trip and hands its outcome back to the caller through setResult.
 * createStartIntent starts it with an authorization Intent and a code verifier, and the first
 * onResume launches that Intent and marks the ViewModel as started. The redirect comes back
 * through createResponseHandlingIntent, whose flags deliver it to the same instance via
 * onNewIntent. The next onResume then parses the redirect Uri and asks the ViewModel to verify the
 * code challenge. The ViewModel's state LiveData drives success or failure, a resume with no
 * usable redirect ends as cancelled, and every outcome finishes the activity.
 */
package com.nortetec.app.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.auth.model.AuthRedirectionModel
import com.nortetec.app.auth.state.AuthManagementState
import com.nortetec.app.auth.state.VerifyCodeChallengeState
import com.nortetec.app.errors.AuthException
import com.nortetec.app.errors.UNMError
import com.nortetec.app.helper.Logger
import com.nortetec.app.utils.ErrorUtils
import com.nortetec.app.utils.exhaustive

class AuthManagementActivity : FragmentActivity() {
    /**
     * The ViewModel outlives configuration changes, so the started flag it keeps stops a recreated
     * activity from launching the authorization Intent a second time.
     */
    private val viewModel: AuthManagementViewModel by lazy {
        ViewModelProvider(
            this,
            AuthManagementViewModel.factory
        )[AuthManagementViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setupLiveData()
    }

    private fun setupLiveData() {
        // The observer is registered before the verifier check, so it is already in place if the
        // early return below fires.
        viewModel.stateLiveData.observe(this) { authState ->
            handleState(authState)
        }

        // getString with a default returns an empty string when the key is missing. So the error
        // path runs only when the launching Intent has no extras at all, and the return leaves
        // setupLiveData.
        val codeVerifier =
            intent.extras?.getString(AuthConstants.KEY_CODE_VERIFIER, "") ?: run {
                handleAuthorizationError(AuthException.ExtractStateException)
                return
            }

        viewModel.setCodeVerifier(codeVerifier)
    }

    private fun handleState(state: AuthManagementState) = state.run {
        Logger.log("$TAG - handleState - VerifyCodeChallengeState - $state")
        // None means verification has not produced a result yet, so the activity stays open and
        // waits.
        when (verifyCodeChallengeState) {
            VerifyCodeChallengeState.None -> { /* no-op */
            }
            is VerifyCodeChallengeState.Success -> {
                handleAuthorizationSuccess(verifyCodeChallengeState.userData)
            }
            is VerifyCodeChallengeState.Failure -> {
                handleAuthorizationError(verifyCodeChallengeState.exception)
            }
        }.exhaustive
    }

    override fun onResume() {
        super.onResume()

        runCatching {
            Logger.log("$TAG - ${viewModel.hasAuthorizationStarted()}")
            // This branch launches the authorization Intent only on the first resume of a start
            // Intent. A response Intent always has data set, so it skips straight to parsing.
            if (!viewModel.hasAuthorizationStarted() && intent.data == null) {
                try {
                    Logger.log("$TAG - extra ${intent.hasExtra(AuthConstants.KEY_AUTH_INTENT)}")
                    // A null authIntent is passed straight to startActivity. Any throwable from
                    // the launch, not only ActivityNotFoundException, is reported as
                    // BrowserNotFoundException.
                    val authIntent = intent.extras?.let { bundle ->
                        if (Build.VERSION.SDK_INT >= 33) {
                            bundle.getParcelable(AuthConstants.KEY_AUTH_INTENT, Intent::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            bundle.getParcelable(AuthConstants.KEY_AUTH_INTENT)
                        }
                    }
                    Logger.log("$TAG - startActivity")
                    startActivity(authIntent)
                    // The flag is set only after startActivity returns, so a failed launch never
                    // counts as started.
                    viewModel.markAuthorizationStarted()
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    handleAuthorizationError(AuthException.BrowserNotFoundException)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    handleAuthorizationError(AuthException.BrowserNotFoundException)
                }
                // Without this return, the same resume would go on to parse, find no redirect in
                // the start Intent's extras and cancel at once.
                return
            }

            Logger.log("$TAG - uri ${intent.data}")
            // This runs when the user comes back after the launch. If they returned without a
            // redirect, the extras hold no KEY_AUTH_URL_REDIRECTION, parseUriResult gives null and
            // the result is cancelled.
            val authorizationModel = parseUriResult(intent.extras)
            if (authorizationModel != null) {
                Logger.log("$TAG - verifyCodeChallenge $authorizationModel")
                viewModel.verifyCodeChallenge(model = authorizationModel)
            } else {
                Logger.log("$TAG - handleAuthorizationCanceled")
                handleAuthorizationCanceled()
            }
        }.onFailure {
            it.printStackTrace()
            handleAuthorizationCanceled()
        }
    }

    /**
     * Parse result url from UnM
     *
     * ex: redirectionUri://loginResult?authCode=abc
     */
    private fun parseUriResult(bundle: Bundle?): AuthRedirectionModel? = bundle?.let {
        // The Uri is read from the extra, not from intent.data, although
        // createResponseHandlingIntent stores it in both.
        val redirectionUri =
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(AuthConstants.KEY_AUTH_URL_REDIRECTION, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable(AuthConstants.KEY_AUTH_URL_REDIRECTION)
            }
        Logger.log("$TAG - parseUriResult - uri bundle $redirectionUri")
        if (redirectionUri?.authority == AUTHORITY_LOGIN_RESULT) {
            AuthRedirectionModel(
                authCode = redirectionUri?.getQueryParameter(QUERY_AUTH_CODE) ?: ""
            )
        } else null
    }

    private fun handleAuthorizationSuccess(userData: UNMAuthenticatedUserData) {
        setResult(
            AuthConstants.RESULT_CODE_SUCCESS,
            Intent().apply {
                putExtra(AuthConstants.KEY_USER_DATA, userData)
            }
        )
        // Success and error both call resetPKCEModel before finishing; the cancel path does not.
        AuthenticationManager.resetPKCEModel()
        Logger.log("$TAG - handleAuthorizationSuccess")
        finish()
    }

    private fun handleAuthorizationError(exception: Throwable) {
        // The throwable is converted into a UNMError and stored under KEY_UNM_ERROR, where
        // AuthHelper reads it back for RESULT_CODE_FAILURE.
        val error: UNMError = ErrorUtils.getError(exception)
        setResult(
            AuthConstants.RESULT_CODE_FAILURE,
            Intent().apply {
                putExtra(AuthConstants.KEY_UNM_ERROR, error)
            }
        )
        AuthenticationManager.resetPKCEModel()
        Logger.log("$TAG - handleAuthorizationError $error")
        finish()
    }

    private fun handleAuthorizationCanceled() {
        setResult(
            AuthConstants.RESULT_CODE_CANCELLED
        )
        Logger.log("$TAG - handleAuthorizationCanceled")
        finish()
    }

    /**
     * setIntent is needed because onResume reads the intent property. Without it, onResume would
     * keep seeing the original start Intent, find no redirect and cancel.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    companion object {
        private const val AUTHORITY_LOGIN_RESULT = "loginResult"
        private const val QUERY_AUTH_CODE = "authCode"

        private const val TAG = "AuthManagementActivity"

        /**
         * The verifier and authorization Intent travel as extras and are read by setupLiveData and
         * onResume respectively.
         */
        fun createStartIntent(context: Context, authIntent: Intent, codeVerifier: String): Intent {
            val intent = Intent(context, AuthManagementActivity::class.java)
            intent.putExtra(AuthConstants.KEY_AUTH_INTENT, authIntent)
            intent.putExtra(AuthConstants.KEY_CODE_VERIFIER, codeVerifier)
            // With CLEAR_TOP and SINGLE_TOP, an existing instance in the task has everything above
            // it cleared and gets the Intent through onNewIntent instead of being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }

        /**
         * Setting data as well as the extra marks this as a response Intent, so onResume skips the
         * launch branch.
         */
        fun createResponseHandlingIntent(context: Context, responseUri: Uri?): Intent {
            val intent = Intent(context, AuthManagementActivity::class.java)
            intent.putExtra(AuthConstants.KEY_AUTH_URL_REDIRECTION, responseUri)
            intent.data = responseUri
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }
    }
}
