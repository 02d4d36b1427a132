/*
 * Stand-in for the Health Connect client library (see HealthConnectClient.kt): asks the Health
 * Connect app for permissions through its request screen and keeps what it grants.
 */
package androidx.health.connect.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.permission.HealthPermission

interface PermissionController {
    suspend fun getGrantedPermissions(permissions: Set<HealthPermission>): Set<HealthPermission>

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.health.connect.extra.PERMISSIONS"

        fun createRequestPermissionResultContract(providerPackageName: String):
            ActivityResultContract<Set<HealthPermission>, Set<HealthPermission>> =
            object : ActivityResultContract<Set<HealthPermission>, Set<HealthPermission>>() {
                override fun createIntent(context: Context, input: Set<HealthPermission>) =
                    Intent(ACTION_REQUEST_PERMISSIONS).setPackage(providerPackageName)
                        .putExtra(EXTRA_PERMISSIONS, input.map { it.name }.toTypedArray())

                override fun parseResult(resultCode: Int, intent: Intent?): Set<HealthPermission> {
                    val names = intent?.getStringArrayExtra(EXTRA_PERMISSIONS)
                    if (resultCode != Activity.RESULT_OK || names == null) return emptySet()
                    val granted = names.map { HealthPermission.fromName(it) }.toSet()
                    // Saves the grant in this stub's in-memory store; in the library the Health
                    // Connect app keeps the grants, and parseResult only turns the result intent
                    // into the granted set.
                    HealthConnectStore.granted += granted
                    return granted
                }
            }
    }
}
