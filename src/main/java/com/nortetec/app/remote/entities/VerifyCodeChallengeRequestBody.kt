/*
 * Gson request body that sends an auth code together with its code verifier.
 */
package com.nortetec.app.remote.entities

import com.google.gson.annotations.SerializedName

data class VerifyCodeChallengeRequestBody(
    @SerializedName("authCode")
    val authCode: String,
    @SerializedName("codeVerifier")
    val codeVerifier: String
)
