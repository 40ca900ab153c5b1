package com.nortetec.app.core.security

/**
 * Model class for PKCE (Proof Key for Code Exchange) mechanism.
 * Contains code verifier and code challenge pair.
 *
 * @property codeVerifier The code verifier string
 * @property codeChallenge The code challenge string
 */
data class PKCEModel (
    val codeVerifier: String,
    val codeChallenge: String
)
