package com.nortetec.app.core.security

import android.util.Base64
import java.security.MessageDigest

/**
 * The encodings PKCE needs: base64url without padding or line breaks, ASCII bytes and SHA-256.
 */
internal class Algorithm {
    fun getBase64String(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    fun getASCIIBytes(value: String): ByteArray = value.toByteArray(Charsets.US_ASCII)

    fun getSHA256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
