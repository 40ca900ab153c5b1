/*
 * Builds the intents that open login or registration in a Chrome custom tab, wrapped by
 * AuthManagementActivity and secured with PKCE. Each intent carries a code challenge in the page
 * URL and the matching code verifier for the activity. Both values come from one PKCE model held
 * in the companion, which every instance shares until resetPKCEModel clears it. The manager binds
 * its custom tab manager on creation and disposes of it when the host lifecycle reaches
 * ON_DESTROY. After that, both intent builders throw.
 */
package com.nortetec.app.auth

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.nortetec.app.auth.model.Credential
import com.nortetec.app.auth.model.LoginParam
import com.nortetec.app.auth.model.RegisterParam
import com.nortetec.app.core.UNMSDK
import com.nortetec.app.core.security.PKCE
import com.nortetec.app.core.security.PKCEModel
import com.nortetec.app.helper.UNMContextWrapper
import com.nortetec.app.helper.context
import com.nortetec.app.helper.lifecycleOwner
import com.nortetec.app.storage.UNMGlobalSharedStorage

class AuthenticationManager internal constructor(
    private val context: UNMContextWrapper,
    private val customTabManager: AuthCustomTabManager,
    private val pkce: PKCE,
    private val params: UNMSDK.Params,
    private val unmGlobalSharedStorage: UNMGlobalSharedStorage
) {
    companion object {
        fun resetPKCEModel() {
            globalPkceModel = null
        }

        /**
         * Created lazily by getPKCEModel, so login and register intents built before a reset use
         * the same challenge and verifier.
         */
        private var globalPkceModel: PKCEModel? = null

        private const val REGISTER_PATH = "register"

        private const val LOGIN_PATH = "login"

        const val QUERY_ONE_FIELD = "oneField"

        const val QUERY_PHONE_CODE = "phoneCode"

        const val QUERY_DV_ID = "dvId"

        const val QUERY_MIGRATE_TOKEN = "migrateToken"

        const val QUERY_CODE_CHALLENGE = "codeChallenge"

        const val QUERY_CLIENT_ID = "clientId"

        const val QUERY_REF = "ref"

        const val QUERY_UNM_SOURCE = "unmSource"
    }

    private var mDisposed = false

    /**
     * Binding happens at construction, and the observer releases the tab manager through dispose
     * once the host lifecycle is destroyed.
     */
    init {
        customTabManager.bind()

        context.lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                dispose()
            }
        })
    }

    private fun customTabIntent(url: Uri): Intent {
        val builder = customTabManager.createTabBuilder(url)
        val customTabsIntent = builder.build()
        val intent = customTabsIntent.intent
        // Sets the target URL and pins the intent to the Chrome package that the tab manager
        // reports.
        intent.data = url
        intent.setPackage(this.customTabManager.getChromePackage(context.context))
        return intent
    }

    fun getLoginIntent(loginParam: LoginParam): Intent {
        this.checkNotDisposed()
        val pkceModel = this.getPKCEModel()
        val codeChallenge = pkceModel.codeChallenge
        val queryParams: MutableMap<String, String> = mutableMapOf()

        loginParam.migrateToken?.let {
            queryParams[QUERY_MIGRATE_TOKEN] = it
        }

        loginParam.dvId?.let {
            queryParams[QUERY_DV_ID] = it
        }

        // An email fills only oneField. A phone number puts the number in oneField and its code in
        // phoneCode. With no credential, neither key is added.
        when (loginParam.credential) {
            is Credential.Email -> queryParams[QUERY_ONE_FIELD] = loginParam.credential.value
            is Credential.PhoneNumber -> {
                queryParams[QUERY_ONE_FIELD] = loginParam.credential.phoneNumber
                queryParams[QUERY_PHONE_CODE] = loginParam.credential.phoneCode
            }
            null -> Unit
        }

        // The extras are added last, so an extra entry keyed dvId, oneField or any other key set
        // above replaces that value.
        queryParams.putAll(loginParam.extraParams)

        return AuthManagementActivity.createStartIntent(
            context = context.context,
            authIntent = customTabIntent(
                generateRedirectUri(
                    codeChallenge = codeChallenge,
                    path = LOGIN_PATH,
                    extraQueryParams = queryParams
                )
            ),
            codeVerifier = pkceModel.codeVerifier
        )
    }

    fun getRegisterIntent(registerParam: RegisterParam): Intent {
        this.checkNotDisposed()
        val pkceModel = this.getPKCEModel()
        val codeChallenge = pkceModel.codeChallenge
        val queryParams: MutableMap<String, String> = mutableMapOf()

        registerParam.dvId?.let {
            queryParams[QUERY_DV_ID] = it
        }
        queryParams.putAll(registerParam.extraParams)

        return AuthManagementActivity.createStartIntent(
            context = context.context,
            authIntent = customTabIntent(
                generateRedirectUri(
                    codeChallenge = codeChallenge,
                    path = REGISTER_PATH,
                    extraQueryParams = queryParams
                )
            ),
            codeVerifier = pkceModel.codeVerifier
        )
    }

    fun getAuthenticatedUser() = unmGlobalSharedStorage.getUserData()

    private fun generateRedirectUri(
        codeChallenge: String,
        path: String,
        extraQueryParams: Map<String, String>
    ) = run {
        Uri.parse(params.config.webUrl).buildUpon()
    }.apply {
        path(path)
        appendQueryParameter(QUERY_CODE_CHALLENGE, codeChallenge)
        appendQueryParameter(QUERY_CLIENT_ID, params.clientID)
        appendQueryParameter(QUERY_REF, "unm${params.clientID}://loginResult")
        appendQueryParameter(QUERY_UNM_SOURCE, "sdk")
        extraQueryParams.forEach { (key, value) ->
            appendQueryParameter(key, value)
        }
    }.build()

    private fun checkNotDisposed() {
        check(!this.mDisposed) { "Service has been disposed and rendered inoperable" }
    }

    private fun dispose() {
        // Repeated calls, such as a second ON_DESTROY, leave the tab manager untouched after the
        // first disposal.
        if (this.mDisposed) return
        this.customTabManager.dispose()
        this.mDisposed = true
    }

    /**
     * Generates a model on first use and returns that same model on later calls from any instance,
     * until resetPKCEModel sets it back to null.
     */
    private fun getPKCEModel(): PKCEModel {
        if (globalPkceModel == null) {
            globalPkceModel = pkce.generateCode()
        }
        return globalPkceModel!!
    }
}
