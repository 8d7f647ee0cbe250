/*
 * Exercises SafetySeatApplication under Robolectric: the stored session and sound settings,
 * logout, the token added to requests, and the forced logout after a 401. All tests share one
 * MockWebServer that answers API calls. Login and user live in static fields, so after each test
 * they are wiped. restart() then rebuilds state from storage by calling onCreate again.
 */
package it.b810group.safetyseat

import android.database.DatabaseUtils
import android.os.Looper
import it.b810group.safetyseat.database.SafetySeatDatabase
import it.b810group.safetyseat.models.LoginData
import it.b810group.safetyseat.models.UserData
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafetySeatApplicationTest {

    companion object {
        // Stands in for the API server; the app is pointed at it before Robolectric starts it.
        private val server = MockWebServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
            // The /api/ base is why every expected request path below starts with /api/.
            System.setProperty("safetyseat.api.url", server.url("/api/").toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication() as SafetySeatApplication

    private val login = LoginData("token-1", "user-1")
    private val user = UserData("user-1", "ann@example.com")

    // Companion values are static, as in one process: drop what only memory holds.
    @After
    fun forgetMemory() {
        // The strings must match the declared field names, or getDeclaredField throws
        // NoSuchFieldException. set(null, …) works because the fields are static.
        for (name in listOf("currentLogin", "currentUser"))
            SafetySeatApplication::class.java.getDeclaredField(name)
                .apply { isAccessible = true }.set(null, null)
    }

    private fun restart() {
        forgetMemory()
        // Acts as a new process start that reads the same stored values.
        app.onCreate()
    }

    @Test
    fun startsLoggedOutWithDefaults() {
        // Checks the instance and companion isLogged together with the force flag.
        assertFalse(app.isLogged || SafetySeatApplication.isLogged || app.isForceLogout)
        assertTrue(SafetySeatApplication.notificationSoundActive)
        assertEquals(R.raw.alarm_01, SafetySeatApplication.notificationSound)
        // Proves the default sound resource exists and has at least one byte.
        app.resources.openRawResource(R.raw.alarm_01).use { assertTrue(it.read() >= 0) }
        assertEquals(0, SafetySeatApplication.remainingMessages)
        assertNull(SafetySeatApplication.currentSmartphoneId)
    }

    @Test
    fun sessionSurvivesRestart() {
        app.saveLoginData(login)
        app.saveUserData(user)
        app.saveSmartphoneId("phone-1")
        app.storeRemainingMessages(7)
        restart()
        assertTrue(app.isLogged && SafetySeatApplication.isLogged)
        assertEquals("user-1", SafetySeatApplication.currentUserID)
        assertEquals(user, SafetySeatApplication.currentUser)
        assertEquals("phone-1", SafetySeatApplication.currentSmartphoneId)
        assertEquals(7, SafetySeatApplication.remainingMessages)
    }

    @Test
    fun soundSettingsSurviveRestart() {
        app.setNotificationSoundActive(false)
        app.setNotificationSound(42)
        restart()
        assertFalse(SafetySeatApplication.notificationSoundActive)
        assertEquals(42, SafetySeatApplication.notificationSound)
    }

    @Test
    fun logoutClearsTablesAndSessionButKeepsSound() {
        val db = SafetySeatDatabase.getDatabase(app).writableDatabase
        // One row per table, with only the id filled, so the clearing can be seen.
        for (table in listOf("car_seats", "contacts")) db.execSQL("INSERT INTO $table DEFAULT VALUES")
        app.saveLoginData(login)
        app.saveUserData(user)
        app.saveSmartphoneId("phone-1")
        app.storeRemainingMessages(7)
        app.setForceLogout()
        app.setNotificationSoundActive(false)
        app.setNotificationSound(42)

        // logout suspends, so the test blocks until the tables are cleared.
        runBlocking { app.logout() }

        for (table in listOf("car_seats", "contacts"))
            assertEquals(0, DatabaseUtils.queryNumEntries(db, table))
        // Once in memory, then as a new start reads what is stored.
        fun assertLoggedOut() {
            assertFalse(app.isLogged || app.isForceLogout)
            assertNull(SafetySeatApplication.currentUser)
            assertNull(SafetySeatApplication.currentSmartphoneId)
        }
        assertLoggedOut()
        restart()
        assertLoggedOut()
        // Remaining messages go back to 0, while both sound settings keep their values.
        assertEquals(0, SafetySeatApplication.remainingMessages)
        assertFalse(SafetySeatApplication.notificationSoundActive)
        assertEquals(42, SafetySeatApplication.notificationSound)
    }

    @Test
    fun requestsCarryTokenOnlyWhenLoggedIn() = runBlocking {
        val body = """{"id":"user-1","email":"ann@example.com"}"""
        server.enqueue(MockResponse().setBody(body))
        server.enqueue(MockResponse().setBody(body))

        // Requests reach the server in call order, so each takeRequest matches the call just made.
        assertEquals(user, webApi.getUser("user-1"))
        val loggedOut = server.takeRequest()
        app.saveLoginData(login)
        webApi.getUser("user-1")
        val loggedIn = server.takeRequest()

        assertEquals("/api/users/user-1", loggedOut.path)
        // login.id, "token-1", is sent as the access_token query parameter.
        assertEquals("/api/users/user-1?access_token=token-1", loggedIn.path)
        for (request in listOf(loggedOut, loggedIn))
            assertEquals("application/json", request.getHeader("Content-Type"))
    }

    @Test
    fun unauthorizedForcesLogoutOfShownActivity() {
        server.enqueue(MockResponse().setResponseCode(401))
        // A 401 makes the suspend Retrofit call throw, and runCatching absorbs it. While logged
        // out, the flag stays unset.
        runCatching { runBlocking { webApi.getUser("user-1") } }
        assertFalse(app.isForceLogout)

        // setup() carries the activity through onResume, so its receiver is registered.
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        app.saveLoginData(login)
        server.enqueue(MockResponse().setResponseCode(401))
        runCatching { runBlocking { webApi.getUser("user-1") } }
        assertTrue(app.isForceLogout)

        // logout clears the tables on another thread, then finishes on the main one.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!activity.isFinishing) Thread.sleep(10)
        }
        assertTrue(activity.isFinishing)
        assertFalse(app.isLogged || app.isForceLogout)
    }
}
