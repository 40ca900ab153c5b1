/*
 * Contract for storing, reading and deleting the authenticated user's data and a Boolean feature
 * flag; both getters may return null.
 */
package com.nortetec.app.storage

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData

interface UNMGlobalSharedStorage {
    fun upsertUserData(userData: UNMAuthenticatedUserData): Boolean
    fun getUserData(): UNMAuthenticatedUserData?
    fun deleteUserData()
    fun upsertFeatureFlagData(featureFlag: Boolean): Boolean
    fun getFeatureFlagData(): Boolean?
}
