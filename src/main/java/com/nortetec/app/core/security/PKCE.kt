package com.nortetec.app.core.security

/**
 * Implementations return a verifier together with the challenge derived from it.
 */
interface PKCE {

    /**
     * Generate code verifier and code challenge pair based on PKCE (Proof Key for Code Exchange by OAuth Public Clients) specification.
     *
     * @return [PKCEModel] model containing code verifier and code challenge
     */
    fun generateCode(): PKCEModel
}
