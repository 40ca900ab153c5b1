/*
 * Builds domain interactors from the shared UNMSDK network providers, storage and JSON adapter.
 * The token and feature-flag interactors are cached as lazily created singletons, while the
 * authentication, logout and profile interactors are built fresh on every call. Authentication,
 * token and feature-flag services come from the Retrofit of authNetworkProvider, while logout and
 * profile services come from that of networkProvider. resetSingletons drops both cached instances,
 * so the next getter call builds new ones.
 */
package com.nortetec.app.provider

import com.nortetec.app.core.UNMSDK
import com.nortetec.app.domain.auth.AuthenticationInteractor
import com.nortetec.app.domain.auth.AuthenticationInteractorImpl
import com.nortetec.app.domain.featureflag.FeatureFlagInteractor
import com.nortetec.app.domain.featureflag.FeatureFlagInteractorImpl
import com.nortetec.app.domain.logout.LogoutInteractor
import com.nortetec.app.domain.logout.LogoutInteractorImpl
import com.nortetec.app.domain.profile.ProfileInteractor
import com.nortetec.app.domain.profile.ProfileInteractorImpl
import com.nortetec.app.domain.token.TokenInteractor
import com.nortetec.app.domain.token.TokenInteractorImpl
import com.nortetec.app.remote.services.AuthenticationService
import com.nortetec.app.remote.services.FeatureFlagApiService
import com.nortetec.app.remote.services.LogoutApiService
import com.nortetec.app.remote.services.ProfileApiService
import com.nortetec.app.remote.services.TokenService

object DomainProvider {
    /**
     * Volatile lets the unlocked fast-path read in the getters see an instance written by another
     * thread inside the synchronized block.
     */
    @Volatile
    private var featureFlagInteractor: FeatureFlagInteractor? = null

    @Volatile
    private var tokenInteractor: TokenInteractor? = null

    fun getAuthenticationInteractor(): AuthenticationInteractor {
        val authenticationApi =
            UNMSDK.authNetworkProvider.retrofit.create(AuthenticationService::class.java)
        return AuthenticationInteractorImpl(
            authenticationApi,
            UNMSDK.unmGlobalSharedStorage,
            UNMSDK.jsonAdapter
        )
    }

    fun getTokenInteractor(): TokenInteractor =
        tokenInteractor ?: synchronized(this) {
            // The Retrofit service is created before the inner recheck, so a thread that loses the
            // race builds a service that is then left unused.
            val tokenApi = UNMSDK.authNetworkProvider.retrofit.create(TokenService::class.java)
            tokenInteractor ?: TokenInteractorImpl(
                tokenService = tokenApi,
                unmGlobalSharedStorage = UNMSDK.unmGlobalSharedStorage,
                jsonAdapter = UNMSDK.jsonAdapter
            ).also { tokenInteractor = it }
        }

    /**
     * The timeout only matters on the call that builds the instance; later calls return the cached
     * interactor with its first timeout, whatever value they pass.
     */
    fun getFeatureFlagInteractor(featureFlagTimeoutInMillis: Long): FeatureFlagInteractor =
        featureFlagInteractor ?: synchronized(this) {
            val featureFlagService =
                UNMSDK.authNetworkProvider.retrofit.create(FeatureFlagApiService::class.java)
            featureFlagInteractor ?: FeatureFlagInteractorImpl(
                featureFlagApiService = featureFlagService,
                unmGlobalSharedStorage = UNMSDK.unmGlobalSharedStorage,
                featureFlagTimeoutInMillis = featureFlagTimeoutInMillis,
                dispatcherProvider = DispatcherProvider.default()
            ).also { featureFlagInteractor = it }
        }

    fun getLogoutInteractor(): LogoutInteractor {
        return LogoutInteractorImpl(
            logoutApiService = UNMSDK.networkProvider.retrofit.create(LogoutApiService::class.java),
            jsonAdapter = UNMSDK.jsonAdapter
        )
    }

    fun getProfileInteractor(): ProfileInteractor {
        return ProfileInteractorImpl(
            profileApiService = UNMSDK.networkProvider.retrofit.create(
                ProfileApiService::class.java
            ),
            sharedStorage = UNMSDK.unmGlobalSharedStorage,
            jsonAdapter = UNMSDK.jsonAdapter,
        )
    }

    /**
     * Both fields are cleared without taking the lock; callers that already hold an interactor
     * keep using the old one, and only later getter calls build new instances.
     */
    fun resetSingletons() {
        tokenInteractor = null
        featureFlagInteractor = null
    }
}
