package com.zalrivia.eac.act

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: hands the link it was opened with, if any, to [ContainerActivity], then closes, also when
 * a running container ignores it.
 */
class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContainerActivity.startActivity(this, intent?.dataString)
        finish()
    }
}
