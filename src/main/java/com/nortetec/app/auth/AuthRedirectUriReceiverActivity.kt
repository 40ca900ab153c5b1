/*
 * Receives the auth redirect, logs its URI and passes intent.data to AuthManagementActivity
 * through a response-handling intent. It then finishes at once.
 */
package com.nortetec.app.auth

import android.app.Activity
import android.os.Bundle
import com.nortetec.app.helper.Logger

internal class AuthRedirectUriReceiverActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.log("AuthRedirectUriReceiverActivity - onCreate - ${intent.data}")

        startActivity(AuthManagementActivity.createResponseHandlingIntent(this, intent.data))

        finish()
    }
}
