package com.nortetec.app.domain.token

/**
 * TokenInteractorImpl reports failures inside the Result rather than throwing them.
 */
interface TokenInteractor {
    /**
     * Refresh Access Token
     * @return [RefreshTokenModel] returns token data. ex : [RefreshTokenModel.id], [RefreshTokenModel.accessToken], [RefreshTokenModel.refreshToken]
     */
    suspend fun refreshToken(): Result<RefreshTokenModel>
}
