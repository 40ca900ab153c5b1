/*
 * Carries optional login inputs; every field defaults to null or an empty map.
 */
package com.nortetec.app.auth.model

data class LoginParam(
    val migrateToken: String? = null,
    val dvId: String? = null,
    val credential: Credential? = null,
    val extraParams: Map<String, String> = mapOf(),
)
