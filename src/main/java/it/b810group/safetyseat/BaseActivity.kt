/*
 * While the screen is resumed, it receives ACTION_CHECK_LOGIN broadcasts from this app only. On
 * each one, if the application reports a forced logout, it runs the application's logout and then
 * closes. The receiver is registered in onResume and removed in onPause, so a paused screen
 * ignores these broadcasts.
 */
package it.b810group.safetyseat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The base of the app's screens: while shown, it logs out and closes when a logout is forced. */
open class BaseActivity : Activity() {

    companion object {
        const val ACTION_CHECK_LOGIN = "it.b810group.safetyseat.action.CHECK_LOGIN"
    }

    private val checkLoginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val app = application as SafetySeatApplication
            if (app.isForceLogout)
                // logout is a suspend call and needs a coroutine, and finish runs only after
                // logout returns.
                CoroutineScope(Dispatchers.Main).launch {
                    app.logout()
                    finish()
                }
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(
            checkLoginReceiver,
            IntentFilter(ACTION_CHECK_LOGIN),
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        unregisterReceiver(checkLoginReceiver)
        super.onPause()
    }

}
