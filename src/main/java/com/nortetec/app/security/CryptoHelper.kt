/*
 * Encrypts strings with AES-GCM and decrypts them back, using one key built lazily from a fixed
 * code-point array. encrypt puts a fresh random IV before the ciphertext and Base64-encodes the
 * whole, and decrypt splits that same layout apart. Only strings produced by encrypt under the
 * same key can be read. Authentication failures give null, while key and other cipher errors are
 * rethrown as unchecked exceptions.
 */
package com.nortetec.app.security

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class CryptoHelper {
    companion object {
        private const val ALGORITHM = "AES/GCM/NoPadding"
        /**
         * The cipher appends a 128-bit authentication tag to the ciphertext, so the output grows
         * by 16 bytes.
         */
        private const val TAG_LENGTH_BIT = 128
        /**
         * decrypt assumes exactly this many leading bytes are the IV.
         */
        private const val IV_LENGTH_BYTE = 12
    }

    // Key characters as code points
    private val data = arrayOf(80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82, 95, 75, 69, 89, 33)

    private val key by lazy {
        // Each code point becomes one char and the string is UTF-8 encoded; the byte count must be
        // a valid AES key size, or cipher init throws InvalidKeyException.
        val bytes = data.joinToString("") { it.toChar().toString() }.toByteArray()
        SecretKeySpec(bytes, "AES")
    }

    fun encrypt(value: String): String {
        try {
            val cipher = Cipher.getInstance(ALGORITHM)

            val iv = ByteArray(IV_LENGTH_BYTE)
            // A new IV on each call keeps GCM from reusing a nonce under the same key.
            SecureRandom().nextBytes(iv)

            val parameterSpec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
            cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec)

            val cipherText = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The layout is IV, then ciphertext with tag: a 5-byte plaintext gives 12 + 5 + 16 =
            // 33 bytes, which is 44 Base64 characters.
            val cipherTextWithIv = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, cipherTextWithIv, 0, iv.size)
            System.arraycopy(cipherText, 0, cipherTextWithIv, iv.size, cipherText.size)

            return Base64.encodeToString(cipherTextWithIv, Base64.DEFAULT)

        } catch (ikle: InvalidKeyException) {
            ikle.printStackTrace()
            throw IllegalArgumentException("key argument does not contain a valid AES key")
        } catch (gse: GeneralSecurityException) {
            throw IllegalStateException("Unexpected exception during encryption", gse)
        }
    }

    fun decrypt(ivAndEncryptedMessageBase64: String): String? {
        try {
            val cipher = Cipher.getInstance(ALGORITHM)

            val ivAndCipherText = Base64.decode(ivAndEncryptedMessageBase64, Base64.DEFAULT)

            val iv = ByteArray(IV_LENGTH_BYTE)
            System.arraycopy(ivAndCipherText, 0, iv, 0, iv.size)

            val parameterSpec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec)

            // Everything after the IV, including the trailing tag, goes to doFinal, which checks
            // the tag before returning plaintext.
            val cipherText = ByteArray(ivAndCipherText.size - iv.size)
            System.arraycopy(
                ivAndCipherText,
                iv.size,
                cipherText,
                0,
                ivAndCipherText.size - iv.size
            )

            val plainTextBytes = cipher.doFinal(cipherText)

            return String(plainTextBytes, Charsets.UTF_8)
        } catch (ikle: InvalidKeyException) {
            throw IllegalArgumentException("key argument does not contain a valid AES key")
        } catch (e: BadPaddingException) {
            // AEADBadTagException extends BadPaddingException, so a wrong key or altered data
            // returns null; this catch must come before GeneralSecurityException, or that
            // exception would be wrapped and thrown instead.
            return null
        } catch (gse: GeneralSecurityException) {
            throw IllegalStateException("Unexpected exception during decryption", gse)
        }
    }
}
