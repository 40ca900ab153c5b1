/*
 * Checks that PKCEImpl's challenge is the SHA-256 of the ASCII verifier, encoded as base64url
 * without padding, by computing the expected value with the JDK, and that the verifier has the
 * URL-safe 43-character form.
 */
package com.nortetec.app

import com.nortetec.app.core.security.PKCEImpl
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PkceTest {
    @Test
    fun challengeIsBase64UrlOfSha256OfVerifierWithoutPadding() {
        val model = PKCEImpl().generateCode()
        val digest = MessageDigest.getInstance("SHA-256").digest(model.codeVerifier.toByteArray(Charsets.US_ASCII))
        // The expected value is built with java.util.Base64, apart from the android.util.Base64
        // class.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), model.codeChallenge)
        // 32 random bytes give 43 URL-safe characters, with no padding or line break.
        assertTrue(model.codeVerifier, model.codeVerifier.matches(Regex("[A-Za-z0-9_-]{43}")))
    }
}
