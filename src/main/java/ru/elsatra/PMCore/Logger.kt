package ru.elsatra.PMCore

import android.util.Log

/**
 * The payment SDK's log: Android's log under the caller's tag; a null message is logged as "null".
 */
class Logger {
    companion object {
        fun d(tag: String, message: String?) {
            Log.d(tag, message.toString())
        }

        fun e(tag: String, message: String?) {
            Log.e(tag, message.toString())
        }

        fun w(tag: String, message: String?) {
            Log.w(tag, message.toString())
        }

        fun i(tag: String, message: String?) {
            Log.i(tag, message.toString())
        }
    }
}
