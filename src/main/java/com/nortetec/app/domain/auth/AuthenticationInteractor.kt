package com.nortetec.app.domain.auth

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.remote.entities.VerifyCodeChallengeRequestBody

/**
 * Interface for handling authentication operations.
 *
 * This interface defines the contract for authentication-related operations,
 * including verifying authentication codes and managing user sessions.
 */
interface AuthenticationInteractor {

    /**
     * Verify authentication code challenge and retrieve user authentication data.
     *
     * @param param Authentication code challenge request body [VerifyCodeChallengeRequestBody]
     * @return Result of authentication data [UNMAuthenticatedUserData]
     */
    suspend fun verifyCodeChallenge(param: VerifyCodeChallengeRequestBody): Result<UNMAuthenticatedUserData>
}
