/*
 * Provides one process-wide entry point that must be set up with a client ID and config before any
 * manager can be obtained. init stores the params, builds encrypted shared storage, the two
 * network providers and the web helper, marks the SDK ready, then starts background feature-flag
 * and authenticated-user fetches on a private single-thread coroutine scope. updateParams rebuilds
 * the same providers from new params but keeps the storage. The getters build a fresh manager on
 * each call from DomainProvider interactors and the current params, and most of them throw
 * IllegalStateException until init has finished.
 */
package com.nortetec.app.core

import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.nortetec.app.account.AccountManager
import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.auth.AuthCustomTabManager
import com.nortetec.app.auth.AuthenticationManager
import com.nortetec.app.configuration.UNMConfig
import com.nortetec.app.contentprovider.PermittedPackages
import com.nortetec.app.contentprovider.UNMGlobalStorageContentProvider
import com.nortetec.app.core.security.PKCE
import com.nortetec.app.core.security.PKCEImpl
import com.nortetec.app.errors.UNMError
import com.nortetec.app.featureflag.FeatureFlagManager
import com.nortetec.app.helper.ActivityContextWrapper
import com.nortetec.app.helper.FragmentContextWrapper
import com.nortetec.app.helper.Logger
import com.nortetec.app.helper.LoggerCallback
import com.nortetec.app.helper.UNMContextWrapper
import com.nortetec.app.helper.json.GsonAdapter
import com.nortetec.app.network.AuthNetworkProvider
import com.nortetec.app.network.NetworkProvider
import com.nortetec.app.provider.DispatcherProvider
import com.nortetec.app.provider.DomainProvider
import com.nortetec.app.provider.UNMWeb
import com.nortetec.app.provider.useragent.UserAgentProviderImpl
import com.nortetec.app.result.UNMResult
import com.nortetec.app.security.CryptoHelper
import com.nortetec.app.storage.UNMGlobalSharedStorage
import com.nortetec.app.token.TokenManager

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

object UNMSDK {

    data class Params(
        val clientID: String,
        val config: UNMConfig
    )

    private const val THREAD_DISPATCHER_KEY = "unm"

    /**
     * Lazily creates one dedicated thread, so the background fetches launched from init run one
     * after another rather than in parallel.
     */
    private val unmDispatcher: ExecutorCoroutineDispatcher by lazy {
        newSingleThreadContext(THREAD_DISPATCHER_KEY)
    }

    /**
     * Refers to supervisedJob, which is declared below; this works because both are lazy and
     * resolve on first use. The SupervisorJob means a failing feature-flag fetch does not cancel
     * the user fetch, or the reverse.
     */
    private val coroutineScope by lazy {
        CoroutineScope(unmDispatcher + supervisedJob)
    }

    private val supervisedJob by lazy {
        SupervisorJob()
    }

    /**
     * Set to true only after every lateinit field below has been assigned, so a true value means
     * those fields are safe to read.
     */
    private val mIsInitialized = AtomicBoolean(false)

    internal val jsonAdapter: GsonAdapter by lazy {
        GsonAdapter()
    }

    private val userAgentProvider: UserAgentProviderImpl by lazy {
        UserAgentProviderImpl("1.1")
    }

    private lateinit var mParams: Params

    internal lateinit var authNetworkProvider: AuthNetworkProvider
        private set
    internal lateinit var networkProvider: NetworkProvider
        private set

    internal lateinit var unmGlobalSharedStorage: UNMGlobalSharedStorage
        private set
    lateinit var web: UNMWeb
        private set

    /**
     * Init method of the UNMSDK. Calls made after the SDK is initialized are ignored.
     */
    fun init(context: Context, params: Params, onCompletion: (() -> Unit)? = null) {
        // A repeated call returns here without touching state and without invoking onCompletion.
        if (mIsInitialized.get()) return
        mParams = params
        Logger.enableLog = params.config.enableLogging
        PermittedPackages.setCustomEntityPackageNames(params.config.customPackageNames)

        // Storage must exist before NetworkProvider and UNMWeb are built, because both take it as
        // a constructor argument.
        initStorage(context)

        authNetworkProvider = AuthNetworkProvider(params, userAgentProvider)
        networkProvider = NetworkProvider(
            params,
            userAgentProvider,
            unmGlobalSharedStorage,
            DomainProvider.getTokenInteractor()
        )

        web = UNMWeb(params, unmGlobalSharedStorage)

        // The flag is set before the background work starts because fetchFeatureFlag and
        // fetchAuthenticatedUser go through getters that call checkIfInitialized and would
        // otherwise throw. onCompletion runs on the caller's thread before either fetch is
        // launched.
        mIsInitialized.set(true)
        onCompletion?.invoke()
        fetchFeatureFlag()
        coroutineScope.launch { fetchAuthenticatedUser() }
    }

    @VisibleForTesting
    internal fun initStorage(context: Context) {
        // init calls this before setting the flag, so it always runs on the first init. After that
        // the guard keeps the storage from being replaced.
        if (mIsInitialized.get()) return

        val cryptoHelper = CryptoHelper()
        unmGlobalSharedStorage = UNMGlobalStorageContentProvider(
            context,
            GsonAdapter(),
            cryptoHelper
        )
    }

    fun updateParams(params: Params) {
        checkIfInitialized()
        // Storage is not rebuilt here, so user data saved under the previous params remains
        // available.
        mParams = params
        Logger.enableLog = params.config.enableLogging
        PermittedPackages.setCustomEntityPackageNames(params.config.customPackageNames)
        // The reset happens before NetworkProvider is rebuilt, so the token interactor passed to
        // it is fetched after the reset.
        DomainProvider.resetSingletons()

        authNetworkProvider = AuthNetworkProvider(params, userAgentProvider)
        networkProvider = NetworkProvider(
            params,
            userAgentProvider,
            unmGlobalSharedStorage,
            DomainProvider.getTokenInteractor()
        )

        web = UNMWeb(params, unmGlobalSharedStorage)
    }

    /**
     * Each call builds a new AuthenticationManager bound to the given activity, and the fragment
     * overload below does the same for a fragment. Callers should keep the instance they receive
     * rather than expect a shared one.
     */
    fun getAuthManager(activity: FragmentActivity): AuthenticationManager {
        checkIfInitialized()
        return getInternalAuthManager(unmContextWrapper = ActivityContextWrapper(activity))
    }

    fun getAuthManager(fragment: Fragment): AuthenticationManager {
        checkIfInitialized()
        return getInternalAuthManager(unmContextWrapper = FragmentContextWrapper(fragment))
    }

    fun getTokenManager(): TokenManager {
        checkIfInitialized()
        return getInternalTokenManager()
    }

    fun getFeatureFlagManager(): FeatureFlagManager {
        checkIfInitialized()
        return getInternalFeatureFlagManager()
    }

    /**
     * A new AccountManager is built on every call, which includes each call made through
     * fetchAuthenticatedUser.
     */
    fun getAccountManager(): AccountManager {
        checkIfInitialized()
        return AccountManager(
            DomainProvider.getLogoutInteractor(),
            DomainProvider.getProfileInteractor(),
            DispatcherProvider.default()
        )
    }

    fun getAuthenticatedUser(): UNMAuthenticatedUserData? {
        checkIfInitialized()
        return unmGlobalSharedStorage.getUserData()
    }

    fun clearData() {
        checkIfInitialized()
        unmGlobalSharedStorage.deleteUserData()
    }

    fun addLogger(loggerCallback: LoggerCallback) {
        Logger.addLogger(loggerCallback)
    }

    fun addLogger(loggerCallback: (msg: String) -> Unit) {
        Logger.addLogger(object : LoggerCallback {
            override fun log(message: String) {
                loggerCallback(message)
            }
        })
    }

    /**
     * Runs on the SDK thread and discards the status it gets back; it is only triggered from init.
     */
    private fun fetchFeatureFlag() {
        coroutineScope.launch {
            val featureFlagManager = getFeatureFlagManager()
            featureFlagManager.getFeatureFlagStatus()
        }
    }

    /**
     * Although this is public and suspending, it still throws IllegalStateException through
     * getAccountManager if init has not completed.
     */
    suspend fun fetchAuthenticatedUser(): UNMResult<UNMAuthenticatedUserData, UNMError> {
        val accountManager = getAccountManager()
        return accountManager.fetchAuthenticatedUser()
    }

    private fun checkIfInitialized() {
        if (!mIsInitialized.get()) {
            throw IllegalStateException("UNMSDK need to be initialized first by calling UNMSDK.init()")
        }
    }

    /**
     * The default argument creates a new PKCEImpl for each manager, so two auth managers never
     * share PKCE state.
     */
    private fun getInternalAuthManager(
        unmContextWrapper: UNMContextWrapper,
        pkce: PKCE = PKCEImpl()
    ): AuthenticationManager {
        return AuthenticationManager(
            context = unmContextWrapper,
            customTabManager = AuthCustomTabManager(unmContextWrapper),
            pkce = pkce,
            params = mParams,
            unmGlobalSharedStorage = unmGlobalSharedStorage
        )
    }

    private fun getInternalTokenManager(): TokenManager {
        return TokenManager(
            tokenInteractor = DomainProvider.getTokenInteractor(),
            dispatcherProvider = DispatcherProvider.default()
        )
    }

    /**
     * The timeout is read from mParams at call time, so a managers built after updateParams uses
     * the new value.
     */
    private fun getInternalFeatureFlagManager(): FeatureFlagManager {
        return FeatureFlagManager(
            featureFlagInteractor = DomainProvider.getFeatureFlagInteractor(mParams.config.featureFlagTimeoutInMillis),
            dispatcherProvider = DispatcherProvider.default()
        )
    }

    /**
     * Replaces only the storage and leaves the initialized flag unchanged, so the guarded getters
     * still throw until init runs.
     */
    @VisibleForTesting
    internal fun setupTest(unmGlobalSharedStorage: UNMGlobalSharedStorage) {
        UNMSDK.unmGlobalSharedStorage = unmGlobalSharedStorage
    }

    fun isInitialized(): Boolean = mIsInitialized.get()
}
