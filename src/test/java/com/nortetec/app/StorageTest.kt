/*
 * Checks the storage behind the SDK's user and feature-flag data, which lives in the app's
 * UNMContentProvider. Values read back through the SDK, stay encrypted, are refused to packages
 * that are not permitted, and come from another permitted app's provider when the local one is
 * empty. The flag and the user use separate paths. Each test starts the SDK against a
 * SignInServerStub and reads the provider directly through the content resolver.
 */
package com.nortetec.app

import android.content.ContentValues
import android.net.Uri
import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.contentprovider.UNMContentProvider
import com.nortetec.app.core.UNMSDK
import com.nortetec.app.security.CryptoHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SignInServerStub

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val stub = SignInServerStub()
    private val user = UNMAuthenticatedUserData(
        UNMAuthenticatedUserData.UserInfoData(userId = 7, email = "ana@example.com"),
        UNMAuthenticatedUserData.SessionData("s", "access", "refresh")
    )

    @Before
    fun start() = TestSdk.start(TestSdk.config(stub))

    @After
    fun stop() = stub.close()

    private fun uri(path: String, authority: String = TestSdk.localAuthority) = Uri.parse("content://$authority/$path")

    /**
     * Queries the provider at the given authority and path and returns the first column of the
     * first row, or null when the cursor is empty; a null cursor makes the !! throw.
     */
    private fun stored(path: String, authority: String = TestSdk.localAuthority): String? =
        TestSdk.context.contentResolver.query(uri(path, authority), null, null, null, null)!!.use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    @Test
    fun storedUserReadsBackAndClearDataDeletesIt() {
        UNMSDK.unmGlobalSharedStorage.upsertUserData(user)
        assertEquals(user, UNMSDK.getAuthenticatedUser())
        assertEquals(user, UNMSDK.getAuthManager(TestSdk.hostActivity()).getAuthenticatedUser())

        UNMSDK.clearData()
        assertNull(UNMSDK.getAuthenticatedUser())
        // clearData must remove the value from the provider itself, not only from what the SDK
        // returns.
        assertNull(stored(UNMContentProvider.USER_DATA_PATH))
    }

    @Test
    fun providerKeepsTheUserEncrypted() {
        UNMSDK.unmGlobalSharedStorage.upsertUserData(user)
        val raw = stored(UNMContentProvider.USER_DATA_PATH)!!
        // The raw stored string must not contain the access token in clear text, and it must
        // decrypt with CryptoHelper to the user's JSON.
        assertFalse(raw, raw.contains("access"))
        assertEquals(UNMSDK.jsonAdapter.toJson(user), CryptoHelper().decrypt(raw))
    }

    @Test
    fun providerRefusesCallersThatAreNotPermitted() {
        // The local provider now sees an unlisted calling package, so a direct query throws
        // IllegalAccessException, while the SDK's own read returns null.
        TestSdk.grant(TestSdk.localAuthority, callingPackage = "com.stranger.app")
        assertThrows(IllegalAccessException::class.java) { stored(UNMContentProvider.USER_DATA_PATH) }
        assertNull(UNMSDK.getAuthenticatedUser())

        // After a restart that adds the partner package to customPackageNames, that caller is
        // accepted and reads null because nothing is stored.
        TestSdk.start(TestSdk.Config(stub.apiUrl, stub.webUrl, customPackageNames = setOf(TestSdk.APP, "com.partner.app")))
        TestSdk.grant(TestSdk.localAuthority, callingPackage = "com.partner.app")
        assertNull(stored(UNMContentProvider.USER_DATA_PATH))
    }

    @Test
    fun valueHeldByAnotherPermittedAppIsReturnedAndCopiedLocally() {
        val other = "com.tiket.gits"
        // Registers a second provider under the other package's authority, with its own
        // preferences; the encrypted user is written only there, so the local read stays null.
        TestSdk.otherAppProvider(other)
        val encrypted = CryptoHelper().encrypt(UNMSDK.jsonAdapter.toJson(user))
        TestSdk.context.contentResolver.insert(
            uri(UNMContentProvider.USER_DATA_PATH, "com.nortetec.app.contentprovider.$other"),
            ContentValues().apply { put(UNMContentProvider.USER_DATA_PATH, encrypted) }
        )
        assertNull(stored(UNMContentProvider.USER_DATA_PATH))

        // With the local provider empty, the SDK returns the other provider's value and writes a
        // copy into the local provider.
        assertEquals(user, UNMSDK.getAuthenticatedUser())
        assertEquals(UNMSDK.jsonAdapter.toJson(user), CryptoHelper().decrypt(stored(UNMContentProvider.USER_DATA_PATH)!!))

        UNMSDK.clearData()
        // clearData also deletes the value from the other app's provider.
        assertNull(stored(UNMContentProvider.USER_DATA_PATH, "com.nortetec.app.contentprovider.$other"))
    }

    @Test
    fun featureFlagHasItsOwnPathAndUnknownPathsAreRefused() {
        UNMSDK.unmGlobalSharedStorage.upsertFeatureFlagData(true)
        assertTrue(UNMSDK.unmGlobalSharedStorage.getFeatureFlagData()!!)
        // Storing the flag leaves the user path empty.
        assertNull(stored(UNMContentProvider.USER_DATA_PATH))
        // A path other than the known ones makes the provider throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { stored("unknown-path") }
    }
}
