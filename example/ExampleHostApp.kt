// The example host app: what an app that uses the SDK does, run under Robolectric as the Android
// host against the sign-in server stand-in of stubs/. The README gives the command that runs it.
package example

import androidx.fragment.app.FragmentActivity
import com.nortetec.app.auth.AuthHelper
import com.nortetec.app.auth.model.Credential
import com.nortetec.app.auth.model.LoginParam
import com.nortetec.app.configuration.UNMConfig
import com.nortetec.app.core.UNMSDK
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DeviceStub
import stubs.SignInServerStub

@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {
    /** The client id that the build puts in the manifest's redirect scheme (pom property unmClientId). */
    private val clientId = "example"

    @Test
    fun run() = SignInServerStub().use { server ->
        val app = RuntimeEnvironment.getApplication()
        // On a device Android tells the SDK's provider which app calls it; under Robolectric the host does.
        app.contentResolver.acquireContentProviderClient("com.nortetec.app.contentprovider.${app.packageName}")!!.use {
            shadowOf(it.localContentProvider!!).setCallingPackage(app.packageName)
        }
        val config = object : UNMConfig() {
            override val apiUrl = server.apiUrl
            override val webUrl = server.webUrl
            override val enableLogging = true
            override val customPackageNames = setOf(app.packageName)
        }
        UNMSDK.addLogger { message -> println("    log: ${message.lineSequence().first()}") }
        UNMSDK.init(app, UNMSDK.Params(clientId, config)) { println("init: isInitialized=${UNMSDK.isInitialized()}") }

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val loginIntent = UNMSDK.getAuthManager(host)
            .getLoginIntent(LoginParam(credential = Credential.Email("ana@example.com")))
        val (resultCode, data) = DeviceStub.runForResult(host, loginIntent)
        println("sign in: ${AuthHelper.getResultFromIntent(resultCode, data)}")

        runBlocking {
            println("profile: ${UNMSDK.getAccountManager().fetchAuthenticatedUser()}")
            println("token refresh: ${UNMSDK.getTokenManager().refreshToken()}")
            println("feature flag: ${UNMSDK.getFeatureFlagManager().getFeatureFlagStatus()}")
            println("account url: ${UNMSDK.web.accountUrl}")
            println("info page url: ${UNMSDK.web.infoPageUrl}")
            println("web view cookie: ${UNMSDK.web.getWebViewCookie()}")
            println("logout: ${UNMSDK.getAccountManager().logout()}")
        }
        UNMSDK.clearData()
        println("after clearData: ${UNMSDK.getAuthenticatedUser()}")
    }
}
