package com.ts.sharedui.arch

import android.util.Log

import timber.log.Timber

/**
 * Keeps warnings and errors, with their stack traces, for the crash reporter that reads the device log.
 */
class DefaultUITimberTree : Timber.Tree() {
    override fun isLoggable(tag: String?, priority: Int) = priority >= Log.WARN

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: TAG, message)
    }

    companion object {
        private const val TAG = "DefaultUI"
    }
}
