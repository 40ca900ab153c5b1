/*
 * Exposes two string values, user data and feature flag data, kept in a private SharedPreferences
 * file, to other apps through a content provider. Every entry point first checks the caller's
 * package against the permitted list, then routes the URI through a matcher built from this app's
 * own authority. Writes go through the preferences editor and reads through
 * SharedPreferenceCursor, so a value stored by insert or update comes back from a later query as a
 * one-row, one-column cursor. onCreate must run first, since it sets the preferences and the
 * authority.
 */
package com.nortetec.app.contentprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri

import com.nortetec.app.helper.Logger

class UNMContentProvider : ContentProvider() {
    companion object {
        /**
         * Path segments of the two URIs; each is also the ContentValues key that insert and update
         * read the new value from.
         */
        const val USER_DATA_PATH = "user-data-path"
        const val FEATURE_FLAG_PATH = "feature-flag-data-path"

        /**
         * Codes uriMatcher returns for the two paths; any other URI gives NO_MATCH.
         */
        private const val USER_DATA = 100
        private const val FEATURE_FLAG_DATA = 101

        private const val PREF_KEY = "unm-android"
        /**
         * Preference keys under which the two values are stored; they also name the cursor's
         * single column.
         */
        const val USER_DATA_KEY = "KEY_USER_DATA"
        const val FEATURE_FLAG_KEY = "KEY_FEATURE_FLAG_DATA"
    }

    /**
     * The authority is a symbolic name for your entire content provider, made
     * public to other applications so they can find it.
     */
    private var authority: String? = null

    /**
     * Set only in onCreate; if it found no context, touching them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreference: SharedPreferences
    private lateinit var sharedPreferencesCursor: SharedPreferenceCursor

    /**
     * Built lazily on first use so it picks up the authority set in onCreate; built earlier it
     * would register a null authority and keep it.
     */
    private val uriMatcher: UriMatcher by lazy {
        UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(authority, USER_DATA_PATH, USER_DATA)
            addURI(authority, FEATURE_FLAG_PATH, FEATURE_FLAG_DATA)
        }
    }

    override fun onCreate(): Boolean {
        val context = context
        if (context != null) {
            sharedPreference = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            sharedPreferencesCursor = SharedPreferenceCursor(sharedPreference)
            // Example: prefix plus com.tiket.gits gives
            // com.nortetec.app.contentprovider.com.tiket.gits.
            authority = PermittedPackages.prefixContentProvider + context.packageName
            return true
        }
        return false
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        Logger.log("UNMContentProvider - start query")
        checkIfPackageAllowedToAccess()
        // A match returns the stored string, or an empty cursor when the key was never written or
        // was deleted.
        when (uriMatcher.match(uri)) {
            USER_DATA -> {
                return sharedPreferencesCursor.getCursor<String>(USER_DATA_KEY).also {
                    Logger.log("UNMContentProvider - end query User data $it")
                }
            }
            FEATURE_FLAG_DATA -> {
                return sharedPreferencesCursor.getCursor<String>(FEATURE_FLAG_KEY).also {
                    Logger.log("UNMContentProvider - end query Flag data $it")
                }
            }
            else -> {
                Logger.log("UNMContentProvider - end query Unknown URI: $uri")
                throw IllegalArgumentException("Unknown URI: $uri")
            }
        }
    }

    override fun getType(uri: Uri): String? {
        checkIfPackageAllowedToAccess()
        // Example: for app package com.ranch.mobile the type is
        // vnd.android.cursor.item/vnd.com.nortetec.app.contentprovider.com.ranch.mobile.item.
        return "vnd.android.cursor.item/vnd.$authority.item"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Logger.log("UNMContentProvider - start insert")
        checkIfPackageAllowedToAccess()
        when (uriMatcher.match(uri)) {
            USER_DATA -> {
                // Null values writes nothing and insert still returns null; values lacking the
                // user-data-path key stores null, which SharedPreferences treats as removing the
                // key.
                values?.let {
                    sharedPreference
                        .edit()
                        .putString(USER_DATA_KEY, values.getAsString(USER_DATA_PATH))
                        .apply()
                    Logger.log("UNMContentProvider - end insert user data")
                }
            }
            FEATURE_FLAG_DATA -> {
                values?.let {
                    // apply() updates memory at once and writes to disk in the background, so a
                    // following query already sees the value.
                    sharedPreference
                        .edit()
                        .putString(FEATURE_FLAG_KEY, values.getAsString(FEATURE_FLAG_PATH))
                        .apply()
                    Logger.log("UNMContentProvider - end insert feature flag data ${values.getAsString(FEATURE_FLAG_PATH)}")
                }
            }
            else -> {
                Logger.log("UNMContentProvider - end insert Unknown URI: $uri")
                throw IllegalArgumentException("Unknown URI: $uri")
            }
        }
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        checkIfPackageAllowedToAccess()
        // Removing an absent key has no effect, so deleting twice leaves the same empty state.
        when (uriMatcher.match(uri)) {
            USER_DATA -> {
                sharedPreference
                    .edit()
                    .remove(USER_DATA_KEY)
                    .apply()
            }
            FEATURE_FLAG_DATA -> {
                sharedPreference
                    .edit()
                    .remove(FEATURE_FLAG_KEY)
                    .apply()
            }
            else -> {
                Logger.log("UNMContentProvider - end delete Unknown URI: $uri")
                throw IllegalArgumentException("Unknown URI: $uri")
            }
        }
        // The same value is returned whether or not anything was removed.
        return -1
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        Logger.log("UNMContentProvider - start update")
        checkIfPackageAllowedToAccess()
        // Same routing and value keys as insert, so update and insert behave alike for both paths.
        when (uriMatcher.match(uri)) {
            USER_DATA -> {
                values?.let {
                    sharedPreference
                        .edit()
                        .putString(USER_DATA_KEY, values.getAsString(USER_DATA_PATH))
                        .apply()
                    Logger.log("UNMContentProvider - end update user data")
                }
            }
            FEATURE_FLAG_DATA -> {
                values?.let {
                    sharedPreference
                        .edit()
                        .putString(FEATURE_FLAG_KEY, values.getAsString(FEATURE_FLAG_PATH))
                        .apply()
                    Logger.log("UNMContentProvider - end update feature flag data ${values.getAsString(FEATURE_FLAG_PATH)}")
                }
            }
            else -> {
                Logger.log("UNMContentProvider - end update Unknown URI: $uri")
                throw IllegalArgumentException("Unknown URI: $uri")
            }
        }
        return -1
    }

    // Rejects callers whose package is not in the permitted list
    private fun checkIfPackageAllowedToAccess() {
        // When Android reports no calling package, callingPackage is null and never matches, so
        // such calls throw too; the list joins the fixed packages with any set through
        // setCustomEntityPackageNames.
        if (callingPackage !in PermittedPackages.packageNames) {
            throw IllegalAccessException("Prohibited Access!")
        }
    }
}
