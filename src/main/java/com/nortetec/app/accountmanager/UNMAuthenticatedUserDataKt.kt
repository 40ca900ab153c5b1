/*
 * Maps network responses into the user data model. The first function builds the full tree,
 * profile plus session, from a verify-code challenge response. The second builds only the profile
 * from a profile detail response. JvmName fixes the Java class name under which these top-level
 * functions are reached.
 */
@file:JvmName("UNMAuthenticatedUserDataKt")

package com.nortetec.app.accountmanager

import com.nortetec.app.network.ApiResponse
import com.nortetec.app.remote.entities.ProfileDetailEntity
import com.nortetec.app.remote.entities.VerifyCodeChallengeEntity

fun ApiResponse<VerifyCodeChallengeEntity>.toUserData(): UNMAuthenticatedUserData {
    // The payload's userInfo and session may each be null. The safe calls below then give null for
    // every field, except userId, which falls back to 0L.
    val userEntity = this.get().userInfo
    val sessionEntity = this.get().session

    return UNMAuthenticatedUserData(
        userInfo = UNMAuthenticatedUserData.UserInfoData(
            userId = userEntity?.userId ?: 0L,
            name = userEntity?.userName,
            gender = userEntity?.userGender,
            phoneCountryCode = userEntity?.userPhoneCountryCode,
            phoneNationalNumber = userEntity?.userPhoneNationalNumber,
            email = userEntity?.userEmail,
            isPhoneVerified = userEntity?.isUserPhoneVerified,
            isEmailVerified = userEntity?.isUserEmailVerified,
            dob = userEntity?.userDob,
            preferredLanguage = userEntity?.userPreferredLanguage,
            country = userEntity?.userCountry
        ),
        session = UNMAuthenticatedUserData.SessionData(
            id = sessionEntity?.sessionId,
            accessToken = sessionEntity?.sessionAccessToken,
            refreshToken = sessionEntity?.sessionRefreshToken
        )
    )
}

/**
 * Unlike the mapper above, this one replaces each missing string with an empty string and each
 * missing flag with false, so the result holds no nulls. The userId comes from the argument, not
 * from the response.
 */
fun ApiResponse<ProfileDetailEntity>.toUserData(userId: Long): UNMAuthenticatedUserData.UserInfoData {
    val entity = this.get()
    return UNMAuthenticatedUserData.UserInfoData(
        userId = userId,
        name = entity.name ?: "",
        gender = entity.gender ?: "",
        phoneCountryCode = entity.phoneCountryCode ?: "",
        phoneNationalNumber = entity.phoneNationalNumber ?: "",
        email = entity.email ?: "",
        isPhoneVerified = entity.isPhoneVerified ?: false,
        isEmailVerified = entity.isEmailVerified ?: false,
        dob = entity.dob ?: "",
        preferredLanguage = entity.preferredLanguage ?: "",
        country = entity.country ?: ""
    )
}
