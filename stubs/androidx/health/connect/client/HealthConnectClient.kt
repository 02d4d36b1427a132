/*
 * Stand-in for the Health Connect client library (androidx.health.connect:connect-client, an
 * early alpha API): the client of the Health Connect app, which is absent here. It keeps the
 * granted permissions and the inserted records in memory, in place of the app's store.
 */
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.records.Record

interface HealthConnectClient {
    val permissionController: PermissionController

    suspend fun insertRecords(records: List<Record>)

    companion object {
        fun getOrCreate(context: Context, providerPackageNames: List<String>): HealthConnectClient =
            HealthConnectStore
    }
}

/** The Health Connect app's side: granted permissions and stored records. */
object HealthConnectStore : HealthConnectClient, PermissionController {
    val granted = mutableSetOf<androidx.health.connect.client.permission.HealthPermission>()
    val records = mutableListOf<Record>()

    override val permissionController: PermissionController get() = this

    override suspend fun insertRecords(records: List<Record>) {
        for (record in records) {
            val permission = androidx.health.connect.client.permission.HealthPermission
                .createWritePermission(record::class)
            if (permission !in granted) throw SecurityException("Caller doesn't have $permission")
        }
        this.records += records
    }

    override suspend fun getGrantedPermissions(
        permissions: Set<androidx.health.connect.client.permission.HealthPermission>
    ) = permissions.intersect(granted)
}
