/*
 * Holds optional registration inputs, defaulting to a null dvId and no extra params.
 */
package com.nortetec.app.auth.model

data class RegisterParam(
    val dvId: String? = null,
    val extraParams: Map<String, String> = mapOf(),
)
