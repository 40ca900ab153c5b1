/*
 * Contract for a suspending logout that reports its outcome as a Result.
 */
package com.nortetec.app.domain.logout

interface LogoutInteractor {
    suspend fun logout(): Result<Boolean>
}
