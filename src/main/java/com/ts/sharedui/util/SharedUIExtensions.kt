/*
 * Extensions that open the private transmit_settings preferences from any Context and check
 * whether an authentication result carries a session token.
 */
package com.ts.sharedui.util

import android.content.Context
import android.content.SharedPreferences

import com.ts.mobile.sdk.AuthenticationResult

@Suppress("unused")
inline val Context.transmitPreferences: SharedPreferences
    get() = this.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE)

/**
 * Each read calls edit() again, so keep one editor when grouping changes before applying them.
 */
inline val Context.transmitPreferencesEditor: SharedPreferences.Editor
    get() = this.transmitPreferences.edit()

/**
 * A token of only whitespace counts as no session.
 */
fun AuthenticationResult.hasJourneyCreatedSession() = this.token.trim().isNotEmpty()

const val KEY_PREF_NAME = "transmit_settings"
