/*
 * Tests of the Parse-backed calls against the local Backend server. Each test restarts the server
 * with its data reloaded and no user logged in. They cover the GraphQL client's headers, lookup
 * and caching of the UserInfo id, blocking, and the caller's own UserInfo. Users log in with their
 * name plus "-pw" as the password.
 */
package com.torvoto.loveinasia

import com.parse.ParseUser
import com.torvoto.loveinasia.base.Application
import com.torvoto.loveinasia.base.BaseGraphql
import com.torvoto.loveinasia.base.cloud.UserInfoController
import com.torvoto.loveinasia.libs.SharedPreferencesHelper
import com.torvoto.loveinasia.models.Installation
import com.torvoto.loveinasia.rest.query.RestGetUserInfoId
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @Before
    fun startBackend() {
        Backend.start(Application.instance.getString(R.string.server_url))
        ParseUser.logOut()
    }

    private fun logIn(name: String) = ParseUser.logIn(name, "$name-pw")

    /** The id is saved after the Single has emitted it, on the thread that fetched it. */
    private fun savedUserInfoId(): String? {
        // Polls up to 100 times, 10 ms apart, for about one second, and returns null if nothing
        // was saved.
        repeat(100) { SharedPreferencesHelper.getInstance().userInfoId?.let { return it }; Thread.sleep(10) }
        return null
    }

    @Test
    fun graphqlClientSendsParseHeadersAndIsRebuiltWhenUserChanges() {
        val loggedOut = BaseGraphql.apollo().blockingGet()
        val user = logIn("ann")
        val client = BaseGraphql.apollo().blockingGet()
        // A new client is built after login, and the same client is kept while the user is
        // unchanged.
        assertNotSame(loggedOut, client)
        assertSame(client, BaseGraphql.apollo().blockingGet())
        UserInfoController.my().blockingGet()
        // The last request must carry the app id, the session token, this device's installation id
        // and the caller's UserInfo id, which is i1 for ann.
        val headers = Backend.lastHeaders!!
        assertEquals("YOUR_PARSE_APP_ID", headers.getFirst("X-Parse-Application-Id"))
        assertEquals(user.sessionToken, headers.getFirst("X-Parse-Session-Token"))
        assertEquals(Installation.getDeviceInstallation()!!.installationId, headers.getFirst("X-Parse-Installation-Id"))
        assertEquals("i1", headers.getFirst("X-Parse-User-Info-Id"))
        ParseUser.logOut()
        val again = logIn("ann")
        val relogged = BaseGraphql.apollo().blockingGet()
        UserInfoController.my().blockingGet()
        assertEquals(again.sessionToken, Backend.lastHeaders!!.getFirst("X-Parse-Session-Token"))
        ParseUser.logOut()
        assertNotSame(relogged, BaseGraphql.apollo().blockingGet())
    }

    @Test
    fun userInfoIdIsLookedUpThenCached() {
        // The first lookup queries the server and saves the id. A saved id is then returned
        // without a query, whatever the user, unless the second argument forces a fresh lookup.
        assertEquals("i2", UserInfoController.getUserInfoId("u2").blockingGet())
        assertEquals("i2", savedUserInfoId())
        SharedPreferencesHelper.getInstance().setUserInfoId("cached")
        assertEquals("cached", UserInfoController.getUserInfoId("u2").blockingGet())
        assertEquals("i2", UserInfoController.getUserInfoId("u2", true).blockingGet())
        // No UserInfo matches, so the empty result fails the Single.
        assertThrows(RuntimeException::class.java) { RestGetUserInfoId("nobody", "p1").execute().blockingGet() }
    }

    @Test
    fun blockAndUnblockByUserInfoId() {
        logIn("ann")
        // The server keeps block lists per caller, so this checks ann's list.
        assertFalse(UserInfoController.isBlocked("i2").blockingGet())
        assertTrue(UserInfoController.blockUser("i2").blockingGet())
        assertTrue(UserInfoController.isBlocked("i2").blockingGet())
        assertTrue(UserInfoController.unblockUser("i2").blockingGet())
        assertFalse(UserInfoController.isBlocked("i2").blockingGet())
    }

    @Test
    fun blockAndUnblockByUserId() {
        logIn("ann")
        assertTrue(UserInfoController.blockUserByUserId("u2").blockingGet())
        assertTrue(UserInfoController.isBlocked("i2").blockingGet())
        assertTrue(UserInfoController.unblockUserByUserId("u2").blockingGet())
        assertFalse(UserInfoController.isBlocked("i2").blockingGet())
        // An unknown user id has no UserInfo, so the block fails.
        assertThrows(RuntimeException::class.java) { UserInfoController.blockUserByUserId("nobody").blockingGet() }
    }

    @Test
    fun myUserInfoIsTheLoggedInUsers() {
        logIn("bob")
        assertEquals("i2", UserInfoController.my().blockingGet().objectId)
        ParseUser.logOut()
        // When logged out, the request names no caller, the server returns null data, and the call
        // fails with "Data is null" as the cause.
        val error = assertThrows(RuntimeException::class.java) { UserInfoController.my().blockingGet() }
        assertEquals("Data is null", error.cause!!.message)
    }
}
