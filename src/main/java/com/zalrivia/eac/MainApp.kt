package com.zalrivia.eac

import android.content.pm.ApplicationInfo

import com.zalrivia.eac.customs.TransmitInit
import com.ts.sharedui.arch.DefaultUIApplication

class MainApp : DefaultUIApplication() {

    override val isDebug: Boolean
        get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    override fun onCreate() {
        instance = this
        super.onCreate()
        // A device that enrolled before finds the SDK ready with its stored connection.
        TransmitInit.init(this)
    }

    companion object {
        lateinit var instance: MainApp
    }
}
