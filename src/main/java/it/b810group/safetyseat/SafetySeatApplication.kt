/*
 * Keeps the signed-in session and notification settings for the app process and builds the HTTP
 * client used to reach the web API. On start, initPreferences copies the stored login, user,
 * smartphone id, message count and sound choices from one private SharedPreferences file into
 * companion fields. Then initRetrofit adds an OkHttp interceptor that reads those same fields on
 * every request. Each save method sets the field first and then writes its key. Logging out
 * empties two database tables, then resets the fields and removes the session keys.
 */
package it.b810group.safetyseat

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.gson.Gson
import it.b810group.safetyseat.database.SafetySeatDatabase
import it.b810group.safetyseat.models.LoginData
import it.b810group.safetyseat.models.UserData
import it.b810group.safetyseat.network.WebApi
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

class SafetySeatApplication : Application() {

    private lateinit var retrofit: Retrofit

    override fun onCreate() {
        super.onCreate()
        // Preferences load first, so a stored login is already in currentLogin when initRetrofit
        // makes the API available through setWebApi.
        initPreferences()
        initRetrofit()

    }

    /**
     * Same check as the companion's isLogged: true only while currentLogin is set, either by
     * saveLoginData or by a login read back at start.
     */
    val isLogged: Boolean
        get() = (currentLogin != null)

    companion object {

        // The full login record. Only its userId is exposed, and the interceptor sends its id as
        // the access token. Kept in the companion so every caller shares one session.
        private var currentLogin: LoginData? = null
        val currentUserID: String?
            get() = currentLogin?.userId

        var currentUser: UserData? = null
            private set

        val isLogged: Boolean
            get() = (currentLogin != null)

        var currentSmartphoneId: String? = null
            private set

        // Mirrors the stored count; 0 when none was stored or after a logout.
        var remainingMessages = 0
            private set

        // All keys live in this one file. clearStoredData removes the login, user, smartphone id,
        // message count and force-logout keys but not the two notification keys, so sound choices
        // survive a logout.
        private const val SHARED_PREFERENCE_FILENAME = "PREF_com.filotrack.recarokids"
        private const val SHARED_PREFERENCE_LOGIN_KEY = "preference.login.DATA"
        private const val SHARED_PREFERENCE_USER_KEY = "preference.user.DATA"
        private const val SHARED_PREFERENCE_SMARTPHONE_ID_KEY = "preference.smartphone.ID"
        private const val SHARED_PREFERENCE_NOTIFICATION_SOUND_ACTIVE =
            "preference.notification.SOUND_ACTIVE"
        private const val SHARED_PREFERENCE_NOTIFICATION_ALARM = "preference.notification.ALARM"
        private const val SHARED_PREFERENCE_MESSAGES_COUNT = "preference.messages.COUNT"

        // Set when the server answers 401 to a logged-in request; read through isForceLogout and
        // removed only by clearStoredData.
        private const val SHARED_PREFERENCE_FORCE_LOGOUT = "preference.FORCE_LOGOUT"

        var notificationSoundActive: Boolean = true
            private set

        // Holds a raw resource id, used as the default when no alarm was stored.
        var notificationSound: Int = R.raw.alarm_01
            private set
    }

    /**
     * Assigned in initPreferences during onCreate; every save method and isForceLogout read it, so
     * calling them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var userPreferences: SharedPreferences

    // LOG OUT
    suspend fun logout() {
        // Both tables are emptied before the session is reset, so if a DAO call throws,
        // clearStoredData is not reached and the login stays in place.
        SafetySeatDatabase.getDatabase(this).carSeatsDao().clearCarSeats()
        SafetySeatDatabase.getDatabase(this).contactsDao().clearContacts()

        clearStoredData()
    }

    /**
     * Fields are reset before the keys are removed, so isLogged turns false at once.
     */
    private fun clearStoredData() {
        currentLogin = null
        currentUser = null
        currentSmartphoneId = null
        remainingMessages = 0

        val preferencesEditor: SharedPreferences.Editor = userPreferences.edit()

        preferencesEditor.remove(SHARED_PREFERENCE_LOGIN_KEY)
        preferencesEditor.remove(SHARED_PREFERENCE_USER_KEY)
        preferencesEditor.remove(SHARED_PREFERENCE_SMARTPHONE_ID_KEY)
        preferencesEditor.remove(SHARED_PREFERENCE_MESSAGES_COUNT)
        preferencesEditor.remove(SHARED_PREFERENCE_FORCE_LOGOUT)

        preferencesEditor.commit()
        preferencesEditor.apply()
    }

    // LOGIN DATA
    fun saveLoginData(newLoginData: LoginData) {
        // The field changes before the JSON is written, so isLogged and the interceptor's token
        // switch over immediately; initPreferences parses this string on the next start.
        currentLogin = newLoginData
        val preferencesEditor: SharedPreferences.Editor = userPreferences.edit()
        preferencesEditor.putString(
            SHARED_PREFERENCE_LOGIN_KEY,
            Gson().toJson(newLoginData)
        )
        preferencesEditor.commit()
        preferencesEditor.apply()
    }

    // USER DATA
    fun saveUserData(newUserData: UserData) {
        currentUser = newUserData
        val preferencesEditor: SharedPreferences.Editor = userPreferences.edit()
        preferencesEditor.putString(
            SHARED_PREFERENCE_USER_KEY,
            Gson().toJson(newUserData)
        )
        preferencesEditor.commit()
        preferencesEditor.apply()
    }


    // FORCE LOGOUT
    fun setForceLogout() {
        // Kept only in the file, with no field; it stays true until a logout clears it.
        val preferencesEditor: SharedPreferences.Editor = userPreferences.edit()
        preferencesEditor.putBoolean(
            SHARED_PREFERENCE_FORCE_LOGOUT,
            true
        )
        preferencesEditor.commit()
        preferencesEditor.apply()
    }

    /**
     * Reads the file on each access instead of a cached field, so a flag set from the
     * interceptor's thread is seen here.
     */
    val isForceLogout: Boolean
        get() = userPreferences.getBoolean(
            SHARED_PREFERENCE_FORCE_LOGOUT,
            false
        )


    // current smartphone id

    fun saveSmartphoneId(newSmartphoneId: String) {
        currentSmartphoneId = newSmartphoneId
        val preferencesEditor: SharedPreferences.Editor = userPreferences.edit()
        preferencesEditor.putString(SHARED_PREFERENCE_SMARTPHONE_ID_KEY, newSmartphoneId)
        preferencesEditor.commit()
        preferencesEditor.apply()
    }


    // stored remaining messages
    fun storeRemainingMessages(newSMSCount: Int) {
        remainingMessages = newSMSCount
        val preferencesEditor = userPreferences.edit()
        preferencesEditor.putInt(SHARED_PREFERENCE_MESSAGES_COUNT, newSMSCount)
        preferencesEditor.commit()
        preferencesEditor.apply()
    }


    // NOTIFICATION SOUND
    fun setNotificationSoundActive(isActive: Boolean) {
        notificationSoundActive = isActive
        val preferencesEditor = userPreferences.edit()
        preferencesEditor.putBoolean(SHARED_PREFERENCE_NOTIFICATION_SOUND_ACTIVE, isActive)
        preferencesEditor.commit()
        preferencesEditor.apply()
    }

    /**
     * Stores whatever id is passed, for example R.raw.alarm_01, which is also the default read
     * back in initPreferences.
     */
    fun setNotificationSound(alarmSound: Int) {
        notificationSound = alarmSound
        val preferencesEditor = userPreferences.edit()
        preferencesEditor.putInt(SHARED_PREFERENCE_NOTIFICATION_ALARM, notificationSound)
        preferencesEditor.commit()
        preferencesEditor.apply()
    }


    // INITIALIZERS
    private fun initPreferences() {
        userPreferences = getSharedPreferences(SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)

        // A missing key gives null and the let block is skipped, so currentLogin stays null and
        // the user starts logged out; a present string is parsed back into the type saveLoginData
        // wrote.
        userPreferences.getString(
            SHARED_PREFERENCE_LOGIN_KEY,
            null
        )?.let { loginInfo ->
            currentLogin = Gson().fromJson(loginInfo, LoginData::class.java)
        }

        userPreferences.getString(
            SHARED_PREFERENCE_USER_KEY,
            null
        )?.let { userInfo ->
            currentUser = Gson().fromJson(userInfo, UserData::class.java)
        }

        // Defaults apply to keys never written: sound on, the first alarm resource and a message
        // count of 0.
        notificationSoundActive =
            userPreferences.getBoolean(SHARED_PREFERENCE_NOTIFICATION_SOUND_ACTIVE, true)
        notificationSound =
            userPreferences.getInt(SHARED_PREFERENCE_NOTIFICATION_ALARM, R.raw.alarm_01)

        remainingMessages =
            userPreferences.getInt(SHARED_PREFERENCE_MESSAGES_COUNT, 0)

        // Null when no id was stored, matching the state after a logout.
        currentSmartphoneId = userPreferences.getString(SHARED_PREFERENCE_SMARTPHONE_ID_KEY, null)
    }


    /**
     * Builds one OkHttp client with a single interceptor, and a Retrofit instance that converts
     * JSON bodies with Gson, then passes the generated WebApi to setWebApi.
     */
    private fun initRetrofit() {
        val okHttpClient: OkHttpClient = OkHttpClient().newBuilder().addInterceptor(object :
            Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val request: Request = chain.request()
                val urlBuilder = request.url().newBuilder()

                // While a login is stored, every request carries the login id as the access_token
                // query parameter rather than as a header. Logged-out requests keep their URL
                // unchanged. Read once, as a logout on another thread may null it meanwhile.
                val login = currentLogin
                if (login != null)
                    urlBuilder.addQueryParameter(
                        "access_token",
                        login.id
                    )

                // Every outgoing request gets a Content-Type of application/json, replacing any
                // earlier value, whether or not a token was added.
                val url = urlBuilder.build()
                val newRequest = request.newBuilder()
                    .header("Content-Type", "application/json")
                    .url(url).build()

                val response: Response = chain.proceed(newRequest)

                // Only a 401 received while a login is held sets the flag; the broadcast lets a
                // listening activity check it. The response still reaches the caller unchanged.
                if (isLogged && response.code() == 401) {
                    setForceLogout()
                    sendBroadcast(Intent(BaseActivity.ACTION_CHECK_LOGIN))
                }

                return response

            }

        }).build()
        // The base URL comes from the safetyseat.api.url system property when set, otherwise the
        // built-in default; Retrofit requires it to end with a slash.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("safetyseat.api.url", "https://api.carseat.example/api/"))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        setWebApi(retrofit.create(WebApi::class.java))

    }

}
