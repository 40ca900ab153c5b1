/*
 * Holds a signed-in user's profile fields and session tokens as a nested Parcelable data tree,
 * which Gson fills by matching the SerializedName keys. Every property is nullable with a null
 * default, so any key missing from the JSON is left as null.
 */
package com.nortetec.app.accountmanager

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, so a field added to
 * either constructor is carried across parcels without further code.
 */
@Parcelize
data class UNMAuthenticatedUserData(
    @SerializedName("userInfo")
    val userInfo: UserInfoData? = null,

    @SerializedName("session")
    val session: SessionData? = null

) : Parcelable {
    /**
     * Profile part of the tree; userId is a nullable Long, so a missing id stays null here and
     * only the mapping code may substitute zero.
     */
    @Parcelize
    data class UserInfoData(
        @SerializedName("userId")
        val userId: Long? = null,

        @SerializedName("name")
        val name: String? = null,

        @SerializedName("gender")
        val gender: String? = null,

        @SerializedName("phoneCountryCode")
        val phoneCountryCode: String? = null,

        @SerializedName("phoneNationalNumber")
        val phoneNationalNumber: String? = null,

        @SerializedName("email")
        val email: String? = null,

        @SerializedName("isPhoneVerified")
        val isPhoneVerified: Boolean? = null,

        @SerializedName("isEmailVerified")
        val isEmailVerified: Boolean? = null,

        @SerializedName("dob")
        val dob: String? = null,

        @SerializedName("preferredLanguage")
        val preferredLanguage: String? = null,

        @SerializedName("country")
        val country: String? = null

    ) : Parcelable

    /**
     * Session part; the id and both tokens may each be null on their own.
     */
    @Parcelize
    data class SessionData(
        @SerializedName("id")
        val id: String? = null,

        @SerializedName("accessToken")
        val accessToken: String? = null,

        @SerializedName("refreshToken")
        val refreshToken: String? = null

    ) : Parcelable
}
