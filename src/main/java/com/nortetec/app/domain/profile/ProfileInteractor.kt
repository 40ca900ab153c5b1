/*
 * Contract for fetching profile details as authenticated user data.
 */
package com.nortetec.app.domain.profile

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData

interface ProfileInteractor {
    suspend fun getProfileDetails(): Result<UNMAuthenticatedUserData>
}
