/*
 * Turns an activity result code and its returned Intent into a UNMResult. The success code must
 * carry parcelled user data, the failure code must carry a parcelled UNMError, and every other
 * code becomes Cancelled. On success or failure, a null Intent or a missing extra is reported as a
 * ParcelableParsingException error rather than thrown.
 */
package com.nortetec.app.auth

import android.content.Intent
import android.os.Build
import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.errors.AuthException
import com.nortetec.app.errors.UNMError
import com.nortetec.app.result.UNMResult
import com.nortetec.app.utils.ErrorUtils

object AuthHelper {

    fun getResultFromIntent(
        resultCode: Int,
        data: Intent?
    ): UNMResult<UNMAuthenticatedUserData, UNMError> {
        // API 33 and later use the type-checked getParcelableExtra overload; older versions fall
        // back to the deprecated untyped one. A null Intent yields null in both cases.
        fun getParcelableUNMError(data: Intent?): UNMError? = if (Build.VERSION.SDK_INT >= 33) {
            data?.getParcelableExtra(AuthConstants.KEY_UNM_ERROR, UNMError::class.java)
        } else {
            @Suppress("DEPRECATION")
            data?.getParcelableExtra(AuthConstants.KEY_UNM_ERROR)
        }

        fun getParcelableUserData(data: Intent?): UNMAuthenticatedUserData? =
            if (Build.VERSION.SDK_INT >= 33) {
                data?.getParcelableExtra(
                    AuthConstants.KEY_USER_DATA,
                    UNMAuthenticatedUserData::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelableExtra(AuthConstants.KEY_USER_DATA)
            }

        // Codes are matched against the constants that AuthManagementActivity passes to setResult.
        // Anything else, such as a custom code no branch knows, is treated like RESULT_CANCELED.
        return when (resultCode) {
            AuthConstants.RESULT_CODE_SUCCESS -> {
                getParcelableUserData(data)
                    ?.let {
                        UNMResult.success(it)
                    }
                    ?: UNMResult.failure(ErrorUtils.getError(AuthException.ParcelableParsingException))
            }
            AuthConstants.RESULT_CODE_FAILURE -> {
                getParcelableUNMError(data)
                    ?.let {
                        UNMResult.failure(it)
                    }
                    ?: UNMResult.failure(ErrorUtils.getError(AuthException.ParcelableParsingException))
            }
            else -> {
                UNMResult.Cancelled
            }
        }
    }
}
