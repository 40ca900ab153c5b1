/*
 * Gson model for the reply to a code-challenge verification, which splits the user's details and a
 * session into two nested classes. Every property at each level defaults to null, so any part the
 * JSON leaves out comes through as null.
 */
package com.nortetec.app.remote.entities

import com.google.gson.annotations.SerializedName

/**
 * Both parts are optional, so a reply may carry user info, a session, either one or neither.
 */
class VerifyCodeChallengeEntity(
    @SerializedName("userInfo")
    val userInfo: UserInfoEntity?=null,
    @SerializedName("session")
    val session: SessionEntity?=null
) {

    class UserInfoEntity(
        //userId
        @SerializedName("userId")
        val userId: Long? = null,
        //name
        @SerializedName("name")
        val userName: String? = null,
        //gender
        @SerializedName("gender")
        val userGender: String? = null,
        //phoneCountryCode
        @SerializedName("phoneCountryCode")
        val userPhoneCountryCode: String? = null,
        //phoneNationalNumber
        @SerializedName("phoneNationalNumber")
        val userPhoneNationalNumber: String? = null,
        //email
        @SerializedName("email")
        val userEmail: String? = null,
        //isPhoneVerified
        @SerializedName("isPhoneVerified")
        val isUserPhoneVerified: Boolean? = null,
        //isEmailVerified
        @SerializedName("isEmailVerified")
        val isUserEmailVerified: Boolean? = null,
        //dob
        @SerializedName("dob")
        val userDob: String? = null,
        //preferredLanguage
        @SerializedName("preferredLanguage")
        val userPreferredLanguage: String? = null,
        //country
        @SerializedName("country")
        val userCountry: String? = null,
    )

    /**
     * The keys here are id, accessToken and refreshToken rather than the session-prefixed keys of
     * RefreshTokenEntity, even though the Kotlin property names are the same.
     */
    class SessionEntity(
        @SerializedName("id")
        val sessionId: String? = null,
        @SerializedName("accessToken")
        val sessionAccessToken: String? = null,
        @SerializedName("refreshToken")
        val sessionRefreshToken: String? = null
    )


}
