/*
 * Stand-in for the Health Connect client library (see HealthConnectClient.kt): a read or write
 * permission for one record type.
 */
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

data class HealthPermission(val recordType: KClass<out Record>, val accessType: Int) {
    /** The permission's name, e.g. WRITE:androidx.health.connect.client.records.StepsRecord. */
    val name: String get() = (if (accessType == WRITE) "WRITE:" else "READ:") + recordType.java.name

    companion object {
        private const val READ = 0
        private const val WRITE = 1

        fun createWritePermission(recordType: KClass<out Record>) = HealthPermission(recordType, WRITE)

        @Suppress("UNCHECKED_CAST")
        internal fun fromName(name: String): HealthPermission {
            val (access, type) = name.split(':', limit = 2)
            return HealthPermission((Class.forName(type) as Class<out Record>).kotlin,
                if (access == "WRITE") WRITE else READ)
        }
    }
}
