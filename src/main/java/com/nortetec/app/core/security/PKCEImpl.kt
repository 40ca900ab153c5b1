/*
 * Builds a PKCE pair by encoding 32 SecureRandom bytes as the verifier, then hashing that string's
 * ASCII bytes with SHA-256 and encoding the digest as the challenge, all through one shared
 * Algorithm instance.
 */
package com.nortetec.app.core.security

import java.security.SecureRandom

class PKCEImpl: PKCE {
    companion object {
        private const val CODE_VERIFIER_LENGTH = 32
    }

    private val algorithm = Algorithm()

    override fun generateCode(): PKCEModel {
        val codeVerifier = generateCodeVerifier()
        // The challenge is derived from this exact verifier, so the two must stay together in one
        // model.
        val codeChallenge = generateCodeChallenge(codeVerifier)
        return PKCEModel(codeVerifier, codeChallenge)
    }

    private fun generateCodeVerifier(): String {
        val random = SecureRandom()
        val bytes = ByteArray(CODE_VERIFIER_LENGTH)
        random.nextBytes(bytes)

        return algorithm.getBase64String(bytes)
    }

    private fun generateCodeChallenge(codeVerifier: String): String {
        val asciiBytes = algorithm.getASCIIBytes(codeVerifier)
        val sha256 = algorithm.getSHA256(asciiBytes)

        return algorithm.getBase64String(sha256)
    }
}
