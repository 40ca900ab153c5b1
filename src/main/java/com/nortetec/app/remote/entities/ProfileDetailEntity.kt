/*
 * Gson model for a user's profile details, with each property bound to its JSON key through
 * @SerializedName.
 */
package com.nortetec.app.remote.entities

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and has no default, so a key that the JSON omits or sends as null
 * arrives as null, and callers have to check each one.
 */
class ProfileDetailEntity(
    @SerializedName("name")
    val name: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("phoneCountryCode")
    val phoneCountryCode: String?,
    @SerializedName("phoneNationalNumber")
    val phoneNationalNumber: String?,
    @SerializedName("dob")
    val dob: String?,
    @SerializedName("preferredLanguage")
    val preferredLanguage: String?,
    @SerializedName("country")
    val country: String?,
    @SerializedName("gender")
    val gender: String?,
    @SerializedName("isEmailVerified")
    val isEmailVerified: Boolean?,
    @SerializedName("isPhoneVerified")
    val isPhoneVerified: Boolean?,
    @SerializedName("isPasswordExist")
    val isPasswordExist: Boolean?
)
