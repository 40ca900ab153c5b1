/*
 * Keeps the signed-in user's data and a feature flag in content providers shared by a set of
 * permitted packages, so each app can see what another app stored. Values are turned into JSON and
 * encrypted before they are inserted, and decrypted and parsed when they are read back. A read
 * tries this app's own provider first, then each other permitted app in turn, and copies the first
 * value it finds into the local provider. Writes and deletes go to every permitted provider, and a
 * failure at one provider is logged and the loop goes on.
 */
package com.nortetec.app.contentprovider

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.helper.Logger
import com.nortetec.app.helper.json.JsonAdapter
import com.nortetec.app.security.CryptoHelper
import com.nortetec.app.storage.UNMGlobalSharedStorage
import java.io.IOException

internal class UNMGlobalStorageContentProvider(
    private val context: Context,
    private val jsonAdapter: JsonAdapter,
    private val cryptoHelper: CryptoHelper
) : UNMGlobalSharedStorage {

    /**
     * The authority ends in this app's own package name, so each app reaches its own provider
     * under the same naming scheme.
     */
    private val currentAuthority: Uri by lazy {
        Uri.parse("content://com.nortetec.app.contentprovider.${context.packageName}")
    }

    /**
     * This app's package is filtered out so its provider is not queried twice. For example, if the
     * permitted list is A and B and this app is A, the list holds only B's URI.
     */
    private val entitiesAuthorities: List<Uri> by lazy {
        PermittedPackages.packageNames
            .filter { it != context.packageName }
            .map {
                Uri.parse("content://com.nortetec.app.contentprovider.${it}")
            }
    }

    override fun getUserData(): UNMAuthenticatedUserData? {
        Logger.log("$TAG - start getUserData")
        val data = getDataFromContentProvider<UNMAuthenticatedUserData>("user-data-path")
        Logger.log("$TAG - getUserData - found: ${data != null}")
        return data
    }

    /**
     * Returns true even when every insert fails, because insertToContentProviders logs exceptions
     * instead of passing them on.
     */
    override fun upsertUserData(userData: UNMAuthenticatedUserData): Boolean {
        Logger.log("$TAG - start upsertUserData")
        insertToContentProviders(
            "user-data-path",
            ContentValues().apply {
                put("user-data-path", cryptoHelper.encrypt(jsonAdapter.toJson(userData)))
            }
        )
        Logger.log("$TAG - end upsertUserData")
        return true
    }

    override fun deleteUserData() {
        Logger.log("$TAG - start deleteUserData")
        deleteFromContentProviders("user-data-path")
        Logger.log("$TAG - end deleteUserData")
    }

    /**
     * Null means that no provider held the flag, or that an error stopped the lookup.
     */
    override fun getFeatureFlagData(): Boolean? {
        Logger.log("$TAG - start getFeatureFlagData")
        val data = getDataFromContentProvider<Boolean>("feature-flag-data-path")
        Logger.log("$TAG - getFeatureFlagData - $data")
        return data
    }

    override fun upsertFeatureFlagData(featureFlag: Boolean): Boolean {
        Logger.log("$TAG - start upsertUserData - $featureFlag")
        insertToContentProviders(
            "feature-flag-data-path",
            ContentValues().apply {
                put("feature-flag-data-path", cryptoHelper.encrypt(jsonAdapter.toJson(featureFlag)))
            }
        )
        Logger.log("$TAG - end upsertUserData")
        return true
    }

    @OptIn(ExperimentalStdlibApi::class)
    private inline fun <reified T> getDataFromContentProvider(path: String): T? {
        try {
            val currentLocalAuthority = Uri.withAppendedPath(currentAuthority, path)
            // A local hit returns at once, and the other apps are never queried.
            getDataFromContentProvider<T>(currentLocalAuthority)?.let { return it }
            // Not stored locally: take the first value found in another permitted app and cache it here
            entitiesAuthorities.forEach {
                // A remote hit is encrypted again and written into the local provider, so the next
                // read is served from this app.
                getDataFromContentProvider<T>(Uri.withAppendedPath(it, path))?.let { data ->
                    context.contentResolver.insert(
                        currentLocalAuthority,
                        ContentValues().apply {
                            put(
                                path,
                                cryptoHelper.encrypt(jsonAdapter.toJson(data))
                            )
                        }
                    )
                    return data
                }
            }
        } catch (e: Throwable) {
            Logger.log("$TAG - getDataFromContentProvider\n${e.stackTraceToString()}")
        }
        return null
    }

    @Throws(IOException::class)
    private inline fun <reified T> getDataFromContentProvider(authority: Uri): T? {
        Logger.log("$TAG - start getDataFromContentProvider")
        val data: T? = context.contentResolver.query(authority, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                jsonAdapter.fromJson(cryptoHelper.decrypt(cursor.getString(0)), T::class.java)
            } else {
                null
            }
        }
        Logger.log("$TAG - end getDataFromContentProvider")
        return data
    }

    private fun insertToContentProviders(
        path: String,
        contentValues: ContentValues
    ) {
        Logger.log("$TAG - start insertToContentProviders")
        (entitiesAuthorities + currentAuthority).forEach {
            try {
                context.contentResolver.insert(Uri.withAppendedPath(it, path), contentValues)
            } catch (e: Exception) {
                Logger.log("$TAG - insertToContentProviders\n${e.stackTraceToString()}")
            }
        }
        Logger.log("$TAG - end insertToContentProviders")
    }

    private fun deleteFromContentProviders(
        path: String
    ) {
        Logger.log("$TAG - start deleteFromContentProviders")
        (entitiesAuthorities + currentAuthority).forEach {
            try {
                context.contentResolver.delete(Uri.withAppendedPath(it, path), null, null)
            } catch (e: Exception) {
                Logger.log("$TAG - deleteFromContentProviders\n${e.stackTraceToString()}")
            }
        }
        Logger.log("$TAG - end deleteFromContentProviders")
    }

    companion object {
        private const val TAG = "UNMGlobalStorageContentProvider"
    }
}
