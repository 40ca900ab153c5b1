/*
 * A sealed credential is either an email string or a phone code plus number.
 */
package com.nortetec.app.auth.model

sealed class Credential {
    data class Email(val value: String) : Credential()
    data class PhoneNumber(
        val phoneCode: String,
        val phoneNumber: String,
    ) : Credential()
}
