package com.ts.sharedui.arch

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

import com.ts.sdk.ui.base.utils.checkSelfPermissionCompat
import com.ts.sdk.ui.uihandler.DefaultUIHandlerUnsupportedException

import java.lang.ref.SoftReference

import timber.log.Timber

/**
 * Handles a permissions request from twoFactor.
 * @param _context required in-order to request the permissions.
 */
class DefaultUIPermissionManager(
    _context: Activity,
    permissions: Array<String>,
    _listener: (List<String>, List<String>) -> Unit
) {

    // state
    var hasPending = false
    /**
     * Every permission starts in granted or pending. Results move it from pending into granted or
     * denied. A HashSet drops duplicates, and first() follows hash order, not the order of the
     * array.
     */
    private val pendingPermissions = HashSet<String>()
    private val grantedPermissions = HashSet<String>()
    private val deniedPermissions = HashSet<String>()

    // others
    private val context = SoftReference(_context)
    /**
     * The activity and listener are held softly. If either is collected, the request or the
     * callback is skipped with only a log.
     */
    private val listener = SoftReference(_listener)


    init {
        // An empty permissions array is rejected at construction.
        if (permissions.isEmpty()) throw DefaultUIHandlerUnsupportedException("no permissions provided.")
        // Grant status is checked once here. Permissions granted now are never requested.
        val (granted, pending) = permissions.partition {
            _context.checkSelfPermissionCompat(it) == PackageManager.PERMISSION_GRANTED
        }
        grantedPermissions.addAll(granted)
        pendingPermissions.addAll(pending)
    }

    /**
     * Requests the pending permissions one at a time.
     * once none are left, the listener gets the granted and denied permissions.
     */
    fun requestPermissions() {
        // At most one system request is outstanding; further calls are ignored until a result
        // arrives.
        if (hasPending) return
        pendingPermissions.takeIf { it.size != 0 }
            ?.run {
                // pending now
                hasPending = true
                // get the 1st
                val permission = pendingPermissions.first()
                Timber.d("requestPermissions: about to request for $permission")
                // check context
                context.get()
                    ?.run {
                        // request permission
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(permission),
                            PERMISSIONS_CODE
                        )
                    }
                    ?: Timber.e("requestPermissions: Context with stale reference")
            }
            ?: run {
                // permission is done, propagate.
                Timber.d("requestPermissions: no permissions left to request")
                // If everything was granted at construction, the first call reports at once. Each
                // later call with nothing pending reports again.
                onSuccess()
            }


    }

    /**
     * Launched when [requestPermissions] has no permissions left to request.
     */
    private fun onSuccess() {
        listener.get()
            ?.run {
                // toList() hands the listener snapshots, so later changes to the sets do not
                // affect what it received.
                invoke(
                    grantedPermissions.toList(), deniedPermissions.toList()
                )
            }
            ?: Timber.e("onSuccess: Context with stale reference")
    }

    /**
     * When calling [requestPermissions] we expect this to happen.
     * In Activity's onRequestPermissionsResult() callback, forward it to this function.
     *
     * @param requestCode only results for [PERMISSIONS_CODE] are handled.
     * @param permissions All permissions requested.
     * @param grantResults Various grant requests.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // we own the request/response handling, so no one else can know what's the request code ...
        if (requestCode == PERMISSIONS_CODE) {
            Timber.i(
                "onRequestPermissionsResult() called with results: ${permissions.toList()
                    .toString()} and results ${grantResults.toList().toString()}"
            )
            // result should have permission
            when (permissions.size) {
                // An empty result leaves the permission pending. The reset below lets the same
                // permission be requested again.
                0 -> {
                    // can this happen?
                    // unfortunately [onRequestPermissionsResult] provides no reason,
                    Timber.w("onRequestPermissionsResult: permission dismissed?")
                }
                // Exactly one permission is expected because requests are issued one at a time.
                1 -> {
                    val permissionName = permissions.first()
                    // register the result
                    if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                        grantedPermissions.add(permissionName)
                    } else {
                        deniedPermissions.add(permissionName)
                    }
                    // remove from pending list
                    pendingPermissions.remove(permissionName)
                    Timber.i("onRequestPermissionsResult: permission '$permissionName' handled")
                }
                else -> {
                    // unsupported here
                    throw DefaultUIHandlerUnsupportedException("Not manager API")
                }
            }
            // we no longer have any pending
            hasPending = false
            // attempt to see if we can progress
            requestPermissions()
        } else {
            // Results for other request codes leave hasPending unchanged.
            Timber.d(
                "onRequestPermissionsResult() for different code $requestCode. results: ${permissions.toList()
                    .toString()} and results ${grantResults.toList().toString()}"
            )
        }
    }

    companion object {
        /** The request code of this manager's requests; results with another code are not its own. */
        const val PERMISSIONS_CODE = 4242
    }
}
