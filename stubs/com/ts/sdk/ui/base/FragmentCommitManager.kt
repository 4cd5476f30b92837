// Stand-in for the vendor's UI SDK (not served by any registry): only what this project calls.
package com.ts.sdk.ui.base

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/** Fragment transactions on the container view [id] of [activity]. */
class FragmentCommitManager(private val activity: AppCompatActivity) {
    var id: Int = 0

    private val manager get() = activity.supportFragmentManager

    fun replace(fragment: Fragment) = manager.beginTransaction().replace(id, fragment).commit()

    fun add(fragment: Fragment) = manager.beginTransaction().add(id, fragment).commit()

    fun remove(fragment: Fragment) = manager.beginTransaction().remove(fragment).commit()

    fun addDialog(dialog: DialogFragment) = dialog.show(manager, dialog.javaClass.name)

    fun removeDialog(dialog: DialogFragment) = dialog.dismissAllowingStateLoss()

    fun findCurrentFragment(): Fragment? = manager.findFragmentById(id)
}

/** Instances shared by type. */
object DIProvider {
    val injector = Injector()

    class Injector {
        private val instances = mutableMapOf<Class<*>, Any>()

        fun <T : Any> requestInstance(type: Class<T>): T? = instances[type]?.let { type.cast(it) }

        fun <T : Any> addInstance(type: Class<T>, instance: T) {
            instances[type] = instance
        }
    }
}
