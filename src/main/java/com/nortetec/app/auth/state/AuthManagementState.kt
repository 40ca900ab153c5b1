/*
 * Immutable auth state, initially with no code verifier, authorization not started, and challenge
 * None.
 */
package com.nortetec.app.auth.state

data class AuthManagementState(
    val codeVerifier: String? = null,
    val hasAuthorizationStarted: Boolean = false,
    val verifyCodeChallengeState: VerifyCodeChallengeState = VerifyCodeChallengeState.None
)
