// A plain stand-in of the device's part in a sign-in, for local runs and tests under Robolectric:
// the activity manager that runs an activity started for a result, the browser that opens the
// custom tab's URL, and the system that hands the page's redirect to the activity whose intent
// filter in the manifest takes it. It is not a browser: it makes one plain HTTP request.
package stubs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object DeviceStub {
    private const val RESULT_TIMEOUT_MILLIS = 10_000L

    /**
     * Starts [intent] from [host] for a result and runs the started activity until it finishes.
     * [browser] gets the intent that activity starts (the custom tab) and gives the redirect to
     * deliver, or null to come back without one.
     */
    fun runForResult(host: Activity, intent: Intent, browser: (Intent) -> Uri? = ::openInBrowser): Pair<Int, Intent?> {
        host.startActivityForResult(intent, 1)
        val started = shadowOf(host).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(activityClass(started.component!!.className), started).setup()
        val activity = controller.get()
        val tab = shadowOf(activity).nextStartedActivity
        if (!activity.isFinishing) {
            val redirect = tab?.let(browser)
            controller.pause()
            redirect?.let { deliverRedirect(it)?.let(controller::newIntent) }
            controller.resume()
            val deadline = System.currentTimeMillis() + RESULT_TIMEOUT_MILLIS
            while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        val result = shadowOf(activity).resultCode to shadowOf(activity).resultIntent
        shadowOf(host).receiveResult(started, result.first, result.second)
        return result
    }

    /** Requests the tab's URL without following its redirect, and returns where it redirects. */
    fun openInBrowser(tab: Intent): Uri? {
        val connection = URL(tab.dataString).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return try {
            connection.getHeaderField("Location")?.let(Uri::parse)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Hands a redirect to the activity that the manifest's intent filters resolve it to, as the
     * system does, and returns the intent that activity starts.
     */
    fun deliverRedirect(redirect: Uri): Intent? {
        val intent = Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: throw ActivityNotFoundException("No activity takes $redirect")
        intent.setClassName(info.packageName, info.name)
        val receiver = Robolectric.buildActivity(activityClass(info.name), intent).create().get()
        return shadowOf(receiver).nextStartedActivity
    }

    private fun activityClass(name: String) = Class.forName(name).asSubclass(Activity::class.java)
}
