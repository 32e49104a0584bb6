/*
 * Parses the push data extra of each broadcast into one JSONObject and passes that same object to
 * each callback in the set. The set is copy-on-write, so adding or removing a callback during
 * delivery leaves the running loop untouched, and a callback added twice is called once.
 */
package com.torvoto.loveinasia.notification.external

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.parse.ParsePushBroadcastReceiver
import com.torvoto.loveinasia.libs.Logger
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Receives Parse's push broadcast and hands its JSON data to every registered callback.
 */
class PayloadBroadcastReceiver : BroadcastReceiver() {
    private val callbacks = CopyOnWriteArraySet<PayloadReceiverCallback>()

    interface PayloadReceiverCallback {
        fun onPayloadReceived(payload: JSONObject)
    }

    fun add(callback: PayloadReceiverCallback) {
        callbacks.add(callback)
    }

    fun remove(callback: PayloadReceiverCallback) {
        callbacks.remove(callback)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val payload = try {
            // A missing extra becomes an empty string, which fails to parse like any malformed
            // text. The error is logged and no callback runs.
            JSONObject(intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA) ?: "")
        } catch (e: JSONException) {
            Logger.error("Push payload is not JSON: " + e.message)
            return
        }
        callbacks.forEach { it.onPayloadReceived(payload) }
    }

    companion object {
        private val instance = PayloadBroadcastReceiver()

        @JvmStatic
        fun getInstance() = instance
    }
}
