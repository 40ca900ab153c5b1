/*
 * The sealed challenge result is None, Success carrying the authenticated user data, or Failure
 * carrying the thrown error.
 */
package com.nortetec.app.auth.state

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData

sealed class VerifyCodeChallengeState {
    object None : VerifyCodeChallengeState()
    class Success(val userData: UNMAuthenticatedUserData) :
        VerifyCodeChallengeState()

    class Failure(val exception: Throwable) : VerifyCodeChallengeState()
}
