package com.nortetec.app.auth.model

/**
 * What the sign-in page's redirect hands back: the auth code to verify with the PKCE verifier.
 */
data class AuthRedirectionModel(
    val authCode: String,
)
