package com.ts.sharedui.arch

import timber.log.Timber

/**
 * Logs everything to logcat, tagged with the calling class.
 */
class DefaultUIDebugTree : Timber.DebugTree()
